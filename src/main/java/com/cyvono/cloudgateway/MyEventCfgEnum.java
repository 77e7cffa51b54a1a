/*
 * Maps the text names used for event configuration onto numeric codes for BLE device type, event
 * source, comparison, event status type and action type. Each category has an int version and a
 * String version that gives the same code as decimal text. Every method returns 0 (or "0") for a
 * name it does not recognise. Matching uses equals, so it is exact and case-sensitive, and a null
 * name throws NullPointerException.
 */
package com.cyvono.cloudgateway;

public class MyEventCfgEnum {

	// BLE device type: TH, CO, CH4, IR
	public static int getBleType(String typeName){
		// "CoCh4" maps to 1, "tempHumidity" to 2 and "IR" to 3; for example, "ir" returns 0
		// because the match is case-sensitive.
		int cfgBleType=0;

		if(typeName.equals("CoCh4")){
			cfgBleType = 1;
		}else if(typeName.equals("tempHumidity")){
			cfgBleType = 2;
		}else if(typeName.equals("IR")){
			cfgBleType = 3;
		}
		return cfgBleType;
	}

	/**
	 * Must stay in step with getBleType and return the same codes as text.
	 */
	public static String getBleTypeString(String typeName){
		String cfgBleType="0";

		if(typeName.equals("CoCh4")){
			cfgBleType = "1";
		}else if(typeName.equals("tempHumidity")){
			cfgBleType = "2";
		}else if(typeName.equals("IR")){
			cfgBleType = "3";
		}
		return cfgBleType;
	}

	// 事件来源: 本机, 局域网, 产信网, 平台
	public static int getEventSrc(String src){
		// "local" maps to 1, "LAN" to 2, "trusted" to 3 and "eventBroker" to 4; anything else
		// gives 0.
		int cfgEvtSrc=0;

		if(src.equals("local")){
			cfgEvtSrc = 1;
		}else if(src.equals("LAN")){
			cfgEvtSrc = 2;
		}else if(src.equals("trusted")){
			cfgEvtSrc = 3;
		}else if(src.equals("eventBroker")){
			cfgEvtSrc = 4;
		}

		return cfgEvtSrc;
	}

	/**
	 * Same mapping as getEventSrc, returned as text.
	 */
	public static String getEventSrcString(String src){
		String cfgEvtSrc="0";

		if(src.equals("local")){
			cfgEvtSrc = "1";
		}else if(src.equals("LAN")){
			cfgEvtSrc = "2";
		}else if(src.equals("trusted")){
			cfgEvtSrc = "3";
		}else if(src.equals("eventBroker")){
			cfgEvtSrc = "4";
		}

		return cfgEvtSrc;
	}

	// 事件比较类型
	public static int getEventCmpr(String cmpr){
		// Codes 1 to 5 run in the order "gt", "ge", "eq", "le", "lt"; an unknown operator gives 0.
		int cfgCmprType=0;

		if(cmpr.equals("gt")){
			cfgCmprType = 1;
		}else if(cmpr.equals("ge")){
			cfgCmprType = 2;
		}else if(cmpr.equals("eq")){
			cfgCmprType = 3;
		}else if(cmpr.equals("le")){
			cfgCmprType = 4;
		}else if(cmpr.equals("lt")){
			cfgCmprType = 5;
		}

		return cfgCmprType;
	}

	/**
	 * Same mapping as getEventCmpr, returned as text.
	 */
	public static String getEventCmprString(String cmpr){
		String cfgCmprType="0";

		if(cmpr.equals("gt")){
			cfgCmprType = "1";
		}else if(cmpr.equals("ge")){
			cfgCmprType = "2";
		}else if(cmpr.equals("eq")){
			cfgCmprType = "3";
		}else if(cmpr.equals("le")){
			cfgCmprType = "4";
		}else if(cmpr.equals("lt")){
			cfgCmprType = "5";
		}

		return cfgCmprType;
	}

	// 事件类型
	public static int getEventStatusType(String statusType){
		// "virual" maps to 1, the two timers to 2 and 3, the two temperatures to 4 and 5, humidity
		// to 6, "GasCo" to 7 and "GasCh4" to 8. The spelling "virual" must be matched exactly.
		int cfgEventType=0;

		if(statusType.equals("virual")){
			cfgEventType = 1;
		}else if(statusType.equals("timerDay")){
			cfgEventType = 2;
		}else if(statusType.equals("timerWeekly")){
			cfgEventType = 3;
		}else if(statusType.equals("tempCelsius")){
			cfgEventType = 4;
		}else if(statusType.equals("tempKelvin")){
			cfgEventType = 5;
		}else if(statusType.equals("humidity")){
			cfgEventType = 6;
		}else if(statusType.equals("GasCo")){
			cfgEventType = 7;
		}else if(statusType.equals("GasCh4")){
			cfgEventType = 8;
		}

		return cfgEventType;
	}

	/**
	 * Text twin of getEventStatusType; any change to one list must be copied to the other.
	 */
	public static String getEventStatusTypeString(String statusType){
		String cfgEventType="0";

		if(statusType.equals("virual")){
			cfgEventType = "1";
		}else if(statusType.equals("timerDay")){
			cfgEventType = "2";
		}else if(statusType.equals("timerWeekly")){
			cfgEventType = "3";
		}else if(statusType.equals("tempCelsius")){
			cfgEventType = "4";
		}else if(statusType.equals("tempKelvin")){
			cfgEventType = "5";
		}else if(statusType.equals("humidity")){
			cfgEventType = "6";
		}else if(statusType.equals("GasCo")){
			cfgEventType = "7";
		}else if(statusType.equals("GasCh4")){
			cfgEventType = "8";
		}

		return cfgEventType;
	}

	// 事件满足时的动作类型
	public static int getActType(String actType){
		// "send2Svr" maps to 1, "send2Broker" to 2, relay on to 3, relay off to 4 and "IR_noWait"
		// to 5.
		int cfgActType=0;

		if(actType.equals("send2Svr")){
			cfgActType = 1;
		}else if(actType.equals("send2Broker")){
			cfgActType = 2;
		}else if(actType.equals("setRelayOn")){
			cfgActType = 3;
		}else if(actType.equals("setRelayOff")){
			cfgActType = 4;
		}else if(actType.equals("IR_noWait")){
			cfgActType = 5;
		}

		return cfgActType;
	}

	/**
	 * Same mapping as getActType, returned as text.
	 */
	public static String getActTypeString(String actType){
		String cfgActType="0";

		if(actType.equals("send2Svr")){
			cfgActType = "1";
		}else if(actType.equals("send2Broker")){
			cfgActType = "2";
		}else if(actType.equals("setRelayOn")){
			cfgActType = "3";
		}else if(actType.equals("setRelayOff")){
			cfgActType = "4";
		}else if(actType.equals("IR_noWait")){
			cfgActType = "5";
		}

		return cfgActType;
	}

	
}
