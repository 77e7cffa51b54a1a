/*
 * Pairs each device command with a numeric id and its command text, using ids 1 to 32 with no
 * gaps. CloudPowerManagerTool looks a command up by id and puts its text in front of the message
 * payload. The text here is therefore exactly what goes out in the datagram.
 */
package com.cyvono.cloudgateway;

public enum CloudPowerManagerEnum
{
	/**
	 * Command texts contain spaces and are sent as written, so editing one changes the bytes sent
	 * to the device.
	 */
	cloudTimerDiscovery(1,"cloudTimer discovery"),
    cloudTimerSetBlinkingOn(2,"cloudTimer set BlinkingOn"),
    cloudTimerSetBlinkingOff(3,"cloudTimer set BlinkingOff"),
    cloudTimerSetReg(4,"cloudTimer set Reg"),
    cloudTimerGetReg(5,"cloudTimer get Reg"),
    cloudTimerGetLocalMode(6,"cloudTimer get localMode"),
    cloudTimerGetVersion(7,"cloudTimer get version"),
    cloudTimerSetPortState(8,"cloudTimer setPortState"),
    cloudTimerGetPortState(9,"cloudTimer getPortState"),
    cloudTimerSetWifiConfig(10,"cloudTimer set wificonfig"),
    cloudTimerGetWifiSsid(11,"cloudTimer get wifissid"),
    cloudTimerSetNetConfig(12,"cloudTimer set netconfig"),
    cloudTimerGetNetConfig(13,"cloudTimer get netconfig"),
    cloudTimerGetNetWorkMode(14,"cloudTimer getnetworkmode"),
    cloudTimerGetDevNet(15,"cloudTimer get devNet"),
    cloudTimerGetElectric(16,"cloudTimer get electric"),
    cloudTimerReboot(17,"cloudTimer reboot"),
    cloudTimerDeleteDevSer(18,"cloudTimer deleteDevSer"),
    cloudTimerDeleteDevNet(19,"cloudTimer deleteDevNet"),
    cloudTimerDeleteKwHr(20,"cloudTimer deleteKwHr"),
    cloudTimerGetWifiSignal(21,"cloudTimer get wifiSignal"),
    cloudTimerReset(22,"cloudTimer reset"),
    cloudTimerGetBle(23,"cloudTimer getBle"),
	cloudTimerWriteBle(24,"cloudTimer writeBle"),
	cloudTimerReadBle(25,"cloudTimer readBle"),
	cloudTimerGetEventCfg(26,"cloudTimer getEventCfg"),
	cloudTimerSetEventCfg(27,"cloudTimer setEventCfg"),
	cloudTimerDiscoveryBle(28,"cloudTimer DiscvrBle"),
	cloudTimerClrEventCfg(29,"cloudTimer clrEventCfg"),
	cloudTimerEnableEventCfg(30,"cloudTimer enableEventCfg"),
	cloudTimerDisableEventCfg(31,"cloudTimer disableEventCfg"),
	cloudTimerGetSensor(32,"cloudTimer getSensor"),
	;
	  
    private int id; 
    private String name; 
  
    // 建構子 
    private CloudPowerManagerEnum(int value, String str) 
    { 
    	this.id = value;
        this.name = str; 
    } 
  
    //方法 
    public int Getid(){ 
        return id; 
    } 
  
    public String toString() { 
        return name; 
    } 
    
    /**
     * Compares against the command text, not the constant name, ignoring case: "CLOUDTIMER REBOOT"
     * returns cloudTimerReboot, while "cloudTimerReboot" returns null.
     */
    public static CloudPowerManagerEnum ByName(String name) {
    	CloudPowerManagerEnum retE = null;
        for (CloudPowerManagerEnum e:values()) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return retE;
    }
    
    /**
     * Returns the constant with the given id, or null; ids are unique, so at most one matches.
     */
    public static CloudPowerManagerEnum ById(int id) {
    	CloudPowerManagerEnum retE = null;
        for (CloudPowerManagerEnum e:values()) {
            if (e.id == id) {
                return e;
            }
        }
        return retE;
    }
}
