/*
 * Creates and versions the SQLite file cloudGateway.db, which holds a user table and a BLE device
 * table. Their table and column names must match the constants in MyDbConstants that MyDBOperation
 * queries with. SQLiteOpenHelper calls onCreate on the first open and onUpgrade when the stored
 * version is older than DATABASE_VERSION.
 */
package com.cyvono.cloudgateway;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "cloudGateway.db"; 
	/**
	 * Raising this number makes the next open on an existing database run onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3; 
	
	public MyDBHelper(Context context) { 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	} 
	
	// create the tables
	public void onCreate(SQLiteDatabase db) { 

		db.execSQL("CREATE TABLE cloudGatewayUserInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, email CHAR, password CHAR, session CHAR);");  
		db.execSQL("CREATE TABLE cloudGatewayBleInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, ble_type CHAR, ble_mac CHAR, ble_name CHAR, ir_code_tv CHAR, ir_code_ac CHAR);");  
	
	}

	/**
	 * Drops both tables and rebuilds them empty, so any upgrade discards all stored user and
	 * device rows.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		db.execSQL("DROP TABLE IF EXISTS cloudGatewayUserInfo");
		db.execSQL("DROP TABLE IF EXISTS cloudGatewayBleInfo");

		onCreate(db);
	} 
	
}
