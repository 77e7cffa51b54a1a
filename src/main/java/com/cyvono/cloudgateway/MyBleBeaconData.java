/*
 * Holds one BLE beacon record: the header bytes and raw payload given to the constructor, plus
 * readable values filled in later by one of the setReadableData methods, chosen by sensor kind. No
 * parsing happens here; readable fields that no setter filled stay 0 or null.
 */
package com.cyvono.cloudgateway;

public class MyBleBeaconData {
	private byte len, id1, id2, bleType1, bleType2, type;
	private byte[] data;
	//包含mac的資料
	private String name, mac;
	private int temp, humi, ch4, co;
	private String tempDouble, humiDouble;
	
	/**
	 * Argument order puts type before bleType1 and bleType2, unlike the field declaration order.
	 */
	public MyBleBeaconData(byte len, byte id1, byte id2, byte type, byte bleType1, byte bleType2, byte[] data){
		this.len = len;
		this.id1 = id1;
		this.id2 = id2;
		this.type = type;
		this.bleType1 = bleType1;
		this.bleType2 = bleType2;
		this.data = data;
	}
	
	public void setLen(byte val){
		this.len = val;
	}
	public byte getLen(){
		return this.len;
	}
	public void setId1(byte val){
		this.id1 = val;
	}
	public byte getId1(){
		return this.id1;
	}
	public void setId2(byte val){
		this.id2 = val;
	}
	public byte getId2(){
		return this.id2;
	}
	public void setType(byte val){
		this.type = val;
	}
	public byte getType(){
		return this.type;
	}
	public void setBleType(byte type1, byte type2){
		this.bleType1 = type1;
		this.bleType2 = type2;
	}
	public byte getBleType1(){
		return this.bleType1;
	}
	public byte getBleType2(){
		return this.bleType2;
	}
	/**
	 * Stores the array reference itself, so later changes to the caller's array show through
	 * getData.
	 */
	public void setData(byte[] data){
		this.data = data;
	}
	public byte[] getData(){
		return this.data;
	}
	
	public String getDataStr(){
		// Prints signed values, e.g. bytes 1 and 0xFE give "[1, -2]"; a null payload gives "null".
		return java.util.Arrays.toString(this.data);
	}
	
	public void setReadableDataTh(String name, String mac, int temp, int humi){
		this.name = name;
		this.mac = mac;
		this.temp = temp;
		this.humi = humi;
	}
	
	/**
	 * This String overload fills tempDouble and humiDouble, read back by the Double getters; the
	 * int temp and humi keep their prior values.
	 */
	public void setReadableDataTh(String name, String mac, String temp, String humi){
		this.name = name;
		this.mac = mac;
		this.tempDouble = temp;
		this.humiDouble = humi;
	}
	
	public void setReadableDataCoCh4(String name, String mac, int co, int ch4){
		this.name = name;
		this.mac = mac;
		this.co = co;
		this.ch4 = ch4;
	}
	
	/**
	 * Leaves ch4 untouched, so getReadableCh4 returns whatever an earlier setReadableDataCoCh4
	 * stored, or 0.
	 */
	public void setReadableDataCo(String name, String mac, int co){
		this.name = name;
		this.mac = mac;
		this.co = co;
	}
	
	public String getReadableName(){
		return this.name;
	}
	
	public String getReadableMac(){
		return this.mac;
	}
	
	public int getReadableTemp(){
		return this.temp;
	}
	
	public String getReadableTempDouble(){
		return this.tempDouble;
	}
	
	public int getReadableHumi(){
		return this.humi;
	}
	
	public String getReadableHumiDouble(){
		return this.humiDouble;
	}
	
	public int getReadableCo(){
		return this.co;
	}
	
	public int getReadableCh4(){
		return this.ch4;
	}
	
}
