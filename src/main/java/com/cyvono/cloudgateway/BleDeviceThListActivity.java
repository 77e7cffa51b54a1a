/*
 * Lists nearby AW-2001 temperature and humidity beacons by repeatedly scanning Bluetooth LE
 * advertisements and decoding their manufacturer-specific data. myRefreshPage drives a cycle on
 * refreshPageHandler: cancel any pending pass, start a scan with a two-second stop timer, post a
 * redraw, then schedule itself again 1.5 s later. onResume starts the cycle and onPause cancels
 * it. onLeScan turns each matching advertisement into a row and, on the UI thread, adds or
 * replaces it in list, with macList kept index-parallel so that tapping a row opens the detail
 * screen for that MAC.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BleDeviceThListActivity extends Activity  implements BluetoothAdapter.LeScanCallback  {

	protected static final int MSG_SHOW_TEXT = 20;
	/**
	 * Kelvin offset; the advertised temperature is in hundredths of a kelvin and is shown in °C.
	 */
	final static double baseTemp = 273.15;

	private static ListView listView01; 
	/**
	 * Static, so all instances share it; removeCallbacks matches by runnable object, so each
	 * instance only cancels its own refreshPageRunnable.
	 */
	private static Handler refreshPageHandler = new Handler(); 
	
	private BluetoothManager  bluetoothManager;
	private BluetoothAdapter btAdapter;

	private BluetoothGatt gatt;
	private List<BluetoothGattService> serviceList;
	private List<BluetoothGattCharacteristic> characterList;
	private MyBleInfoObj myBleInfoObj;

	byte[] readBuffer;
	int readBufferPosition;
		
	private Runnable refreshPageRunnable = new Runnable() {
		@Override
		public void run() {
			myRefreshPage();
		}
	};

	/**
	 * Snapshot of macList taken on each tap; a row position indexes straight into it.
	 */
	private static String  bleMac[] = new String[0];
	
	/**
	 * Rows shown by adapter. Index j here matches macList index j, because onLeScan appends to
	 * both together and replaces existing rows in place.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	public ArrayList<String> nameList = new ArrayList<String>();
	public ArrayList<String> macList = new ArrayList<String>();
	public ArrayList<String> tempList = new ArrayList<String>();
	public ArrayList<String> humiList = new ArrayList<String>();	
	
	private SimpleAdapter adapter;
	
	int holdMillSec = 1000;
	/**
	 * How long the waittingFun search dialog stays up before it is dismissed.
	 */
	int waitMillSec = 12000;
	
	private String strBLERESP = "";	
	
	private final String TAG = "BleDebug";
	private final String CYVONO_TH_NAME = "AW-2001";//BLE device name
	/**
	 * AD type value that marks manufacturer-specific data in an advertisement.
	 */
	private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xFF;
	
	ArrayList<MyBleBeaconData> myBleBeaconDataArrayList = new ArrayList<MyBleBeaconData>();
	
	/**
	 * Offsets inside the manufacturer block: two id bytes follow the type byte, then two BLE type
	 * bytes, then the payload.
	 */
	private final int idLens = 2;
	private final int bleTypeLens = 2;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		bluetoothManager =  (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();
        
        // Bluetooth is switched on without asking the user when it is off; a null adapter skips
        // this.
        if(btAdapter != null && !btAdapter.isEnabled()){
        	btAdapter.enable();	        		        
        }
        
        super.onCreate(savedInstanceState);  
  
        setContentView(R.layout.activity_ble_device_th_list);  
  
        /*before moving in into, check currently supported ble*/
		PackageManager packageManager = this.getPackageManager();
        // Here the confirm button finishes the screen, but the setup below still runs while the
        // dialog is showing.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder  builder1 = new AlertDialog.Builder(BleDeviceThListActivity.this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.ble_not_supported);
			builder1.setCancelable(false);
			
	        builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
		        	finish();
				}
			});
	        builder1.create();
	        builder1.show();
		}
        
        //get BLE information from DB        
        bleInfo = myDBOp.getBleInfo();      
        
        //setup ListView  
        listView01 = (ListView)findViewById(R.id.bleDeviceThListDeviceListView);  
        listView01.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
          
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) {  
            	// Copied at tap time so the index matches the rows currently on screen; the chosen
            	// MAC goes to the detail screen as the "mac" extra.
            	bleMac = macList.toArray(new String[macList.size()]);
    			Intent intent = new Intent(BleDeviceThListActivity.this, BleSensorDetectTemperatureActivity.class);
    			intent.putExtra("mac", bleMac[position]);
    			startActivity(intent);				
            }  
        });  
          
        //set ListView's adapter  
        adapter = new SimpleAdapter(
                this,   
                list,   
                R.layout.ble_th_listview,   
                new String[]{"name","mac","temp","humi"},    
                new int[]{R.id.bleThListviewBleNameTextView,R.id.bleThListviewBleMacTextView,R.id.bleThListviewTempValueTextView, R.id.bleThListviewHumiValueTextView}  
        );  
        listView01.setAdapter(adapter);         
        
    	// The first pass runs at once. Its 1.5 s repost and onResume's 100 ms post then both wait
    	// in the queue, but whichever fires first removes the other through stopRefreshPage, which
    	// leaves a single chain.
    	myRefreshPage();
  
       
    }  


	public void goBleMainPage() {
		Intent intent = new Intent(this, BleDeviceMainActivity.class);
		startActivity(intent);
		finish();
		
	}
	
	public void waittingFun(){
		//waiting function
		String title = getResources().getString(R.string.searching);
		// Indeterminate and without a cancel listener; it closes only through the timer thread
		// below.
		myDialog = ProgressDialog.show(BleDeviceThListActivity.this, 
				title,
				Html.fromHtml("<big>" + title + "...</big>"),
				true);

		// Sleeps for waitMillSec off the main thread, then asks mHandler to close the dialog, even
		// when the sleep was interrupted.
		new Thread() {
			public void run() {
				try {
					sleep(waitMillSec);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {				
					try {
						myDismissDialog();				

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}


	 public void myRefreshPage() {  
		 // Cancelling first keeps at most one pending pass, even when both onResume and the timer
		 // post one.
		 stopRefreshPage();
		 
		 onStartScan();

		 try{
			Message msg = new Message();
			msg.what = MSG_SHOW_TEXT;	   			
			// onLeScan notifies the adapter for each row it adds or replaces; this also redraws the
			// list once per cycle.
			myHandler.sendMessage(msg);	    		   		
		 }catch(Exception e){
			 
		 }
		
		 // Each pass removes the previous pass's pending two-second stop and posts a new one.
		 // While the cycle runs, the scan therefore ends only at a matching advertisement or in
		 // onStop; the last stop fires two seconds after onPause.
		 startRefreshPage(1500);
		 
	 }  
	 
	 public void startRefreshPage(int refresTime) {
		 refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);  //refresh delay
	 } 
	 
	 public void stopRefreshPage() {  
		 refreshPageHandler.removeCallbacks(refreshPageRunnable);        	 
	 }      
	
	@Override  
	public void onResume() {  
		super.onResume();   

		// Restarts the cycle that onPause removed, for example after returning from the detail
		// screen.
		startRefreshPage(100); 

	}  
		  
	// When system goes into background  
	@Override  
	public void onPause() {  
		super.onPause();  
		
		stopRefreshPage();
		
	}  
	
	@Override
    protected void onStart() {
        super.onStart();
	}
	
	@Override
    protected void onStop() {
        // stopLeScan is keyed on this callback object, the same one passed to startLeScan.
        if (btAdapter != null) {
        	btAdapter.stopLeScan(this);
        }    	
        
        super.onStop();
	}    
    
    public void onStartScan(){

    	//stop scanning after 2 seconds
        Log.d(TAG, "Start Scan...");
		// Two seconds after the latest start the LE scan ends. A stop still pending from an earlier
		// pass is dropped first, so it cannot cut this scan short.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (btAdapter != null) btAdapter.stopLeScan(BleDeviceThListActivity.this);
				
			}
		}, 2000);        
        
       // With no adapter, this pass starts no scan; the adapter is fetched again so a later pass
       // can scan.
       if(btAdapter != null)
		btAdapter.startLeScan(this);	
       else
		btAdapter = bluetoothManager.getAdapter();
    }
    
    /**
     * Only advertisements whose device name is exactly AW-2001 are decoded; all others are just
     * logged. Scanning stops at a match and starts again on the next refresh pass.
     */
    @Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    	//1.check whether the device name matches
    	if(CYVONO_TH_NAME.equals(device.getName())){
    		try{
    			
        		if(btAdapter != null)
            		btAdapter.stopLeScan(this);    			
    			
    	    	//intput: mac
    	    	//output: device name
    			String findDevName = findDevName( device.getAddress() );
    			
    			boolean getData = false;
    			int dataStartIndex = 0;
    			byte[] tmpDataArr;
    			
    	    	//2.parse the manufacturer specific block of the advertisement
    			for(int i = 0; i < scanRecord.length; i++){
    				// The first byte anywhere in the record that equals 0xFF is taken as the AD
    				// type, and getData stops later 0xFF bytes from starting a second parse. From
    				// that index: length at -1, type at 0, id at +1..+2, BLE type at +3..+4,
    				// payload from +5.
    				if((scanRecord[i] == (byte)GAP_ADTYPE_MANUFACTURER_SPECIFIC) && (getData == false)){
    					getData = true;
    					dataStartIndex = i;
		    			
		    			if(getData == true){
		    				MyBleBeaconData myBleBeaconData;
		    				
		    				byte  len = scanRecord[dataStartIndex-1];
		    				byte type =  scanRecord[dataStartIndex];
		    				byte id1 =  scanRecord[dataStartIndex + idLens -1];
		    				byte id2 =  scanRecord[dataStartIndex + idLens];		    				
		    				byte bleType1 =  scanRecord[dataStartIndex + idLens + bleTypeLens -1];
		    				byte bleType2 =  scanRecord[dataStartIndex + idLens + bleTypeLens];
		    				
		    				//payload length without type, id and ble type bytes
		    				int dataLens = (len -1)- idLens - bleTypeLens;
		    				// len counts the type byte and everything after it, so the payload is
		    				// len-5 bytes. For example, len 9 gives 4 payload bytes: two for
		    				// temperature and two for humidity.
		    				tmpDataArr = new byte[dataLens];
		    				
		    				for(int j=0;j < tmpDataArr.length;j++){
		    					tmpDataArr[j] = scanRecord[dataStartIndex  + idLens + bleTypeLens + 1+j] ;
		    				}		    				
		    				
		    				myBleBeaconData = new MyBleBeaconData(len, id1, id2, type, bleType1, bleType2, tmpDataArr);
		    				
		    				byte[] tArr = myBleBeaconData.getData();
		    				// Each byte pair is read big-endian as an unsigned 16-bit value, since
		    				// %02x prints a byte as two unsigned hex digits; bytes 0x72 0x08 give
		    				// "7208", which is 29192.
		    				String tStr = String.format("%02x%02x",tArr[0], tArr[1]);	
		    				String hStr = String.format("%02x%02x",tArr[2], tArr[3]);	
		    				int tInt = Integer.parseInt(tStr,16);
		    				int hInt = Integer.parseInt(hStr,16);
		    				// Continuing that example, the temperature is 29192/100 - 273.15 =
		    				// 18.77, shown as 18.8. Humidity bytes 0x13 0x88 give 5000, shown as
		    				// 50.
		    				myBleBeaconData.setReadableDataTh(CYVONO_TH_NAME, device.getAddress(), convertTemp(tInt), convertHumi(hInt));
		    				
		    				
		    				//BLE data map to hashmap and fill in ListView
		    				HashMap<String, Object> item = new HashMap<String, Object>();
		    				item.put("name", CYVONO_TH_NAME);	//device name   
		    				// The mac column shows the name stored in the BLE table, or AW-2001
		    				// when the MAC is not stored.
		    				item.put("mac", findDevName);
		    				item.put("temp", myBleBeaconData.getReadableTempDouble() + " "+ "\u00b0C");
		    				item.put("humi", myBleBeaconData.getReadableHumiDouble() + " " + "%");
		    				
		    				//3.fill ListView with new data, on the UI thread, and tell the adapter at once
		    				runOnUiThread(new Runnable() { public void run() {
		    				// A new MAC appends a row. A known MAC replaces the row at the same
		    				// index, so a device never appears twice.
		    				if(!macList.contains(myBleBeaconData.getReadableMac())){
								macList.add(myBleBeaconData.getReadableMac());
			    				//mapping data
			    				list.add(item); 
		    				}
		    				else{
		    					//known device: use MAC to replace values
		    					for(int j=0;j<macList.size();j++){
		    						//change item in hashmap of a arraylist
		    						if(macList.get(j).equals(myBleBeaconData.getReadableMac())){
		    							list.set(j, item); 
		    						}
		    					}
		    					
		    				}
		    				// Called on the UI thread right after the change, because the
		    				// adapter's data must change on the thread that draws the list.
		    				adapter.notifyDataSetChanged();
		    				}});
		    				
		    			}
    					
    				}
    			}
    			
    		}catch (Exception ex) {
    			// Any parse error, such as a record shorter than the offsets above, only prints a
    			// message and drops this advertisement.
    			System.out.println("Some ex: " + ex.toString());
    			   
    			}    	    	
    		
    		Log.d(TAG, "(match)Device Name:"+device.getName());   		
    	}
    	else{
    		Log.d(TAG, "Device Name:"+device.getName());
    	}
    	
	}
	
    @Override
    protected void onDestroy(){
    	// Drops a pending scan-stop runnable; the refresh chain on the static handler is removed
    	// in onPause.
    	handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
 
    /**
     * "#.#" rounds half-even to one decimal place and drops a trailing zero, so 20.0 prints as
     * "20".
     */
    public static String convertTemp(int temp){
		
    	DecimalFormat df = new DecimalFormat("#.#");
    	double d = ((double)temp/100-baseTemp);
    	return df.format(d);
	}
    
    public static String convertHumi(int humi){
		
    	DecimalFormat df = new DecimalFormat("#.#");
    	double d = ((double)humi/100);
    	return df.format(d);
	}	
    
	/**
	 * The cast truncates toward zero: 18.77 gives 18, and -0.5 gives 0.
	 */
	public static int convertTempInt(int temp){
		
    	DecimalFormat df = new DecimalFormat("#.##");
    	double d = ((double)temp/100-baseTemp);
    	return (int) d;
	}	    

	//refreshes the list view
    Handler myHandler = new Handler() {  
        // Bound to the main looper, since the activity is constructed on the main thread; it only
        // handles MSG_SHOW_TEXT.
        public void handleMessage(android.os.Message msg) {   
            switch (msg.what) {   
                case MSG_SHOW_TEXT:   
                	if(adapter != null){
                		adapter.notifyDataSetChanged();//updates listview
                	}
                    break;   
            }   
            super.handleMessage(msg);   
        }  
    }; 
    
    /**
     * Shows the 12-second search dialog and starts one scan pass outside the refresh cycle.
     */
    public void searchFun() {
		//search for remote
		waittingFun();
		
		onStartScan();
	}	    
    
    
    //===============================================
    //	handler
    //===============================================    
    Handler handler = new Handler();
    
    //===============================================
    //	Database
    //===============================================    
    MyDBHelper dbhelper = new MyDBHelper(this);
    /**
     * Fields initialize in order during construction, so dbhelper, built from this activity,
     * already exists when myDBOp is created here.
     */
    MyDBOperation myDBOp = new MyDBOperation(dbhelper); 
    
    private MyBleInfoObj[] bleInfo;

    /**
     * Reads the whole BLE table on every call, which means once per matching advertisement.
     * Returns the name of the first entry whose MAC equals mac exactly, with case counting; null
     * entries are skipped.
     */
    public String findDevName(String mac){
    	String findName = CYVONO_TH_NAME;

        //get BLE 
        bleInfo = myDBOp.getBleInfo();   
        
        if(bleInfo != null){
        	for(int i=0;i<bleInfo.length;i++){
        		MyBleInfoObj myBleInfoObj = bleInfo[i];
        		
        		if(myBleInfoObj != null){
        			//compare mac
        			if(myBleInfoObj.getBleMac().equals(mac)){
        				findName = myBleInfoObj.getBleName();
        				break;
        			}
    			}
        	}    		
        }
        
        return findName;
    }    

	//===============================================
	//Thread
	//===============================================
	ProgressDialog myDialog = null;
	
	private final int DISMISS_DIALOG = 1;
    Handler mHandler = new Handler() {  
        public void handleMessage(android.os.Message msg) {   
            switch (msg.what) {   
                case DISMISS_DIALOG:   
                	// The dialog is dismissed only if it is still showing, so a late message does
                	// nothing after it has already closed.
                	if ((myDialog != null) && (myDialog.isShowing())) {
                		myDialog.dismiss();
        			}                	
                	
                    break;   
            }   
        }  
    }; 	

	/**
	 * Lets the waittingFun timer thread close the dialog through mHandler on the main thread.
	 */
	public void myDismissDialog(){
    	Message msg = new Message();   
        msg.what = DISMISS_DIALOG;   
        mHandler.sendMessage(msg);		
	}
	
	@Override
	public void onBackPressed() {
		// Back reopens BleDeviceMainActivity and finishes this screen, because that screen
		// finished itself when it opened this one.
		goBleMainPage();
		return;	
	}	    
    
}
