/*
 * Holds one row of the BLE device table in memory: its id, type, MAC address, name and two IR code
 * strings. getBleInfo in MyDBOperation builds these through the six-argument constructor. The two
 * IR codes are reached through a numeric selector, where 0 picks the TV code and 1 picks the AC
 * code.
 */
package com.cyvono.cloudgateway;

public class MyBleInfoObj {
	
	private long id;
	private String bleType;
	private String bleMac;
	private String bleName;
	private String irCodeTv;
	private String irCodeAc;
	

	public MyBleInfoObj(){
		
	}

	public MyBleInfoObj(long id, String bleType, String bleMac,String bleName, String irCodeTv, String irCodeAc){

		this.id = id;
		this.bleType = bleType;
		this.bleMac = bleMac;
		this.bleName = bleName;
		this.irCodeTv = irCodeTv;
		this.irCodeAc = irCodeAc;
		
	}

	
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId(){
		return id;
	}
	
	public void setBleType(String bleType){
		this.bleType = bleType;
	}
	
	public String getBleType(){
		return bleType;
	}
	
	public void setBleMac(String bleMac){
		this.bleMac = bleMac;
	}

	public String getBleMac(){
		return bleMac;
	}
	
	public void setBleName(String bleName){
		this.bleName = bleName;
	}
	
	public String getBleName(){
		return bleName;
	}
	
	/**
	 * Any type other than 0 or 1 is ignored, leaving both codes unchanged.
	 */
	public void setIrCode(int type, String irCode) {
		if(type==0){  // set TV ir code
			irCodeTv = irCode;
		}
		else if(type == 1){  // set AC ir code
			irCodeAc = irCode;
		}
	}
	
	/**
	 * For a type other than 0 or 1 this returns the initial "" below, but it returns null when the
	 * selected code was never set.
	 */
	public String getIrCode(int type) {
		String irCode="";
		if(type==0){
			irCode = irCodeTv;
		}
		else if(type==1){
			irCode = irCodeAc;
		}
		return irCode;
	}
	
}
