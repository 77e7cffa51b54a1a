package com.cyvono.cloudgateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Sends one UDP message to a fixed server and port over and over until setStop(true) is called. It
 * keeps the latest reply.
 */
public class GetSensorThread extends Thread{
	private DatagramSocket socket;
	private InetAddress server;
	/**
	 * A reply longer than 1024 bytes is cut off to fit.
	 */
	private byte[] buf = new byte[1024]; //buf.length = 1024
	private int port;
	private int timeout = 3000;
	private String _sendMsg;
	private int _sendType;
	private int sendState;
	private volatile boolean stop = false;
	private int setBlinking;
	private int setBlinkingStop = 0;
	private String _recMsg;
	/**
	 * This is static, so all instances share the last reply received by any thread.
	 */
	static String thShareStr;


	public GetSensorThread() {
		// Initialize socket for sending data
		try {
			socket = new DatagramSocket();        	
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * This is constructor for receiving server IP , port, send type and message
	 * 
	 * @param pServer		server IP address
	 * @param pPort		server port number.
	 */
	public GetSensorThread(String pServer, int pPort, int sendType, String sendMsg) {
		// Initialize socket for sending data
		try {
			socket = new DatagramSocket();
			server = InetAddress.getByName(pServer);
			// Only this constructor sets -1. The no-argument one leaves sendState at 0.
			sendState = -1;
		} catch (Exception e) {
			sendState = 3;
		}

		//Initialize param.
		port = pPort;
		_sendType = sendType;
		_sendMsg = sendMsg;
	}

	/**
	 * 
	 * This method is to get send state number
	 * 
	 * @return		send state number
	 * <ul>
	 * <li>"-1" means initialized and have not started yet 
	 * <li>"0" means connecting success
	 * <li>"2" means connecting fail
	 * <li>"3" means error
	 * </ul>
	 */
	public int getSendState() {
		return sendState;
	}

	/**
	 * 
	 * This method is to get send message 
	 * 
	 * @return		send message 
	 */
	public String getSendMsg() {
		return _sendMsg;
	}

	/**
	 * 
	 * This method is to get received msg
	 * 
	 * @return		received message
	 */
	public String getRecMsg() {
		return _recMsg;
	}

	/**
	 * <p>
	 * This is a method to set the timeout per trying.
	 * 
	 * <p>
	 * The timeout determines the frequency of trying a connection
	 *     to the server. It is set in mill secs.
	 * 
	 * @param	timeout	       	(int) time in mill secs, a value of 0 corresponds 
	 * 							to infinite ms.
	 */
	public void setTimeout(int timeout) {
		// Takes effect only if called before start, because run() applies it to the socket once. A
		// value of 0 waits forever.
		this.timeout = timeout;
	}

	public void setShareStr(String shareStr){
		thShareStr = shareStr;
	}

	public String getShareStr(){
		return thShareStr;
	}

	public void setStop(boolean stop){
		this.stop = stop;
	}

	public boolean getStop(){
		return this.stop;
	}

	public void run() {

		// 設定封包型態
		String tmpStr = CloudPowerManagerEnum.ById(_sendType).toString();
		// The text of the send type's enum and a space go in front of the message. getSendMsg
		// returns this prefixed form once run has started.
		_sendMsg = tmpStr + " " + _sendMsg;
		byte[] data;	        

		data = _sendMsg.getBytes();
		try {
			DatagramPacket packet = new DatagramPacket(data, data.length,server, port);

			socket.setSoTimeout(timeout);

			while(true){
				// The stop flag is checked once per round, so stopping waits for the current
				// receive to finish or time out.
				if(getStop()){
					break;
				}
				try {
					System.out.println("_sendMsg: "+_sendMsg);
					socket.send(packet);
					DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
					socket.receive(packet2);
					_recMsg = new String(packet2.getData(), 0, packet2.getLength());
					thShareStr = _recMsg;
					sendState = 0;
					System.out.println("thShareStr: "+thShareStr);
				} catch (SocketTimeoutException s) {
					// 連線連接不到server IP
					sendState = 2;
					System.out.println("timeout: "+s);
				} catch (Exception e) {
					// 其他傳送或接收錯誤
					sendState = 3;
				}
			}

			// 定義狀態為連線成功
			sendState = 0;
		}catch (Exception e) {
			// 無法新增封包
			sendState = 3;
		} finally {
			if (socket != null) socket.close();
		}

	}
}
