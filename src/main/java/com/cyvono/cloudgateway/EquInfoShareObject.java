/*
 * Holds the signed-in user's and the selected device's details in static fields, so every instance
 * reads and writes the same values. One screen can create an instance and set them, and a later
 * screen creating its own instance gets them back. The setters for user name, password, SSID, type
 * id and serial ignore null or non-positive input and keep the earlier value. The other setters
 * store whatever they are given, null included.
 */
package com.cyvono.cloudgateway;

public class EquInfoShareObject {

	/**
	 * These fields are static, not per instance, and that is what lets separate instances share
	 * the same state.
	 */
	private static String  _usrName;									// 使用者帳號
	private static String  _password;									// 使用者密碼
	private static String  _ssid;										// 設備的SSID
	private static int  _equTypeId;										// 設備型號ID
	private static int  _devSerial;										// 設備序號
	private static String  _tvCode;                                     // TV紅外碼
	private static String  _acCode;                                     // 空調紅外碼
	private static String  _selectMac;                                  // 選擇無線網路的MAC
	private static String _operationIp;
	private static boolean _offlineBle;
	private static String _learnCode1;
	private static String _learnCode2;
	
	public void setUserName(String usrName){
		if(usrName != null)
			_usrName = usrName;
	}
	
	public String getUserName(){
		return _usrName;
	}
	
	public void setPassword(String password){
		if(password != null)
			_password = password;
	}
	
	public String getPassword(){
		return _password;
	}
	
	public void setSsid(String ssid){
		if(ssid != null)
			_ssid = ssid;
	}
	
	public String getSsid(){
		return _ssid;
	}
	
	public void setEquTypeId(int equTypeId){
		// Zero or a negative id is dropped and the old id stays, so before any valid set the
		// getter returns 0.
		if(equTypeId > 0)
			_equTypeId = equTypeId;
	}
	
	public int getEquTypeId(){
		return _equTypeId;
	}
	
	public void setDevSerial(int devSerial){
		
		if(devSerial > 0)
			_devSerial = devSerial;
	}
	
	public int getDevSerial(){
		return _devSerial;
	}
	
	public String getDevSerialStr(){
		// For example, serial 1234 gives "1234", and an unset serial gives "0".
		return String.valueOf(_devSerial);
	}
	
	public void setTvCode(String tvCode){
		_tvCode = tvCode;	
	}
	
	public void setAcCode(String acCode){
		_acCode = acCode;	
	}
	
	/**
	 * Only slots 1 and 2 exist, so any other value of which stores nothing.
	 */
	public void setLearnCode(int which,String learnCode){
		if(which == 1)
			_learnCode1 = learnCode;	
		else if(which == 2)
			_learnCode2 = learnCode;	
	}
	
	public String getTvCode(){
		return _tvCode;
	}
	
	public String getAcCode(){
		return _acCode;
	}
	
	public String getLearnCode(int which){
		// Any value other than 1, such as 0 or 3, reads slot 2.
		return which == 1 ? _learnCode1 : _learnCode2;
	}
	
	public void setSelectMac(String selectMac){
		_selectMac = selectMac;	
	}
	
	public String getSelectMac(){
		return _selectMac;
	}
	
	public void setOperationIp(String ip){
		_operationIp = ip;
	}
	
	public String getOperationIp(){
		return _operationIp;
	}
	
	public void setOfflineBle(boolean offlineBle){
		_offlineBle = offlineBle;
	}
	
	public boolean getOfflineBle(){
		return _offlineBle;
	}
}
