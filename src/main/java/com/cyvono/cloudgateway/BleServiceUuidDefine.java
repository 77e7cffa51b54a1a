package com.cyvono.cloudgateway;

import java.util.UUID;

/**
 * UUIDs of the fff0 GATT service and its characteristics, in the 16-bit Bluetooth base UUID form.
 * Callers compare via toString, which prints lowercase whatever the case written here.
 */
public class BleServiceUuidDefine {	
	//Full Profile Service UUID
	public static final UUID FULL_PROFILE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805F9B34FB");
	
	//Sw status UUID
	public static final UUID FULL_SWSTATUS_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805F9B34FB");
	
	//Overload UUID
	public static final UUID FULL_OVERLOAD_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805F9B34FB");
	
	//Rtc UUID
	public static final UUID FULL_RTC_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805F9B34FB");
	
	//Voltage UUID
	public static final UUID FULL_VOLTAGE_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805F9B34FB");
	
	//Current UUID
	public static final UUID FULL_CURRENT_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805F9B34FB");
	
	//Current Limit UUID
	public static final UUID FULL_CURRENT_LIMIT_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805F9B34FB");
	
	//Power Grandtotal UUID
	public static final UUID FULL_POWER_GRANDTOTAL_UUID = UUID.fromString("0000fff7-0000-1000-8000-00805F9B34FB");
	
	//Schedule UUID
	public static final UUID FULL_SCHEDULE_UUID = UUID.fromString("0000fff8-0000-1000-8000-00805F9B34FB");
	
	//Schedule2 UUID
	public static final UUID FULL_SCHEDULE_UUID2 = UUID.fromString("0000fff9-0000-1000-8000-00805F9B34FB");
	
	//PairConfirm UUID
	public static final UUID FULL_PAIRCONFIRM_UUID = UUID.fromString("0000fffa-0000-1000-8000-00805F9B34FB");
	
}
