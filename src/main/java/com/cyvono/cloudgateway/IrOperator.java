/*
 * Builds hex command strings for an infrared device and sends them through CloudPowerManagerTool.
 * The constructor picks a device code from the type, and each setSendMsgOf method overwrites the
 * one shared sendMsg, which callers read with getSendMsg and pass to irWrite. irWrite sends to
 * port 9999 and, when asked to wait, spins until the tool reports a send state of zero or more,
 * keeping its reply for irRead.
 */
package com.cyvono.cloudgateway;

import java.util.HashMap;

// 操作红外码
public class IrOperator {

	private String type;
	private String device;
	private String sendMsg;
	private String learnSetMsg_1;
	private String learnSetMsg_2;
	private String irSendMsg;
	private String irReadMsg;
	/**
	 * Wait value sent with each message; irWrite adds 2000 to it for the tool's timeout. The
	 * constructor sets it to 3000.
	 */
	private int recvTime;

	// 设备 ID
	private HashMap<String, String> deviceHash = new HashMap<String, String>();
	// 成功、失败返回信息
	private HashMap<String, String> irRetHash = new HashMap<String, String>();
	// 数字映射表
	private HashMap<String, String> numberMappingHash = new HashMap<String, String>();

	public IrOperator(String type) {
		deviceHash.put("TV", "0A");
		deviceHash.put("CBL", "0B");
		deviceHash.put("DVD", "0C");
		deviceHash.put("AUX", "0D");
		deviceHash.put("AIR", "0A");				// 普通空调 ID
		deviceHash.put("AIR_JP", "A0");				// 日本空调 ID
		// 成功、失败返回信息
		irRetHash.put("SET_CODE_SUCCESS", "FAF50A160DF0");
		irRetHash.put("SET_CODE_FAIL", "FBF5");
		irRetHash.put("SET_KEY_SUCCESS", "FA0A01F0");
		// 数字映射表
		numberMappingHash.put("7D", "0");
		numberMappingHash.put("60", "1");
		numberMappingHash.put("5B", "2");
		numberMappingHash.put("7A", "3");
		numberMappingHash.put("66", "4");
		numberMappingHash.put("3E", "5");
		numberMappingHash.put("3F", "6");
		numberMappingHash.put("68", "7");
		numberMappingHash.put("7F", "8");
		numberMappingHash.put("7E", "9");
		// 这是F7给设备1的，用FFF7
		learnSetMsg_1 = "FFF70EF0";
		// 这是F7给设备2的，用FFF7
		learnSetMsg_2 = "FFF70FF0";

		setType(type);
		// A type not in deviceHash leaves device null, and a later setType does not change device.
		setDevice(deviceHash.get(type));
		recvTime = 3000;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return (type);
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getDevice() {
		return (device);
	}
	
	// 红外码设置模式
	public void setSendMsgOfSet(String numberH, String numberL) {
		String tmpHeader = new String();
		// 空调用 FE，其它用 FF
		if (type.equals("AIR")) {
			tmpHeader = "FEF5" + getDevice();
		} else {
			tmpHeader = "FFF5" + getDevice();
		}
		sendMsg = tmpHeader + numberH + numberL + "F0";
	}

	public String getSendMsg() {
		return (sendMsg);
	}

	// 红外码模拟按键模式
	public void setSendMsgOfKey(String key) {
		String tmpHeader = new String();
		// 空调用 FE，其它用 FF
		if (type.equals("AIR")) {
			tmpHeader = "FE" + getDevice();
		} else {
			tmpHeader = "FF" + getDevice();
		}
		sendMsg = tmpHeader + key + "F0";
	}

	// 开启学习模式 Start
	public void setSendMsgOfStartLearnSet(int learnNum) {
		String tmpHeader = new String();
		// Any learnNum other than 1 selects the second device's message.
		if (learnNum == 1) {
			tmpHeader = learnSetMsg_1;
		} else {
			tmpHeader = learnSetMsg_2;
		}
		sendMsg = tmpHeader;
	}

	// 关闭学习模式 Stop
	public void setSendMsgOfStopLearnSet(int learnNum) {
		String tmpHeader = new String();
		if (learnNum == 1) {
			tmpHeader = "F7FF0EF0";
		} else {
			tmpHeader = "F7FF0FF0";
		}
		sendMsg = tmpHeader;
	}
	
	// 学习模式
	public void setSendMsgOfLearnKey(int learnNum, String key) {
		String tmpHeader = new String();
		if (learnNum == 1) {
			// For example, learnNum 1 with key "1A" gives "FF0E1AF0".
			tmpHeader = "FF0E" + key + "F0";
		} else {
			tmpHeader = "FF0F" + key + "F0";
		}
		sendMsg = tmpHeader;
	}
	// 获取红外码返回成功信息
	public String getSuccessRecStr(String key) {
		String retStr = new String();
		retStr = irRetHash.get(key);
		// Unknown keys return an empty string instead of null.
		if (retStr == null) {
			retStr = "";
		}
		return (retStr);
	}

	public void setRecvTime(int recvTime) {
		this.recvTime = recvTime;
	}

	public int getRecvTime() {
		return (recvTime);
	}

	public void irWrite(String ip, String macAddr, String uuid, String msg, boolean needWaitRec) {
		// A local copy: a call that does not wait sends 0, while the field keeps its value for
		// later waiting calls.
		int recvTime = this.recvTime;
		if (!needWaitRec) { recvTime = 0; }
		String sendMsg = String.format("%s %s %s %s", macAddr, uuid, msg, recvTime);
		CloudPowerManagerTool ct = new CloudPowerManagerTool(ip, 9999, CloudPowerManagerEnum.cloudTimerWriteBle.Getid(), sendMsg);
		if (!needWaitRec) {
			ct.setTimeout(0);
		} else {
			// With the default recvTime of 3000 the timeout becomes 5000.
			ct.setTimeout(recvTime + 2000);
		}
		
		ct.start();
		if (needWaitRec) {
			try{
				// Busy-waits on the calling thread until getSendState returns zero or more.
				while (ct.getSendState() < 0) {
					// 等待发送完成
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		irSendMsg = ct.getSendMsg();
		System.out.println("sendMsg: " + sendMsg);
		if (needWaitRec) {
			// irReadMsg changes only on waiting calls, so after a non-waiting call irRead still
			// returns the earlier reply.
			irReadMsg = ct.getRecMsg();
			System.out.println("e04. irReadMsg: " + irReadMsg);
		}
	}
	
	public String irSendMsgRead() {
		return (irSendMsg);
	}

	public String irRead() {
		return (irReadMsg);
	}

	public byte[] hexStringToByteArray(String hex) {
		// Reads two hex digits per byte: "0AFA" gives {10, -6}, since values above 0x7F wrap
		// negative, and an odd trailing digit is dropped.
		byte[] b = new byte[hex.length() / 2];
		int v;
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			v = Integer.parseInt(hex.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return (b);
	}

	public byte[] getBooleanArray(byte b) {
		byte[] array = new byte[8]; 
		for (int i = 7; i >= 0; i--) { 
			// Fills from index 7 down with the lowest bit, so index 0 ends up as the highest bit:
			// 0x05 gives {0,0,0,0,0,1,0,1}.
			array[i] = (byte) (b & 1); 
			b = (byte) (b >> 1); 
		} 
		return array; 
	} 
	
	public String byteToBit(byte b) { 
		// Bits come out highest first, so 0xA0 gives "10100000".
		return (""
		+ (byte)((b >> 7) & 0x1) 
		+ (byte)((b >> 6) & 0x1)
		+ "" + (byte)((b >> 5) & 0x1) 
		+ "" + (byte)((b >> 4) & 0x1)
		+ "" + (byte)((b >> 3) & 0x1)
		+ "" + (byte)((b >> 2) & 0x1)
		+ "" + (byte)((b >> 1) & 0x1)
		+ "" + (byte)((b >> 0) & 0x1)); 
	}

	// 数字映射
	public String getNumberMapping(String key) {
		String ret = "0";
		// Lookup ignores case; an unknown code returns "0", the same as "7D", and a null key
		// throws.
		if (numberMappingHash.get(key.toUpperCase()) != null) {
			ret = numberMappingHash.get(key.toUpperCase());
		}
		return (ret);
	}
	
	// 风速映射
	public int retWindState(String data) {
		int ret = 0;
		// Inputs pair up into three speeds; "6", "7" and any unmatched text fall through to 0.
		if (data.equals("2") || data.equals("3")) {
			ret = 1;
		} else if (data.equals("4") || data.equals("5")) {
			ret = 2;
		} else if (data.equals("8") || data.equals("9")) {
			ret = 3;
		}
		return (ret);
	}
}
