/*
 * Wraps reads and writes to the user and BLE tables behind plain method calls, all going through
 * one shared MyDBHelper. Each data method opens the database, runs one insert, query, update or
 * delete, and closes the database before returning, so calls need no order beyond constructing
 * with a helper. Updates and deletes match a single row by _id. getID and getUserInfo read the
 * user row with the lowest id, while getBleInfo returns every device row in _id order.
 */
package com.cyvono.cloudgateway;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDBOperation {
	
	/**
	 * Shared by every method; each call takes its own database handle from it and closes that
	 * handle itself.
	 */
	private MyDBHelper _dbhelper = null;
	/**
	 * Holds the rowid from the most recent insert by either add method; SQLiteDatabase.insert
	 * gives -1 when the insert fails.
	 */
	private long id = 0;
	
	public MyDBOperation(MyDBHelper dbhelper) {
		_dbhelper = dbhelper;
	}
	
	public void closeDatabase() {
		_dbhelper.close();
	}
	
	// add user name, password and session
	public long addUserInfo(String origEmail, String origPassword, String session) {

		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(MyDbConstants.EMAIL, origEmail);
		cv.put(MyDbConstants.PASSWORD, origPassword);
		cv.put(MyDbConstants.SESSION, session);

		// return ROWID
		id = mSQLiteDatabase.insert(MyDbConstants.TABLE_NAME, null, cv);
		// Closing the handle here means the next call reopens the database through the helper.
		mSQLiteDatabase.close();

		return id;

	}
	
	// add BLE info
	public long addBleInfo(String bleType, String bleMac, String bleName, String bleIrCodeTv, String bleIrCodeAc) {

		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(MyDbConstants.BLE_TYPE, bleType);
		cv.put(MyDbConstants.BLE_MAC, bleMac);
		cv.put(MyDbConstants.BLE_NAME, bleName);
		cv.put(MyDbConstants.IR_CODE_TV, bleIrCodeTv);
		cv.put(MyDbConstants.IR_CODE_AC, bleIrCodeAc);

		// Same flow as addUserInfo but into the BLE table; the returned rowid is the _id that the
		// BLE update and delete methods take.
		id = mSQLiteDatabase.insert(MyDbConstants.BLE_TABLE_NAME, null, cv);
		mSQLiteDatabase.close();

		return id;

	}
		
	/**
	 * Returns 0 when the user table is empty; AUTOINCREMENT ids start at 1, so 0 never matches a
	 * stored row.
	 */
	public long getID(){
		//select the lowest ROWID 

		SQLiteDatabase db = _dbhelper.getReadableDatabase();
		String sql = "SELECT ROWID from "+MyDbConstants.TABLE_NAME+" order by ROWID limit 1"; 
		long return_id=0;

		Cursor cursor = db.rawQuery(sql, null);

		if(cursor!= null &&  cursor.moveToFirst()) { 
			return_id = cursor.getLong(0);
		}  
		cursor.close();   
		db.close();  
		return return_id;
	}

	// get user info from table "cloudGatewayUserInfo"
	public String[] getUserInfo() {
		
		SQLiteDatabase db = _dbhelper.getReadableDatabase();
	
		String queryString = "select "+MyDbConstants.EMAIL+", "+
							 MyDbConstants.PASSWORD+", "+
							 MyDbConstants.SESSION+ 
							 " from "+ MyDbConstants.TABLE_NAME +" ORDER BY _ID";
		
		Cursor cursor = db.rawQuery(queryString,null); // null for no selection arguments
	
		String userInfo[] = new String[3];
		// The row count decides between returning an array and returning null.
		int rows_num = cursor.getCount(); 

		//move cursor to first row
		if (rows_num != 0) { 
			// Only the first row by _id is read; any later rows are ignored. The result is ordered
			// as [email, password, session].
			cursor.moveToFirst(); 

			String emailStr = cursor.getString(0);
			String passStr = cursor.getString(1);
			String sessionStr = cursor.getString(2);
			
			userInfo[0] =emailStr;
			userInfo[1] =passStr;
			userInfo[2] =sessionStr;
			
			cursor.close();
			db.close();
		}
		else{
			// Callers must check for null: an empty table yields null, not an array of three
			// nulls.
			userInfo = null;
			cursor.close();
			db.close();
		}

		return userInfo;
	}
	
	public MyBleInfoObj[] getBleInfo() {
		
		SQLiteDatabase db = _dbhelper.getReadableDatabase();
	
		String queryString = "select "+ MyDbConstants._ID +", "+
				 					 MyDbConstants.BLE_TYPE +", "+
				 					 MyDbConstants.BLE_MAC +", "+
									 MyDbConstants.BLE_NAME +", "+
				 					 MyDbConstants.IR_CODE_TV +", "+
									 MyDbConstants.IR_CODE_AC + 
									 " from "+ MyDbConstants.BLE_TABLE_NAME +" ORDER BY _ID";
		
		Cursor cursor = db.rawQuery(queryString, null); // null for no selection arguments
		// The array is sized to the row count, so with no rows an empty array, not null, is
		// returned.
		int rows_num = cursor.getCount(); 
		
		MyBleInfoObj myBleInfoObj[] = new MyBleInfoObj[rows_num];
		int rowIndex = 0;
		// The cursor starts before the first row, so the loop visits rows in _id order; for
		// example, rows with _id 2 and 5 fill slots 0 and 1.
		while (cursor.moveToNext()) {

			int id = cursor.getInt(0);
			String bleType = cursor.getString(1);
	        String bleMac = cursor.getString(2);
	        String bleName = cursor.getString(3);
	        String irCodeTv = cursor.getString(4);
	        String irCodeAc = cursor.getString(5);
	        
	        myBleInfoObj[rowIndex] = new MyBleInfoObj(id, bleType, bleMac, bleName, irCodeTv, irCodeAc);
	        rowIndex++;
		}  
		
		cursor.close();
		db.close();

		return myBleInfoObj;
	}

	public void del(long id) { 
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();
		// The id is concatenated into the where clause; an id with no matching row deletes
		// nothing.
		mSQLiteDatabase.delete(MyDbConstants.TABLE_NAME, MyDbConstants._ID + "=" + id, null); 
		mSQLiteDatabase.close();
	}  

	public void bleInfoDel(long id) { 
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();
		mSQLiteDatabase.delete(MyDbConstants.BLE_TABLE_NAME, MyDbConstants._ID + "=" + id, null); 
		mSQLiteDatabase.close();
	}

	// update the user info (email, password and session)
	public void updateUserInfo(long id, String email, String password, String session) {

		ContentValues cv = new ContentValues();
		cv.put(MyDbConstants.EMAIL, email);
		cv.put(MyDbConstants.PASSWORD, password);
		cv.put(MyDbConstants.SESSION, session);
		
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		// Overwrites all three columns of the row whose _id equals id; nothing changes if no such
		// row exists.
		mSQLiteDatabase.update(MyDbConstants.TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}

	// update the user password
	public void updatePassword(long id, String password) {
	
		ContentValues cv = new ContentValues();
		// Only the password column is put into the values, so email and session keep their stored
		// values.
		cv.put(MyDbConstants.PASSWORD, password);
		
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		mSQLiteDatabase.update(MyDbConstants.TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}

	// update the user session
	public void updateSession(long id, String session) {
	
		ContentValues cv = new ContentValues();
		// Only the session column is written; email and password stay as stored.
		cv.put(MyDbConstants.SESSION, session);
		
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		mSQLiteDatabase.update(MyDbConstants.TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}

	// update the BLE device name
	public void updateBleName(long id, String bleName) {
	
		// Prints the new name and the id to standard output before updating.
		System.out.println("Change name to: "+bleName+ " id: "+ id);
		
		ContentValues cv = new ContentValues();
		cv.put(MyDbConstants.BLE_NAME, bleName);
		
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		mSQLiteDatabase.update(MyDbConstants.BLE_TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}

	// update table "cloudGatewayBleInfo"
	public void updateBleInfo(long id, String bleType, String bleMac, String bleName, String bleIrCodeTv, String bleIrCodeAc) {

		ContentValues cv = new ContentValues();
		// Replaces every device column except _id, including both IR codes.
		cv.put(MyDbConstants.BLE_TYPE, bleType);
		cv.put(MyDbConstants.BLE_MAC, bleMac);
		cv.put(MyDbConstants.BLE_NAME, bleName);
		cv.put(MyDbConstants.IR_CODE_TV, bleIrCodeTv);
		cv.put(MyDbConstants.IR_CODE_AC, bleIrCodeAc);

		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		mSQLiteDatabase.update(MyDbConstants.BLE_TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}

	// update the TV IR code
	public void updateBleCodeTv(long id, String bleIrCodeTv) {
	
		ContentValues cv = new ContentValues();
		// Only the TV code column changes; the AC code and the other columns stay as they are.
		cv.put(MyDbConstants.IR_CODE_TV, bleIrCodeTv);
		
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		mSQLiteDatabase.update(MyDbConstants.BLE_TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}

	// update the AC IR code
	public void updateBleCodeAc(long id, String bleIrCodeAc) {
	
		ContentValues cv = new ContentValues();
		// Only the AC code column changes; the TV code and the other columns stay as they are.
		cv.put(MyDbConstants.IR_CODE_AC, bleIrCodeAc);
		
		SQLiteDatabase mSQLiteDatabase = _dbhelper.getWritableDatabase();    
		mSQLiteDatabase.update(MyDbConstants.BLE_TABLE_NAME,
				cv,
				MyDbConstants._ID + "=" +    
				id,
				null              
				); 

		mSQLiteDatabase.close();
	}
	
}
