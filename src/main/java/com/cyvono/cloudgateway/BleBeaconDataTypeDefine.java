package com.cyvono.cloudgateway;

public class BleBeaconDataTypeDefine 
{
	//EMS iControl BT
	public static final int ICONTROL_BT = 0x01;		
}
