/*
 * Finds devices on the local network over UDP. The constructor binds port 9999 with broadcast
 * enabled. Each scanEqu call broadcasts the discovery string to port 9999, gathers replies keyed
 * by sender address, and closes the socket in its finally block. So one instance serves one scan;
 * a second scan fails on the closed socket and returns null. The bound socket also holds local
 * port 9999, which SendRegToDev binds as well.
 */
package com.cyvono.cloudgateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

public class SearchTool {
	/**
	 * Serves both as the outgoing payload and as the filter for this sender's own broadcast, which
	 * comes back on the same port.
	 */
	private String sndStr = CloudPowerManagerEnum.cloudTimerDiscovery.toString();
	/** LAN broadcast address: app setting cloudgateway.broadcast, default 255.255.255.255. */
	static final String BROADCAST = System.getProperty("cloudgateway.broadcast", "255.255.255.255");
	DatagramSocket socket;
	DatagramPacket packet1, packet2;
	
	public SearchTool(){
		socket = null;
		try{
			// If binding fails, socket stays null and scanEqu later returns null from its outer
			// handler.
			socket = new DatagramSocket(9999);			
			socket.setBroadcast(true);
		}catch(Exception e){
			
		}
	}
	
	public Hashtable<String, String> scanEqu(){
		Hashtable<String, String> equTable = new Hashtable<String, String>();
		byte[] data = sndStr.getBytes();
		DataInputStream din = null;
		DataOutputStream dout = null;
		Socket s = null;
		int socketOpened = 0, doutOpened = 0, dinOpened = 0;
		try{
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST), 9999);
			// Each receive waits at most 400 ms, so five attempts take about 100 ms plus up to 2
			// s.
			socket.setSoTimeout(400);
			socket.send(packet);
			Thread.sleep(100);
								
			byte[] buf = new byte[1024];
			for(int i=0; i<5; i++){
				try{
					DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
					socket.receive(packet2);
					String msg = new String(packet2.getData(), 0, packet2.getLength());
					if(!msg.equals(sndStr)){
						final String ip = packet2.getAddress().toString();						
						if(equTable.get(ip)==null){
							equTable.put(ip, msg);
						}
					}				
				}catch(Exception e){
					// The first timeout ends the loop, so replies arriving after a 400 ms gap are
					// not collected.
					break;
				}		
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				if (doutOpened != 0)
					dout.close();
				if (dinOpened != 0)
					din.close();
				if (socketOpened != 0)
					s.close();
				if (socket != null)
					socket.close();
			}catch(Exception e){

			}								
		}		
		return equTable;
	}
	
	public Hashtable<String, String> scanEqu(String devTypeId){
		Hashtable<String, String> equTable = new Hashtable<String, String>();
		byte[] data = sndStr.getBytes();
		DataInputStream din = null;
		DataOutputStream dout = null;
		Socket s = null;
		int socketOpened = 0, doutOpened = 0, dinOpened = 0;
		try{
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST), 9999);
			// Timeouts here are caught by the inner handler, so all ten 100 ms attempts run, about
			// 1.1 s at most.
			socket.setSoTimeout(100);
			socket.send(packet);
			Thread.sleep(100);
								
			byte[] buf = new byte[1024];
			for(int i=0; i<10; i++){
				try{
					DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
					try{
						socket.receive(packet2);
						String msg = new String(packet2.getData(), 0, packet2.getLength());
						if(msg.equals(sndStr)){
							continue;
						}
						String[] tmpInfo = msg.split(" ");
						// Replies with fewer than nine space-separated fields are dropped; field 5
						// must equal devTypeId, so "a b c d e 7 f g h" matches "7".
						if(tmpInfo.length < 9){
							continue;
						}
						final String ip = packet2.getAddress().toString();
						final String printStr = String.format("(SearchTool from: %s)msg: %s", ip, msg);
						System.out.println(printStr);
						if((tmpInfo[5].equals(devTypeId)) && equTable.get(ip)==null){
							equTable.put(ip, msg);
						}
					}catch(Exception e){

					}
				}catch(Exception e){
					System.out.println("Hello " + e.toString());
					break;
				}		
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				if (doutOpened != 0)
					dout.close();
				if (dinOpened != 0)
					din.close();
				if (socketOpened != 0)
					s.close();				
				if (socket != null)
					socket.close();
			}catch(Exception e){

			}								
		}		
		return equTable;
	}
		
	/**
	 * Closing a socket that is already closed or null is ignored by the catch.
	 */
	public void closeSocket(){
		try{
			socket.close();
		}catch(Exception e){
		}
	}
}
