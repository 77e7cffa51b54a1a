/*
 * Runs on its own thread, started with start(). It sends a blink-on command to one device over
 * UDP, waits ten seconds, then sends blink-off. The target address and port come from the
 * three-argument constructor or from the setters, which must be called before start. A failed
 * address lookup leaves server null; both sends then fail and only print stack traces.
 */
package com.cyvono.cloudgateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SendMsgToDev extends Thread{
	DatagramSocket socket;
    InetAddress server;
    int port;
    int setBlinking; 
    int setBlinkingStop = 0;
    String _sendMsg;
    /**
     * Leaves server unset and port at 0, so setServerIP and setServerPort are needed before start.
     */
    public SendMsgToDev(){
        try{
            socket = new DatagramSocket();
        }catch (Exception ex){   
        }
    }
    
    public SendMsgToDev(String pServer, int pPort, int pSetBlinking){
        try{
            socket = new DatagramSocket();
            server = InetAddress.getByName(pServer);
        }catch (Exception ex){
        }
        port = pPort;
        setBlinking = pSetBlinking;      
    }
    
    public void setServerIP(String pServer){
        try{
            server = InetAddress.getByName(pServer);
        }catch (Exception ex){
        } 
    }
    public void setServerPort(int pPort){
       port = pPort;
    }
    public void setServerBlinking(int pSetBlinking){
    	setBlinking = pSetBlinking;
     }
    
    public void run()
    {
    	// The command text is fixed; the stored setBlinking value does not affect what is sent.
    	String sendStr = "cloudtimer set BlinkingOn";
        byte[] data = sendStr.getBytes();
        try{
            DatagramPacket packet
                = new DatagramPacket(data, data.length, server, port);
            socket.send(packet);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Turn blinking off again after 10 seconds
        sendStr = "cloudtimer set BlinkingOff";
        data = sendStr.getBytes();
        try{
        	sleep(10000);
            DatagramPacket packet
                = new DatagramPacket(data, data.length, server, port);
            socket.send(packet);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The socket serves this one blink only.
        if(socket != null) socket.close();
    }

}
