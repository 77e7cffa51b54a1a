/*
 * Lists the known device types, each with a numeric id and a model label; toString returns the
 * label, and ById and ByName map an id or label back to its constant.
 */
package com.cyvono.cloudgateway;

public enum CloudPowerDevTypeEnum
{
	gatewayRF(3,"AW-2100"),//網關 RF
	gatewayWifi(4,"AW-2101"),//網關Wifi
	outletRF(5,"AW-2110"),//插座 RF
	outletWifi(6,"AW-2111"),//插座 Wifi
	cloudPowerSwitchWireless(7,"AW-2410"),//無線開關
	cloudPower2100bt(8,"AW-2100BT"),//網關
	cloudPower2110bt(9,"AW-2110BT"),//插座
	/**
	 * Id 10, which the timer setting screen sends as its device type.
	 */
	cloudPower2111bt(10,"AW-2111BT"),//插座
	cloudPower2410bt(11,"AW-2410BT"),
	cloudPower2420wifi(12,"AW-2420"),
	cloudPower1000(13,"AW-1000"),
	cloudPower2000btM(14,"AW-2000m"),
	cloudPower2000btS(15,"AW-2000s"),
	;
	  
    private String name; 
    private int id; 
  
    // 建構子 
    private CloudPowerDevTypeEnum(int value, String str) 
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
     * Matches the label, not the constant name, ignoring case, and returns null when nothing
     * matches.
     */
    public static CloudPowerDevTypeEnum ByName(String name) {
    	CloudPowerDevTypeEnum retE = null;
        for (CloudPowerDevTypeEnum e:values()) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return retE;
    }
    
    /**
     * Linear search over values(); returns null for an unknown id.
     */
    public static CloudPowerDevTypeEnum ById(int id) {
    	CloudPowerDevTypeEnum retE = null;
        for (CloudPowerDevTypeEnum e:values()) {
            if (e.id == id) {
                return e;
            }
        }
        return retE;
    }
}
