/*
 * Shared integer codes for Handler message what fields in the BLE screens, plus one request code.
 */
package com.cyvono.cloudgateway;

public class BleMsgDefine {
    public static final int MSG_PAIRING_DEVICE = 0;
    public static final int MSG_GET_DATA = 1;
    public static final int MSG_DISMISS_DIALOG = 2;
    public static final int MSG_IN_SETTING = 3;
    public static final int MSG_UPDATE_PORTSTATUS = 4;
    public static final int MSG_UPDATE_OVERLOAD = 5;
    public static final int MSG_UPDATE_RTC = 6;
    public static final int MSG_UPDATE_VOLTAGE = 7;
    public static final int MSG_UPDATE_CURRENT = 8;
    public static final int MSG_UPDATE_CURRENT_LIMIT = 9;
    /**
     * Numbering jumps from 9 to 16 here. Handlers switch on these values, so a new code must not
     * reuse an existing one.
     */
    public static final int MSG_UPDATE_POWER_GRANDTOTAL = 16;
    public static final int MSG_SET_CURRENT_LIMIT = 17;
    public static final int MSG_DISCONNECT_BY_DEVICE = 18;
    public static final int MSG_SHOW_FAIL_MSG = 19;
    /**
     * Same value as BleDeviceThListActivity's own MSG_SHOW_TEXT, so its handler accepts either
     * constant.
     */
    public static final int MSG_SHOW_TEXT = 20;

    public static final int REQUEST_ENABLE_BT = 21;	
}
