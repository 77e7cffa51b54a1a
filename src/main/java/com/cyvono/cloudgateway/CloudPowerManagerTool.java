/*
 * Sends one UDP datagram and waits for one reply on its own thread. The caller builds it with
 * host, port, command id and payload, starts it, and then polls getSendState. The state is -1
 * while pending, 0 once a reply is stored for getRecMsg, 2 on a receive timeout, and 3 on any
 * other failure, including a bad host in the constructor.
 */
package com.cyvono.cloudgateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class CloudPowerManagerTool extends Thread {
	private DatagramSocket socket;
	private InetAddress server;
	/**
	 * Replies longer than 1024 bytes are cut to the buffer size.
	 */
	private byte[] buf = new byte[1024];
	/**
	 * Receive timeout in milliseconds; setTimeout only takes effect if it is called before start.
	 */
	private int timeout = 1000;
	/**
	 * Static, so every instance shares the same value.
	 */
	static String thShareStr;
	private volatile int sendState;
	private int port;
	private int _sendType;
	private String _sendMsg;
	private volatile String _recMsg;
	private int setBlinking;
	private int setBlinkingStop = 0;
	
	public CloudPowerManagerTool() {
		try {
			socket = new DatagramSocket();
		}catch (Exception e) {
			
		}	
	}
	
	public CloudPowerManagerTool(String pServer, int pPort, int sendType, String sendMsg) { 
		try {
			socket = new DatagramSocket();
			server = InetAddress.getByName(pServer);
			sendState = -1;
		} catch (Exception e) {
			sendState = 3;
		}
		port = pPort;
		_sendType = sendType;
		_sendMsg = sendMsg;				
	}
	
	public int getSendState() {
		return sendState;
	}
	
	public String getSendMsg() {
		return _sendMsg;
	}
	
	public String getRecMsg() {
		return _recMsg;
	}
	
	public void setTimeout(int newtimeout) {
		timeout = newtimeout;
	}
	
	public void setShareStr(String tmpStr) {
		thShareStr = tmpStr;
	}
	
	public String getShareStr() {
		return thShareStr;
	}
		
	public void run() { 
		String tmpStr;
		
		tmpStr = CloudPowerManagerEnum.ById(_sendType).toString();
		// Command text and payload are joined by a space: id 22 with "abc" gives "cloudTimer reset
		// abc".
		String sendMsg = tmpStr+" "+_sendMsg;
		
		System.out.println("_sendMsg: "+sendMsg);
		
		byte[] data = sendMsg.getBytes();
		try{
			DatagramPacket packet = new DatagramPacket(data, data.length, server, port);       
			socket.setSoTimeout(timeout);
			socket.send(packet);
			
			DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
			socket.receive(packet2);
			_recMsg = new String(packet2.getData(), 0, packet2.getLength());
			System.out.println("(CloudPowerManagerTool)_recMsg: "+_recMsg);

			sendState = 0;
		} catch (SocketTimeoutException socketE) {
			sendState = 2;
			System.out.println("timeout: "+socketE);
		} catch (Exception e) {
			sendState = 3;
		}		
	} 	
}
