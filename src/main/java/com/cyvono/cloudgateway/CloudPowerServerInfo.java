/*
 * Holds the login and operation server names and IP addresses, with defaults set in the
 * constructor, and hands them out by key through getInfo. The two web URLs are composed from the
 * server names once, in the constructor. Later calls to the name setters therefore do not change
 * the URLs.
 */
package com.cyvono.cloudgateway;

public class CloudPowerServerInfo {
	private String _loginServerName;
	private String _operationServerName;
	private String _loginServerIP;
	private String _operationServerIP;
	private String _serverWebLoginUrl;
	private String _serverWebPostUrl;
	
	public CloudPowerServerInfo(){
		_loginServerName = "www.login-server.example";
		_operationServerName = "ops.login-server.example";
		_loginServerIP = "203.0.113.10";
		_operationServerIP = "203.0.113.10";
		// Each web URL is the scheme, the server name and the /http_post/ path; callers append a
		// script name.
		_serverWebLoginUrl = "http://"+_loginServerName+"/http_post/";
		_serverWebPostUrl = "http://"+_operationServerName+"/http_post/";
	}
	
	/**
	 * Each setter ignores null or empty input and returns -1, keeping the old value; it returns 0
	 * once the new value is stored.
	 */
	public int setLoginServerName(String serverName){
		int ret = -1;
		if(serverName!=null && !serverName.equals("")){
			_loginServerName = serverName;
			ret = 0;
		}
		return ret;
	}
	
	public String getLoginServerName(){
		return _loginServerName;
	}
	
	public int setOperationServerName(String serverName){
		int ret = -1;
		if(serverName!=null && !serverName.equals("")){
			_operationServerName = serverName;
			ret = 0;
		}
		return ret;
	}
	
	public String getOperationServerName(){
		return _operationServerName;
	}
	
	public int setLoginServerIP(String serverIP){
		int ret = -1;
		if(serverIP!=null && !serverIP.equals("")){
			_loginServerIP = serverIP;
			ret = 0;
		}
		return ret;
	}
	
	public String getLoginServerIP(){
		return _loginServerIP;
	}
	
	public int setOperationServerIP(String serverIP){
		int ret = -1;
		if(serverIP!=null && !serverIP.equals("")){
			_operationServerIP = serverIP;
			ret = 0;
		}
		return ret;
	}
	
	public String getOperationServerIP(){
		return _operationServerIP;
	}
	
	/**
	 * Maps a key such as "serverWebPostUrl" to its field; an unknown key gets an empty string.
	 */
	public String getInfo(String infoRequest){
		String retStr = new String();
		if(infoRequest.equals("loginServerName")){
			retStr = _loginServerName;
		} else if(infoRequest.equals("operationServerName")){
			retStr = _operationServerName;
		} else if(infoRequest.equals("loginServerIP")){
			retStr = _loginServerIP;
		} else if(infoRequest.equals("operationServerIP")){
			retStr = _operationServerIP;
		} else if(infoRequest.equals("serverWebLoginUrl")){
			retStr = _serverWebLoginUrl;
		} else if(infoRequest.equals("serverWebPostUrl")){
			retStr = _serverWebPostUrl;
		}
		return retStr;
	}
}
