/*
 * Scans for BLE advertisers named "AW-2005" and lists each one under the name stored for its MAC
 * in the local database, so the user can pick one to control. A repeating refresh loop drives it:
 * myRefreshPage restarts a scan that handler stops after 2 s, asks myHandler to redraw, and
 * requeues itself every 2 s. onLeScan adds or replaces rows on the UI thread, keeping list and
 * macList index-aligned. Tapping a row records its MAC in an EquInfoShareObject, sets the offline
 * BLE flag, and opens IrTabHostActivity; onResume starts the loop, onPause cancels it, and onStop
 * stops scanning.
 */
package com.cyvono.cloudgateway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class BleDeviceIrListActivity extends Activity  implements BluetoothAdapter.LeScanCallback  {

	/** for Debug **/
	private final String TAG = "Tobin";

	protected static final int MSG_SHOW_TEXT = 20;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter btAdapter;
	private SimpleAdapter adapter;
	private static ListView listView01;
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static BluetoothSocket mBluetoothSocket = null;
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static OutputStream mOutputStream = null;

	private Button bleDeviceIrListSearchButton;
	private Button bleDeviceIrListBackButton;

	/**
	 * Static handler that holds the queued refresh pass; startRefreshPage and stopRefreshPage post
	 * and remove only refreshPageRunnable on it.
	 */
	private static Handler refreshPageHandler = new Handler();
	private Runnable refreshPageRunnable = new Runnable(){

		@Override
		public void run() {
			myRefreshPage();
		}

	};

	/**
	 * Adapter rows with keys name and mac; row j is the same device as macList entry j.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Snapshot of macList taken on each tap, so the tapped position can be turned into a MAC.
	 */
	private static String[] bleMac = new String[0];

	public ArrayList<String> nameList = new ArrayList<String>();
	public ArrayList<String> macList = new ArrayList<String>();
	public ArrayList<String> coList = new ArrayList<String>();
	public ArrayList<String> ch4List = new ArrayList<String>();

	byte[] readBuffer;
	int readBufferPosition;
	int holdMillSec = 1000;
	int waitMillSec = 3000;
	int waitMillSec2 = 300;

	/** for target device name(IR) **/
	private final String CYVONO_IR_NAME = "AW-2005";
	private final String CYVONO_IR_NAME_NOW = "AW-2005";

	private final int MSG_DISMISS_DIALOG = 2;
	ProgressDialog searchingDialog = null;

	MyDBHelper dbhelper = new MyDBHelper(this);
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);
	private MyBleInfoObj[] bleInfo;

	/**
	 * Created in onCreate, then given the chosen MAC and the offline BLE flag on each tap, before
	 * IrTabHostActivity starts.
	 */
	public EquInfoShareObject equInfoShareObj;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_device_ir_list);

		/** load ble info from db **/
        bleInfo = myDBOp.getBleInfo();

        // Prints each stored device name, or the index of a null entry, to standard output;
        // nothing else in onCreate uses this loop.
        if (bleInfo != null) {
        	for (int i = 0; i < bleInfo.length; i++) {
        		MyBleInfoObj myBleInfoObj = bleInfo[i];
        		if (myBleInfoObj != null) {
        			String name = myBleInfoObj.getBleName();
        			System.out.println("e04 name: "+name);
        		} else {
        			System.out.println("e04 null: "+i);
        		}
        	}
        }

        /** init EquInfoShareObject **/
        equInfoShareObj = new EquInfoShareObject();

        /** init list view **/
        listView01 = (ListView) findViewById(R.id.bleDeviceIrListDeviceListView);
        listView01.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Position maps straight to macList because onLeScan appends and replaces rows and
            	// MACs together.
            	bleMac = macList.toArray(new String[macList.size()]);

            	/** remote control **/
            	equInfoShareObj.setSelectMac(bleMac[position]);

            	equInfoShareObj.setOfflineBle(true);

        		Intent intent = new Intent(BleDeviceIrListActivity.this, IrTabHostActivity.class);
        		startActivity(intent);
            }
         });

    	bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();

        adapter = new SimpleAdapter(
				this,
				list,
				R.layout.ble_ir_listview,
				new String[] { "name","mac" },
				new int[] { R.id.bleIrListviewBleNameTextView, R.id.bleIrListviewBleMacTextView });

		listView01.setAdapter(adapter);

		/** enable bluetooth **/
		if (!btAdapter.isEnabled()){
			btAdapter.enable();
		}

		/** search device **/
		myRefreshPage();

	}

	/**
	 * Shows the searching dialog and keeps it in searchingDialog for onDestroy; a worker thread
	 * dismisses the captured dialog after waitMillSec, and any exception from that call is printed
	 * and ignored.
	 */
	public void waittingFun(final int waitMillSec){
        String title = getResources().getString(R.string.searching);
        final ProgressDialog myDialog = searchingDialog = ProgressDialog.show(this, title, Html.fromHtml("<big>"+title+"...</big>"), true);

        new Thread(){
        	public void run(){
        		try {
        			sleep(waitMillSec);
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally{
        			try{
        				myDialog.dismiss();
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        		}
        	}
        }.start();
    }

	/**
	 * Same pattern with the loading title and the fixed 300 ms delay in waitMillSec2.
	 */
	public void waittingFun2(){
        String title = getResources().getString(R.string.loading);
        final ProgressDialog myDialog = ProgressDialog.show(this, title, Html.fromHtml("<big>"+title+"...</big>"), true);

        new Thread(){
        	public void run(){
        		try {
        			sleep(waitMillSec2);
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally{
        			try{
        				myDialog.dismiss();
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        		}
        	}
        }.start();
    }

	/**
	 * One refresh pass: cancels the queued pass, rescans, has myHandler redraw the list through
	 * MSG_SHOW_TEXT, and queues the next pass 2 s later.
	 */
	public void myRefreshPage(){
		stopRefreshPage();

		onStartScan();

		/** notify to adapter **/
		try {
			Message msg = new Message();
			msg.what = MSG_SHOW_TEXT;
			myHandler.sendMessage(msg);
		}
		catch(Exception ex){

		}

		startRefreshPage(2000);
    }

	/**
	 * Any stop still pending is dropped before a new one is posted, so an earlier pass can't end
	 * this scan early; when btAdapter is null, it is fetched again and scanning waits for the next
	 * pass.
	 */
	public void onStartScan()
    {
        Log.d(TAG, "Start Scan...");

        // stop the scan 2 seconds after the latest start; a stop still pending from an earlier pass
        // is dropped first, so it cannot cut this scan short
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                btAdapter.stopLeScan(BleDeviceIrListActivity.this);
            }
        }, 2000);

        if(btAdapter != null) {
            btAdapter.startLeScan( this);
        } else {
            btAdapter = bluetoothManager.getAdapter();
        }
    }

    Handler handler = new Handler();

    @Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    	// Only the exact name "AW-2005" is handled; scanning stops at the first match and restarts
    	// on the next pass, so several devices are collected over several passes.
    	if (CYVONO_IR_NAME_NOW.equals(device.getName())){

    		System.out.println("e04");

    		btAdapter.stopLeScan(this);

    		/** find name in DB by mac **/
    		String findDevName = findDevName(device.getAddress());

    		// The mac key shows the stored name from findDevName, or "AW-2005"; the real address
    		// goes into macList.
    		HashMap<String, Object> item = new HashMap<String, Object>();
    		item.put("name", CYVONO_IR_NAME_NOW);
			item.put("mac", findDevName);

			/** check mac list, on the UI thread, and tell the adapter at once **/
			runOnUiThread(new Runnable() { public void run() {
			// Runs on the UI thread because list and macList back the adapter; an unseen address
			// is appended to both, and a known one replaces its row at the same index.
			if (macList.contains(device.getAddress()) == false){
    			macList.add(device.getAddress());
                list.add(item);
			}else{
				for (int j = 0; j < macList.size(); j++) {
					if (macList.get(j).equals(device.getAddress())){
	    				list.set(j, item);
					}
				}
			}
			adapter.notifyDataSetChanged();
			}});

    		Log.d(TAG, "(match)Device Name:" + device.getName());
    	}else{
    		Log.d(TAG, "Device Name:" + device.getName());
    	}
    }

    /**
     * Reloads the stored devices and returns the first name whose MAC matches exactly, falling
     * back to "AW-2005".
     */
    public String findDevName (String mac) {
    	String findName = "AW-2005";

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

    public void startRefreshPage(int refresTime){
		refreshPageHandler.postDelayed(refreshPageRunnable,refresTime);
	}

	public void stopRefreshPage(){
		refreshPageHandler.removeCallbacks(refreshPageRunnable);
	}

	/**
	 * Calls the adapter directly, so it has to run on the UI thread, unlike the message-based
	 * redraw in myRefreshPage.
	 */
	public void cleanDevicePage(){
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each return shows the 3 s searching dialog and starts the loop after 100 ms; on first start,
	 * onCreate has already run one pass.
	 */
	@Override
	public void onResume(){
		super.onResume();

		/** wait **/
		waittingFun(waitMillSec);

		/** search device **/
		startRefreshPage(100);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		/** stop scan **/
		btAdapter.stopLeScan(this);

		super.onStop();
	}

	/**
	 * Cancels only the queued pass; an active scan ends at its 2 s stop or in onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		stopRefreshPage();
	}

	/**
	 * Drops any pending scan stop and closes the searching dialog if one was shown.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (searchingDialog != null) searchingDialog.dismiss();
		super.onDestroy();
	}

    /**
     * Back always opens BleDeviceMainActivity and finishes this screen.
     */
    @Override
	public void onBackPressed() {
		/** go to ble main page **/
		goBleMainPage();
		return;
	}

    public void goBleMainPage(){
    	Intent intent = new Intent(BleDeviceIrListActivity.this, BleDeviceMainActivity.class);
    	startActivity(intent);
    	finish();
    }

    /**
     * Unlike findDevName, this checks every entry, so the last matching MAC wins. If the walk
     * throws, the exception is printed and the name found so far is returned, or "AW-2005". A null
     * macAddr or a null table also returns "AW-2005".
     */
    public String getBleNameByMacAddr(String macAddr){
    	String bleName = "AW-2005";

    	bleInfo = myDBOp.getBleInfo();

    	if (macAddr != null && bleInfo != null) {
            try {
	    		for (int i = 0; i < bleInfo.length; i++) {
	    			MyBleInfoObj myBleInfoObj = bleInfo[i];
	    			if (myBleInfoObj.getBleMac().equals(macAddr)){
	    				bleName = myBleInfoObj.getBleName();
	    			}
	    		}
            }
            catch (Exception ex) {
                System.out.println("ex in (getBleNameByMacAddr): "+ex);
            }
    	}

    	return bleName;

    }

}
