/*
 * Holds fixed gas alarm thresholds: three CO levels for the CO detector and two CH4 levels for the
 * CO/CH4 detector.
 */
package com.cyvono.cloudgateway;

public class BleAlarmValueDefine 
{
	///////////////////////////////////////////////////////////////////
	//AW-2002 CO Detector
	//CO ppm
	public static final int CO_NUM_DANGER = 400;
	public static final int CO_NUM_WARNING_HIGH = 150;
	public static final int CO_NUM_WARNING = 70;
	
	///////////////////////////////////////////////////////////////////
	//AW-2003 CO/CH4 Detector
	public static final int CH4_NUM_DANGER = 3000;
	public static final int CH4_NUM_WARNING = 1000;
}
