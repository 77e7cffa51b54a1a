/*
 * Holds the column and table names shared by MyDBHelper's CREATE statements and MyDBOperation's
 * queries. Extending BaseColumns supplies _ID ("_id"), the primary key of both tables. Each string
 * must stay identical to the column name in the schema.
 */
package com.cyvono.cloudgateway;

import android.provider.BaseColumns;

public interface MyDbConstants extends BaseColumns {

	
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String SESSION = "session";
	public static final String BLE_TYPE = "ble_type";
	public static final String BLE_MAC = "ble_mac";
	public static final String BLE_NAME = "ble_name";
	public static final String IR_CODE_TV = "ir_code_tv";
	public static final String IR_CODE_AC = "ir_code_ac";
	
	
	// database table name
	public static final String TABLE_NAME = "cloudGatewayUserInfo";
	public static final String BLE_TABLE_NAME = "cloudGatewayBleInfo";

	
}
