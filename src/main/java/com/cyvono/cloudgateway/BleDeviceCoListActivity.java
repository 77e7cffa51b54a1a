/*
 * Scans for BLE advertisers named "AW-2002", reads a two-byte CO reading from each one's
 * manufacturer-specific advertising field, and lists the devices with a status text chosen by
 * fixed thresholds. A repeating loop on refreshPageHandler runs myRefreshPage every 1.5 s; each
 * pass restarts a scan that handler stops after 5 s. onLeScan parses each match and updates list
 * and macList on the UI thread, keeping their indexes aligned so a tapped row maps to its MAC.
 * onResume starts the loop with a 3 s searching dialog, onPause cancels the loop, and onStop stops
 * scanning. Tapping a row opens BleSensorDetectCo with that row's MAC.
 */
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

public class BleDeviceCoListActivity extends Activity implements BluetoothAdapter.LeScanCallback {

	/** for Debug **/
	private final String TAG = "Tobin";

	/**
	 * The what value that makes myHandler redraw the list; cleanDevicePage sends it.
	 */
	protected static final int MSG_SHOW_TEXT = 20;
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter btAdapter = null;
	private SimpleAdapter adapter;
	private ListView listView01;

	/**
	 * Static, so one handler is created when the class loads; startRefreshPage and stopRefreshPage
	 * post and remove only refreshPageRunnable on it.
	 */
	private static Handler refreshPageHandler = new Handler();
	private Runnable refreshPageRunnable = new Runnable(){

		@Override
		public void run() {
			myRefreshPage();
		}

	};

	/**
	 * Rows behind the SimpleAdapter, one map per device with keys name, mac and co_status; row j
	 * is the same device as macList entry j, because onLeScan appends to and replaces in both
	 * lists together.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Snapshot of macList taken on each tap, so the tapped position can be turned into a MAC.
	 */
	private String[] bleMac = new String[0];

	public ArrayList<String> nameList = new ArrayList<String>();
	public ArrayList<String> macList = new ArrayList<String>();
	public ArrayList<String> coList = new ArrayList<String>();

	byte[] readBuffer;
	int readBufferPosition;
	int holdMillSec = 1000;
	int waitMillSec = 3000;

	/** for target device name(CO) **/
	private final String CYVONO_CO_NAME = "AW-2002";
	/**
	 * AD type byte that marks a manufacturer-specific field; onLeScan searches the raw advertising
	 * record for it.
	 */
	private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xFF;

	ArrayList<MyBleBeaconData> myBleBeaconDataArrayList = new ArrayList<MyBleBeaconData>();
	/**
	 * Byte counts of the two-byte id and the two-byte type that come before the reading in that
	 * field.
	 */
	private final int idLens = 2;
	private final int bleTypeLens = 2;

	MyDBHelper dbhelper = new MyDBHelper(this);
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);

	private MyBleInfoObj[] bleInfo;

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			    case MSG_SHOW_TEXT:
			    	if (adapter != null) adapter.notifyDataSetChanged();
			        break;
			  }

			super.handleMessage(msg);
		}
	};

	Handler handler = new Handler();

	/**
	 * Inclusive CO limits that onLeScan compares to choose a row's status text.
	 */
	private final int CO_NUM_WARNING = 70;
	private final int CO_NUM_WARNING_HIGH = 150;
	private final int CO_NUM_DANGER = 400;

	/**
	 * Localized status texts, loaded from string resources in onCreate and stored in each row's
	 * co_status.
	 */
	String safety = "";
	String warning = "";
	String warning_high = "";
	String danger = "";

	ProgressDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_device_co_list);

		/** init bluetooth **/
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();

		/** enable bluetooth **/
		if (btAdapter != null && !btAdapter.isEnabled()){
			btAdapter.enable();
		}

		/** init warning **/
		safety = getResources().getString(R.string.status_safety);
		warning = getResources().getString(R.string.status_warning);
		warning_high = getResources().getString(R.string.status_warning_high);
		danger = getResources().getString(R.string.status_danger);

		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.quit_program);
            builder.setMessage(R.string.ble_not_supported);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

    			@Override
    			public void onClick(DialogInterface dialog, int which) {
					finish();
				}
            });
            builder.create();
            builder.show();
        }

        bleInfo = myDBOp.getBleInfo();

        /** init list view **/
        listView01 = (ListView) findViewById(R.id.bleDeviceCoListDeviceListView);
        listView01.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Stops the refresh loop so no new scan pass starts while the detail screen is
            	// open; onResume restarts the loop on return.
            	stopRefreshPage();

            	// Position indexes macList directly because list and macList keep the same length
            	// and order.
            	bleMac = macList.toArray(new String[macList.size()]);

        		Intent intent = new Intent(BleDeviceCoListActivity.this, BleSensorDetectCo.class);
        		intent.putExtra("mac", bleMac[position]);
        		startActivity(intent);
            }
         });

        /** init adapter **/
		adapter = new SimpleAdapter(
				this,
				list,
				R.layout.ble_co_listview,
				new String[] { "name","mac","co_status" },
				new int[] { R.id.bleCoListviewBleNameTextView, R.id.bleCoListviewBleMacTextView, R.id.bleCoListviewCoStatusTextView });
		listView01.setAdapter(adapter);

		/** search device **/
		myRefreshPage();

	}

	public void goBleMainPage(){
    	Intent intent = new Intent(BleDeviceCoListActivity.this, BleDeviceMainActivity.class);
    	startActivity(intent);
    	finish();
    }

	/**
	 * Shows an indeterminate searching dialog, and a worker thread dismisses it after waitMillSec
	 * through myDismissDialog, so only mHandler's thread touches the dialog. The dialog is kept in
	 * myDialog so onDestroy can close it if the activity ends first.
	 */
	public void waittingFun(final int waitMillSec){
        String title = getResources().getString(R.string.searching);
        myDialog = ProgressDialog.show(
        		BleDeviceCoListActivity.this,
        		title,
        		Html.fromHtml("<big>"+title+"...</big>"), true);

        new Thread(){
        	public void run(){
        		try {
        			sleep(waitMillSec);
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally{
        			try{
        				myDismissDialog();
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        		}
        	}
        }.start();
    }

	/**
	 * One pass of the refresh loop: cancels any queued pass, starts a scan, redraws the list, then
	 * queues the next pass 1.5 s later. Each pass reposts the 5 s scan stop, so while the loop
	 * runs the stop only fires after the loop has been cancelled.
	 */
	public void myRefreshPage(){
		stopRefreshPage();

		onStartScan();

		try{
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		catch(Exception ex){

		}

		startRefreshPage(1500);

	}

	/**
	 * Queues the next myRefreshPage call after refresTime milliseconds.
	 */
	public void startRefreshPage(int refresTime){
		refreshPageHandler.postDelayed(refreshPageRunnable,refresTime);
	}

	public void stopRefreshPage(){
		refreshPageHandler.removeCallbacks(refreshPageRunnable);
	}

	/**
	 * Redraws through myHandler rather than calling the adapter directly, so a thread other than
	 * the handler's can send it.
	 */
	public void cleanDevicePage(){
		Message msg = new Message();
		msg.what = MSG_SHOW_TEXT;
		myHandler.sendMessage(msg);
	}

	@Override
	public void onResume(){
		// Each return to the screen shows the 3 s searching dialog and starts the loop after 100
		// ms; on first start, onCreate has already run one pass.
		super.onResume();

		/** wait **/
		waittingFun(waitMillSec);

		/** search device **/
		startRefreshPage(100);

	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels only the queued pass; a scan already running continues until its timed stop or
		// onStop.
		stopRefreshPage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Scanning is stopped here rather than in onPause, so a scan begun before pausing can still
	 * deliver results until the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		/** stop scan **/
		if (btAdapter != null) btAdapter.stopLeScan(this);

		super.onStop();
	}

	/**
	 * When btAdapter is null, the adapter is fetched again instead of scanning, so a later pass
	 * can scan if one is now available.
	 */
	public void onStartScan()
    {
        Log.d(TAG, "Start Scan...");

        // stop the scan 5 seconds after the latest start; a stop still pending from an earlier pass
        // is dropped first, so it cannot cut this scan short
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (btAdapter != null) btAdapter.stopLeScan(BleDeviceCoListActivity.this);
            }
        }, 5000);

        if(btAdapter != null) {
            btAdapter.startLeScan( this);
        } else {
            btAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    	if (CYVONO_CO_NAME.equals(device.getName())){
    		btAdapter.stopLeScan(this);

    		/** find name in DB by mac **/
    		String findDevName = findDevName(device.getAddress());

    		int getData = 0;
    		// Walks the raw record for the first 0xFF byte; getData makes sure only that byte is
    		// decoded, and the break after decoding ends the walk.
    		for (int i = 0; i < scanRecord.length; i++) {
    			/** get data (manufacturer specific field) **/
    			if (scanRecord[i] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC && getData == 0){
    				getData = 1;

    				// The field's length byte sits just before its AD type, so an 0xFF at index 0
    				// has no length and ends parsing.
    				int dataStartPoint = i-1;
    				if (dataStartPoint < 0) {
    					break;
    				}
    				byte len = scanRecord[dataStartPoint];
    				// The field length counts the type byte, two id bytes, two type bytes and the
    				// reading, so a length of 9 leaves 4 data bytes. Fewer than 2 data bytes, or a
    				// field running past the record, ends parsing; this keeps the reads below in
    				// range.
    				int dataLen = len - 1 - idLens - bleTypeLens;
    				if (dataLen < 2 || i + idLens + bleTypeLens + dataLen >= scanRecord.length) {
    					break;
    				}
    				byte type = scanRecord[i];
    				// Layout after the type byte at i: id at i+1 and i+2, device type at i+3 and
    				// i+4, data from i+5.
    				byte id1 = scanRecord[i+idLens-1];
    				byte id2 = scanRecord[i+idLens];
    				byte bleType1 = scanRecord[i + idLens + bleTypeLens - 1];
    				byte bleType2 = scanRecord[i + idLens + bleTypeLens];

    				byte[] tmpDataArr = new byte[dataLen];
    				for (int j = 0; j < tmpDataArr.length; j++) {
    					tmpDataArr[j] = scanRecord[i+j+idLens+bleTypeLens+1];
    				}

    				MyBleBeaconData myBleBeaconData = new MyBleBeaconData(
    						len, id1, id2, type, bleType1, bleType2, tmpDataArr);

    				byte[] tArr = myBleBeaconData.getData();
    				// The first two data bytes form a big-endian reading: bytes 0x01 and 0x2C give
    				// "012c", which parses as 300.
    				String dataStr0 = String.format("%02x", tArr[0]);
    				String dataStr1 = String.format("%02x", tArr[1]);
    				String coStr = dataStr0 + dataStr1;
    				int coInt = Integer.parseInt(coStr, 16);

    				myBleBeaconData.setReadableDataCo("AW-2002", device.getAddress(), coInt);

    				String status = "";
    				status = safety;

    				HashMap<String, Object> item = new HashMap<String, Object>();

    				// Checked in this order: 300 falls in 150–400, which gives warning_high; 150
    				// matches the warning_high test before the warning test; 70–149 gives warning;
    				// anything above 400 gives danger; the rest give safety.
    				if (coInt > CO_NUM_DANGER){
    					status = danger;
    				}else if (coInt >= CO_NUM_WARNING_HIGH && coInt <= CO_NUM_DANGER){
    					status = warning_high;
    				}else if (coInt >= CO_NUM_WARNING && coInt <= CO_NUM_WARNING_HIGH){
    					status = warning;
    				}else{
    					status = safety;
    				}

    				item.put("name", "AW-2002");
    				// The mac key holds the stored name from findDevName, or "AW-2002" when the
    				// device isn't in the database; the real address is kept only in macList.
    				item.put("mac", findDevName);
    				item.put("co_status", status);

    				/** check mac list, on the UI thread, and tell the adapter at once **/
    				runOnUiThread(new Runnable() { public void run() {
    				// Runs on the UI thread because list and macList back the adapter; a new MAC
    				// is appended to both, and a known MAC replaces its row in place, so rows keep
    				// their positions.
    				if (macList.contains(myBleBeaconData.getReadableMac()) == false){
    	    			macList.add(myBleBeaconData.getReadableMac());
                        list.add(item);
    				}else{
    					for (int j = 0; j < macList.size(); j++) {
							if (macList.get(j).equals(myBleBeaconData.getReadableMac())){
    		    				list.set(j, item);
    						}
						}
    				}
    				adapter.notifyDataSetChanged();
    				}});

	    			break;
    			}
    		}

    		Log.d(TAG, "(match)Device Name:" + device.getName());
    	}else{
    		Log.d(TAG, "Device Name:" + device.getName());
    	}
    }

    @Override
    protected void onDestroy()
    {
    	// Drops any pending scan stop so it can't run after destruction, and closes a searching
    	// dialog that is still showing.
    	handler.removeCallbacksAndMessages(null);
    	if (myDialog != null) myDialog.dismiss();
    	super.onDestroy();
    }

    /**
     * Shows the searching dialog and runs a single scan without starting the refresh loop.
     */
    public void searchFun(){
    	/** wait **/
		waittingFun(waitMillSec);

    	/** search device **/
		onStartScan();
    }

    /**
     * Reloads the stored devices on each call and returns the name of the first entry whose MAC
     * matches exactly; returns "AW-2002" when nothing matches or the lookup returns null.
     */
    public String findDevName (String mac) {
    	String findName = "AW-2002";

    	bleInfo = myDBOp.getBleInfo();
    	if (bleInfo != null) {
      		for (int i = 0; i < bleInfo.length; i++) {
    			MyBleInfoObj myBleInfoObj = bleInfo[i];
    			if (myBleInfoObj != null && myBleInfoObj.getBleMac().equals(mac)) {
    				findName = myBleInfoObj.getBleName();
    				break;
    			}
    		}
      	}

    	return findName;
    }

    /**
     * Called from the waittingFun worker thread; it only sends MSG_DISMISS_DIALOG, so the
     * dismissal itself happens on mHandler's thread.
     */
    public void myDismissDialog() {
    	Message msg = new Message();
		msg.what = MSG_DISMISS_DIALOG;
		mHandler.sendMessage(msg);
	}

	/**
	 * Dismisses myDialog only while it is still showing, since onDestroy may already have closed
	 * it.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case MSG_DISMISS_DIALOG:
				if (myDialog != null && myDialog.isShowing()){
    				myDialog.dismiss();
    			}
				break;
			}
		}
	};

    private final int MSG_DISMISS_DIALOG = 2;

    @Override
	public void onBackPressed() {
		goBleMainPage();
		return;
	}

}
