/*
 * Runs on its own thread and sends one string to a device over UDP, then records whether the
 * device acknowledged it. The caller starts the thread, waits for it to finish, then reads
 * getSendStatus. That returns -1 unless a reply of exactly "0" arrived within two seconds.
 */
package com.cyvono.cloudgateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SendRegToDev extends Thread{
    DatagramSocket socket;
    InetAddress server;
    int port;
    String sendString;
    int sendStatus;
    int setBlinkingStop = 0;
    /**
     * Leaves sendString unset and sendStatus at its default of 0 rather than -1.
     */
    public SendRegToDev(){
        try{
            socket = new DatagramSocket();
        }catch (Exception ex){ 
        }
    }
    
    public SendRegToDev(String pServer, int pPort, String pSendString){
        sendString = pSendString; 
        sendStatus = -1;
        try{
            // Bound to local port 9999, like SearchTool, so it cannot bind while a scan socket
            // holds that port; run then fails and the status stays -1.
            socket = new DatagramSocket(9999);
            socket.setSoTimeout(2000);
            server = InetAddress.getByName(pServer);
        }catch (Exception ex){
        }
        port = pPort;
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
    public int getSendStatus(){
    	return sendStatus;
    }

    public void run(){    	
        byte[] data = sendString.getBytes();
        // Replies longer than ten bytes are cut to ten, so only short acknowledgements such as "0"
        // compare as intended.
        byte[] buffer = new byte[10];
        try{
            DatagramPacket packet
                = new DatagramPacket(data, data.length, server, port);
            socket.send(packet);
            DatagramPacket packet1 = new DatagramPacket(buffer, buffer.length);
            // Blocks up to the 2000 ms timeout; a timeout throws, and the catch turns that into
            // status -1.
            socket.receive(packet1);
            final String msg = new String(packet1.getData(), 0, packet1.getLength());
            socket.close();
            // The device answers "0" on success
            if(msg.equals("0")){
            	sendStatus = 0;
            }else{
            	sendStatus = -1;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // The socket is closed on every path, so each instance makes only one attempt.
            if(socket != null) socket.close();
        	sendStatus = -1;
        }
    }

}
