package com.cyvono.cloudgateway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scan callback for this list screen. Each refresh starts an LE scan, and the first advertiser
 * named AW-2003 that it sees becomes a CO/CH4 status row.
 */
public class BleDeviceCoCh4ListActivity extends Activity implements BluetoothAdapter.LeScanCallback {
	protected static final int MSG_SHOW_TEXT = 20;
	/**
	 * Static, so every instance of this screen shares one handler. removeCallbacks only drops this
	 * instance's runnable.
	 */
	private static Handler refreshPageHandler = new Handler(); //for auto refresh List
	private Runnable refreshPageRunnable = new Runnable() { //used with refreshPageHandler
        public void run() {
        	myRefreshPage();
        }
	};

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter btAdapter;
	private SimpleAdapter adapter;
	private ListView listView01;
	
	private MyBleInfoObj[] bleInfo;
	
	byte[] readBuffer;
    int readBufferPosition;
	/**
	 * Rows shown by the adapter. Row j always belongs to macList entry j, and item clicks and
	 * in-place updates depend on that pairing.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); //List item
	
	private String[] bleMac = new String[]{}; //BLE mac paramete when click list item
	public ArrayList<String> nameList = new ArrayList<String>();
	public ArrayList<String> macList = new ArrayList<String>();
	
	public ArrayList<String> coList = new ArrayList<String>();
	public ArrayList<String> ch4List = new ArrayList<String>();
	
	int holdMillSec = 1000;
	int waitMillSec = 3000; //waiting ProgessDialog time
	
	private final String TAG = "Dana";                 //Debug TAG
	
	private final String CYVONO_CO_CH4_NAME = "AW-2003";
	private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xff;

	ArrayList<MyBleBeaconData> myBleBeaconDataArrayList = new ArrayList<MyBleBeaconData>();	
	
	/**
	 * 16 / 8 = 2 bytes for the manufacturer ID. The type field below is also 2 bytes.
	 */
	private final int idLens = (Short.SIZE / Byte.SIZE); //除8代表一個byte的bit
	private final int bleTypeLens = (Short.SIZE / Byte.SIZE); //除8代表一個byte的bit
	
    MyDBHelper dbhelper = new MyDBHelper(this);
    MyDBOperation myDBOp = new MyDBOperation(dbhelper);
    
    @SuppressLint("HandlerLeak")
	Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SHOW_TEXT:
                	if (adapter != null)  
                		adapter.notifyDataSetChanged(); 
                    break;
				default:
					break;
            }
            super.handleMessage(msg);
        }
    };
	
    Handler handler = new Handler();
    
    private final int CO_NUM_WARNING = 70;
    private final int CO_NUM_WARNING_HIGH = 150;
    private final int CO_NUM_DANGER = 400;
    private final int CH4_NUM_WARNING = 1000;
    private final int CH4_NUM_DANGER = 3000;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// This must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //hide title bar 
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //screen orientation is portrait
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_device_co_ch4_list);

		// Check whether the support BlE state
		bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();
		if (btAdapter != null && !btAdapter.isEnabled()){		
			btAdapter.enable();
		}

		safety = getResources().getString(R.string.status_safety);
		warning = getResources().getString(R.string.status_warning);
		warning_high = getResources().getString(R.string.status_warning_high);
		danger = getResources().getString(R.string.status_danger);
		
		//Check whether the support BLE mod
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(BleDeviceCoCh4ListActivity.this);

			// Set Dialog Title
			builder1.setTitle(R.string.quit_program);

			// Set Dialog Messages
			builder1.setMessage(R.string.ble_not_supported);
			builder1.setCancelable(false);
			builder1.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

            // Create Dialog
		    builder1.create();
				    
			// Show Dialog
			builder1.show();		
		}

		bleInfo = myDBOp.getBleInfo();
		
		listView01=(ListView)findViewById(R.id.bleDeviceCoCh4ListDeviceListView); //get ListView view

		listView01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				stopRefreshPage();
				
				// Taken from macList at click time, so the list position indexes the same order
				// the rows were added in.
				bleMac = macList.toArray(new String[macList.size()]); // Arraylist轉換至String[]
				
				Intent intent = new Intent(BleDeviceCoCh4ListActivity.this, BleSensorDetectCoCh4.class);
				intent.putExtra("mac", bleMac[position]);
				startActivity(intent);	
			}
		});
		
		adapter = new SimpleAdapter(this, list,
				R.layout.ble_co_ch4_listview,
				new String[]{"name","mac","co_status","ch4_status"},
				new int[]{R.id.bleCoCh4ListviewBleNameTextView,R.id.bleCoCh4ListviewBleMacTextView,R.id.bleCoCh4ListviewCoStatusTextView,R.id.bleCoCh4ListviewCh4StatusTextView});
	    listView01.setAdapter(adapter);
		
    	myRefreshPage();
	}
		
	public void goBleMainPage() { //for return back to previous page
		Intent intent = new Intent(BleDeviceCoCh4ListActivity.this, BleDeviceMainActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void waittingFun(int waitMillSec)
	{
	    //Display ProgressDialog while searching for bluetooth devices
		String title = getResources().getString(R.string.searching);
		// Indeterminate and shown on the UI thread. A background thread dismisses it once the wait
		// has passed.
		myDialog = ProgressDialog.show(BleDeviceCoCh4ListActivity.this, title, Html.fromHtml("<big>"+title+"..."+"</big>"), true);
		
		final int finalWaitMillSec = waitMillSec;
		
		Thread waitTime = new Thread(){
	    	public void run(){
		        try{
					sleep(finalWaitMillSec);
		        }
		        catch (Exception e) 
		        {
					e.printStackTrace();
				}
		        finally
		        {
		        	try {
		        		// This runs on the worker thread, so dismissal is posted to mHandler
		        		// instead of touching the dialog here.
		        		myDismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}   	      
		        }
				
	    	}
		};
	    waitTime.start(); 
	}
	
	public void myRefreshPage(){
		// Clearing the pending run first keeps only one refresh queued, even when onCreate,
		// onResume and the timer overlap.
		stopRefreshPage();
		onStartScan();
		try{
			if (adapter !=null)  
	   		{
				adapter.notifyDataSetChanged();
	   		}
		}catch (Exception e) {

		}
		// Reschedules itself every 1.5 s, so scanning repeats until onPause removes the runnable.
		startRefreshPage(1500);
	}
	
	public void startRefreshPage(int refresTime) {
    	refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);
    }
    
	public void stopRefreshPage() {  	
    	refreshPageHandler.removeCallbacks(refreshPageRunnable);
    }
	
	public void cleanDevicePage(){
		Message msg = new Message();
		msg.what = MSG_SHOW_TEXT;
		myHandler.sendMessage(msg);
	}
	
	@Override
	public void onResume() { 	
	  	super.onResume();	
	  	waittingFun(waitMillSec);	
	  	// First refresh after 100 ms, then myRefreshPage keeps the 1.5 s cycle going.
	  	startRefreshPage(100); //for first enter to autorefresh page immed
	}
	
	@Override
	public void onPause() { //停止refresh page from start refersh page
		super.onPause();
		stopRefreshPage();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {		
		if (btAdapter != null) btAdapter.stopLeScan(this);
		super.onStop();
	}
		
	public void onStartScan(){
		Log.d(TAG, "Start Scan...");
		// Each call drops a stop still pending from an earlier pass, so it cannot cut this scan
		// short, and queues a 5 s stop of the LE scan.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() { //runing for 5 second will auto stop scan device(ble) 
	        @Override
	        public void run() {	        	
	        	if (btAdapter != null) btAdapter.stopLeScan(BleDeviceCoCh4ListActivity.this);
	        }
		}, 5000);// Stops scanning after 5 seconds.

		if(btAdapter != null){
			btAdapter.startLeScan(this); // 取得廣告封包資料(advertisement)
		}else{
			btAdapter = bluetoothManager.getAdapter();
		}			
	}
	
	@Override
	public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
		  
		// use Mac address to find name
		
		if (CYVONO_CO_CH4_NAME.equals(bluetoothDevice.getName())) { 	
			// Scanning stops at the first matching device, so each scan yields at most one
			// reading.
			btAdapter.stopLeScan(this); // stop scan immediately
			
			String findDevName = findDevName(bluetoothDevice.getAddress());

			// AD Record Type = GAP_TYPE_MANUFACTURER_SPECIFIC(0xff)
			// first byte of AD Record is length
			// second byte is AD Record Type = 0Xff

			// find manufacture id type byte array location	
			
			// Used find 0xff found is error find 
			// Must find length include 0xff
			boolean getData = false; //only the first 0xff record of the scan is parsed
			for (int i = 0; i < scanRecord.length; i++) {

				if ((scanRecord[i] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC) && (!getData)) {
					getData=true;
					
					if (i < 1) {
						continue;
					}
					
					// In an AD structure the length byte comes just before the type byte, and the
					// length counts the type byte too.
					byte len = scanRecord[i - 1];
					byte type = scanRecord[i];

					// remove Record length, AD type, ID, ID type = 1+1+2+2=6
					int dataLen = len - 1 - idLens - bleTypeLens;
					// At least 4 data bytes are needed for CO and CH4, and the last data byte
					// (i+4+dataLen) must lie inside scanRecord.
					if (dataLen < 4 || i + idLens + bleTypeLens + dataLen >= scanRecord.length) {
						continue;
					}

					byte id1 = scanRecord[i + idLens - 1];
					byte id2 = scanRecord[i + idLens];

					byte bleType1 = scanRecord[i + idLens + bleTypeLens - 1];
					byte bleType2 = scanRecord[i + idLens + bleTypeLens];

					byte[] tmpDataArr = new byte[dataLen];

					for (int j = 0; j < (tmpDataArr.length); j++) {
						tmpDataArr[j] = scanRecord[i + j + idLens + bleTypeLens + 1];
					}
					MyBleBeaconData myBleBeaconData = new MyBleBeaconData(len, id1, id2, type, bleType1, bleType2, tmpDataArr);
					
					byte[] tArr= myBleBeaconData.getData();
						
					// Big-endian. %x on a negative Byte prints it unsigned, so 0x01,0x2C gives
					// "012c", which is 300.
					String coStr =  String.format("%02x%02x",tArr[0],tArr[1]); //高位在左邊
					String ch4Str =  String.format("%02x%02x",tArr[2],tArr[3]); //高位在左邊					
					
					int coInt = Integer.parseInt(coStr, 16);
					int ch4Int = Integer.parseInt(ch4Str, 16); //字串轉hex
					
					myBleBeaconData.setReadableDataCoCh4("AW-2003", bluetoothDevice.getAddress(), coInt, ch4Int);	            					
					
					String coStatus = safety;
					String ch4Status = safety;
					
					HashMap<String, Object> item=new HashMap<String, Object>();
					
					// CO ranges: above 400 is danger, 150 to 400 is warning_high, 70 to 149 is
					// warning, and below 70 is safety. Example: 300 is warning_high.
					if(coInt > CO_NUM_DANGER)
						coStatus = danger;
					else if((coInt >= CO_NUM_WARNING_HIGH) && (coInt <= CO_NUM_DANGER))
						coStatus = warning_high;
					else if((coInt >= CO_NUM_WARNING) && (coInt <= CO_NUM_WARNING_HIGH))
						coStatus = warning;
					else
						coStatus = safety;
					
					// CH4 ranges: above 3000 is danger, 1001 to 3000 is warning, and 1000 or less
					// is safety.
					if(ch4Int > CH4_NUM_DANGER)
						ch4Status = danger;
					else if((ch4Int > CH4_NUM_WARNING) && (ch4Int <= CH4_NUM_DANGER))
						ch4Status = warning;
					else
						ch4Status = safety;	  
					
					item.put("name", "AW-2003");//加入項目
					// The "mac" column shows the stored device name, or AW-2003 when the database
					// has no entry for the address.
					item.put("mac", findDevName);
				    item.put("co_status", coStatus);
				    item.put("ch4_status", ch4Status);
					
					// A new address appends to both lists together. A known address replaces its
					// row in place, so the row count never grows for a repeat device. This runs on the UI
					// thread and tells the adapter at once.
					runOnUiThread(new Runnable() { public void run() {
					if(!macList.contains(myBleBeaconData.getReadableMac())){
						macList.add(myBleBeaconData.getReadableMac());//把MAC地址裝入到macList
						list.add(item); // 把title標題裝入到list裡
					}else{
						for(int j = 0; j < macList.size(); j++){
							if((macList.get(j)).equals(myBleBeaconData.getReadableMac())){
								list.set(j, item);
							}
						}
					}
					adapter.notifyDataSetChanged();
					}});
				}
			}

			Log.d(TAG, "(match)Device Name:" + bluetoothDevice.getName()); // 比對的廠商裝置，符合掃描的要求
			
		} else {
			Log.d(TAG, "Device Name:" + bluetoothDevice.getName()); // 非比對的廠商裝置，符合掃描的要求
		}
	}
           
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (myDialog != null) myDialog.dismiss();
		super.onDestroy();
	}
	
	String safety = "";
	String warning = "";
	String warning_high = "";
	String danger = "";
	
	public void searchFun() //for search button
	{
		waittingFun(waitMillSec);// use ProgressDialog to execute scan 三秒
		onStartScan();// 進入搜尋模式進行connect ble  		
	}  

	/**
	 * The database is read again on every call. Null slots are skipped and the first matching MAC
	 * wins.
	 */
	public String findDevName(String mac){
		String findName = CYVONO_CO_CH4_NAME;
		bleInfo = myDBOp.getBleInfo();

		if(bleInfo != null){
			for (int i = 0; i < bleInfo.length; i++) {				
				if(bleInfo[i]!=null){ //maybe only 1 data in array, other is null
					if(bleInfo[i].getBleMac().equals(mac)){
						findName = bleInfo[i].getBleName();
						break;
					}
				}
			}
		}
		return findName;
	}
    
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() { //for UI Controling
	    @Override
	    public void handleMessage(Message msg) {
	    	  switch(msg.what){
	    	  case MSG_DISMISS_DIALOG:
	 		      if ((myDialog != null) && myDialog.isShowing()) {
	 		          myDialog.dismiss();
	 		      } 
	    		  break;
    	  }
	    }
    };
    ProgressDialog myDialog = null;
	private final int MSG_DISMISS_DIALOG = 2;

    public void myDismissDialog(){
    	Message msg = new Message();
    	msg.what = MSG_DISMISS_DIALOG;
    	mHandler.sendMessage(msg); //dismiss dialog
    }
    
    @Override
    public void onBackPressed() {
    	// Back opens the main BLE page and finishes this screen instead of popping the stack.
    	goBleMainPage();
    }

}
