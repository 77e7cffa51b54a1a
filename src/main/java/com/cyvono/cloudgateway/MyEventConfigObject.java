/*
 * Holds one event rule as numbers: its index, whether it is enabled, the device MAC, and numeric
 * codes for event type, comparison, threshold and action of the kind MyEventCfgEnum produces. The
 * threshold is stored raw and read through three getters, one of which scales it down while the
 * other two return it unchanged.
 */
package com.cyvono.cloudgateway;

public class MyEventConfigObject {

	private int index;              // 配置索引事件
	private int enabled;           // 事件触发是否被允许, 1 for yes, and 0 for no
	private String mac;               // device mac address
	private int eventType;          // event type, virtual, time, temp, humi, gasco, gasch4
	private int eventCmpr;         // event compare, <, >, <=, >=, =
	private int eventValue;         // 触发事件时的情况值
	private int actType;           // 动作的类型
	
	// class constructor, Empty
	public MyEventConfigObject(){
		
	}
	
	// class constructor, with parms
	public MyEventConfigObject(int index, int enabled, String mac, int eventType, int eventCmpr, int eventValue, int actType){
		this.index = index;
		this.enabled = enabled;
		this.mac = mac;
		this.eventType = eventType;
		this.eventCmpr = eventCmpr;
		this.eventValue = eventValue;
		this.actType = actType;
	}
	
	public void setIndex(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return this.index;
	}
	
	public void setEnabled(int enabled){
		this.enabled = enabled;
	}
	
	public int getEnabled(){
		return this.enabled;
	}
	
	public void setMac(String mac){
		this.mac = mac;
	}
	
	public String getMac(){
		return this.mac;
	}
	
	public void setEventType(int eventType){
		this.eventType = eventType;
	}
	
	public int getEventType(){
		return this.eventType;
	}
	
	public void setEventCmpr(int eventCmpr){
		this.eventCmpr = eventCmpr;
	}
	
	public int getEventCmpr(){
		return this.eventCmpr;
	}
	
	public void setEventValue(int eventValue){
		this.eventValue = eventValue;
	}
	
	/**
	 * Divides the stored value by 100 with integer division, dropping the remainder: a stored 2550
	 * and a stored 2599 both read as 25, and negative values round toward zero.
	 */
	public int getEventValue(){
		return this.eventValue/100;
	}
	
	/**
	 * Returns the stored value unscaled, unlike getEventValue; for example, a stored 2550 stays
	 * 2550.
	 */
	public int getEventValueHumi(){
		return this.eventValue;
	}
	
	/**
	 * Also unscaled, and identical to getEventValueHumi.
	 */
	public int getEventValueCo(){
		return this.eventValue;
	}
	
	public void setActType(int actType){
		this.actType = actType;
	}
	
	public int getActType(){
		return this.actType;
	}
	
}
