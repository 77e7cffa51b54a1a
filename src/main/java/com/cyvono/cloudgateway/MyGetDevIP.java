package com.cyvono.cloudgateway;

import java.util.Hashtable;

/**
 * Background scan that records the IP of the device whose serial matches. The fields are static,
 * so all instances share the search terms and the result.
 */
public class MyGetDevIP extends Thread{
	
	private static String _searchDevType;
	private static String _searchDevSer;
	private static String _getIP;
	
	public MyGetDevIP(){}
	// A search for another unit drops the IP found for the previous one.
	public MyGetDevIP(String searchDevType,String searchDevSer){
		if(!searchDevSer.equals(_searchDevSer)) _getIP = null;
		_searchDevType = searchDevType;
		_searchDevSer = searchDevSer;
	}
	public MyGetDevIP(int searchDevType,int searchDevSer){
		if(!String.valueOf(searchDevSer).equals(_searchDevSer)) _getIP = null;
		_searchDevType = String.valueOf(searchDevType);
		_searchDevSer = String.valueOf(searchDevSer);
	}
	public void setDevType(String searchDevType){
		_searchDevType = searchDevType;
	}
	public String getDevType(){
		return _searchDevType;
	}
	public void setDevSer(String searchDevSer){
		_searchDevSer = searchDevSer;
	}
	public String getDevSer(){
		return _searchDevSer;
	}
	public String getRecIp(){
		return _getIP;
	}
	@Override
	public void run(){
	
		SearchTool st = new SearchTool();
		Hashtable<String,String> equTable = st.scanEqu(_searchDevType);
		// The socket is closed before parsing because the table is already filled.
		st.closeSocket();
		
		if(equTable != null){
			// A unit that did not answer this scan has no IP, even if an earlier scan found one.
			_getIP = null;
			String tmpSerial = _searchDevSer;
			for(Object i : equTable.keySet()){
				String getIP = String.valueOf(i).replaceAll("/","");
				String tmpArr[] = String.valueOf(equTable.get(String.valueOf(i))).split(" ");
				// Replies with fewer than ten space-separated fields are skipped. The serial is
				// field 6.
				if(tmpArr.length < 10){
					continue;
				}
				if(tmpArr[6].equals(tmpSerial)){
					// If several replies match, the last one iterated wins, and Hashtable order is
					// unspecified.
					_getIP = getIP;
				}
			}
		}
	}
	
}
