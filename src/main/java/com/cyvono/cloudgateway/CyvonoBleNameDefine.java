/*
 * Pairs each advertised BLE device name with an integer type code, from 3 through 10. Two names,
 * the older and the current IR remote, share type 3, so either one maps to the same device type.
 * Names and codes are constants only; nothing here matches against them.
 */
package com.cyvono.cloudgateway;

public class CyvonoBleNameDefine 
{
	public static final String CYVONO_TH_NAME = "AW-2001";
	public static final int CYVONO_TH_TYPE = 4;
	
	/**
	 * Kept alongside CYVONO_IR_NAME_NOW; both map to CYVONO_IR_TYPE.
	 */
	public static final String CYVONO_IR_NAME = "AIFA BTRC-02";//old IR
	public static final String CYVONO_IR_NAME_NOW = "AW-2005";
	public static final int CYVONO_IR_TYPE = 3;
	
	public static final String CYVONO_CO_NAME = "AW-2002";
	public static final int CYVONO_CO_TYPE = 5;
	
	public static final String CYVONO_CO_CH4_NAME = "AW-2003";
	public static final int CYVONO_CO_CH4_TYPE = 6;
	
	public static final String FULL_CUBE_MODULE_NAME = "Full Cube";
	public static final int FULL_CUBE_MODULE_TYPE = 7;
	
	public static final String FULL_SINGLE_SWITCH_NAME = "Full Single Switch";
	public static final int FULL_SINGLE_SWITCH_TYPE = 8;
	
	public static final String FULL_DUAL_SWITCH_NAME = "Full Dual Switch";
	public static final int FULL_DUAL_SWITCH_TYPE = 9;
	
	public static final String FULL_PLUG_NAME = "Full Power Plug";
	public static final int FULL_PLUG_TYPE = 10;
}
