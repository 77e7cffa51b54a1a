/*
 * Shows the signed-in user's outlet devices in a list and keeps it current by calling myOnStart
 * every two seconds through a main-thread Handler. Each refresh asks the server for the device
 * count and device records, then fills a set of static arrays indexed by list position, which the
 * click listeners read later. The search button scans the local network with SearchTool and opens
 * a dialog of found devices, with options to signal a device, open its network settings or
 * register it. Each refresh first removes the pending refresh runnable and reposts it at the end,
 * so only one is queued; onPause removes it and onResume re-posts it or logs out after an
 * operation timeout.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudOutletWifiDeviceListActivity extends Activity {

	private static JSONArray devArray;
	private static JSONObject jsonObject;
	private static EquInfoShareObject equInfoShareObj;
	/**
	 * Holds the serials of the last loaded list; starts with room for 20 and is replaced by a
	 * larger array in myOnStart when the server returns more than 20 devices.
	 */
	private static String[] tmpSerialArr = new String[20];
	private static ListView listView01;
	/**
	 * One shared client for every server request this screen makes; each call appends an endpoint
	 * file name to serverWebPostUrl.
	 */
	private static MyHttpPost mhp = new MyHttpPost();
	private static String usrName = new String(), 
							passwd = new String(),
							ssid = new String();

	private static CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	private static String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	/* 更新設備列表的時間 */
	private static int refreshPageTimeFirst = 100, refreshPageTime = 2000;
	/**
	 * Carries the single refreshPageRunnable; startRefreshPage posts it and stopRefreshPage
	 * removes it.
	 */
	private static Handler refreshPageHandler = new Handler();
	/**
	 * Stores pause and resume times in whole seconds; onResume uses them to decide whether the
	 * session has timed out.
	 */
	private static OperationTimeout operationTimeout = new OperationTimeout(); 
	
	/**
	 * These parallel arrays are rebuilt on each refresh with one slot per device record, so index
	 * i in each array matches row i of the list.
	 */
	private static String[] devSerial = new String[0], devName = new String[0];
	private static String[] connectionStatus = new String[0], tmpConnectionStatus = new String[0];
	private static int[] portStatusPics = new int[0];
	private static String[] alertStateArr = new String[0], tmpAlertStateArr = new String[0],
							portStateArr = new String[0], localModeArr = new String[0],
							voltageArr = new String[0],	currentLimitArr = new String[0],
							timezoneArr = new String[0], electricBillArr = new String[0];
	/**
	 * Scratch values for the JSON record being read in the myOnStart loop; they are copied into
	 * the arrays above.
	 */
	private static String tmpEquName = new String(), tmpSerialNum = new String(),
								 tmpOnlineState = new String(), tmpPortState = new String(),
								 tmpLocalMode = new String(), tmpVoltage = new String(),
								 tmpCurrentLimit = new String(), timezone = new String(),
								 alertState = new String(), electricBill = new String();	

	
	ProgressDialog MyDialog;

	private AdView adView;
	private SimpleAdapter adapter;
	private boolean withAd = true;
	/* device online time */
	private long deviceOnlineTime = 0;
	/* if current time - deviceOnlineTime >= sendOnlineTime, then send device online to server */
	private long sendOnlineTime = 1000*60;
	
	ConnectivityManager connManager;
	NetworkInfo mMobile, mWifi;
        
    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		// A window feature has to be requested before setContentView, so this call comes before
		// the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_outlet_wifi_device_list);
		
		listView01 = (ListView)findViewById(R.id.cloudOutletWifiEquListListView);	
		
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		passwd = equInfoShareObj.getPassword();
		ssid = equInfoShareObj.getSsid();
		
		// Posted before the network check, so a first refresh is queued even when the no-network
		// dialog is shown.
		startRefreshPage(refreshPageTimeFirst);
		
		if(!InternetConnection.checkInternetConnection(this)) {		
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.check_network);
			builder1.setCancelable(false);
			builder1.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {										
						finish();
					}
				}
			);		
			builder1.create();
			builder1.show();
		} else {
			
			// With an elapsed time of 0 as the limit, the check in sendDeviceOnline always passes,
			// so an online notice is sent on every create.
			deviceOnlineTime = System.currentTimeMillis();
			sendDeviceOnline(0);
			
			if(withAd) {
				/* 创建 */
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.BANNER);

				// 添加 ！
				LinearLayout layout = (LinearLayout) findViewById(R.id.cloud_outlet_wifi_device_list_admob_layout);
				layout.addView(adView);
			
				// 初始化 AdView
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			
			// Pause and resume get the same time here, so no time appears to have passed when
			// onResume first checks for a timeout.
			operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	    	operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
			
			Button backToIndex = (Button)findViewById(R.id.outletWifiListToIndexButton);
	    	backToIndex.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					goMainPage();
				}
			});
	        
	        Button searchButton = (Button)findViewById(R.id.outletWifiSearchButton);
	        searchButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {					
					String equListTitle = getResources().getString(R.string.equ_list),
						   inSearch = getResources().getString(R.string.searching) + "...";
					// The scan starts 1500 ms later on this Handler's thread; the progress dialog
					// stays up until searchFun ends and calls myDismissDialog.
					searchHandler.postDelayed(searchHandleFun, 1500);
					myDialog = ProgressDialog.show(CloudOutletWifiDeviceListActivity.this, 
							  equListTitle, Html.fromHtml("<big>"+inSearch+"</big>"), true);
					new Thread(){	   
						public void run() {
							try {
								sleep(2000);
				            } catch(Exception e){
				            	e.printStackTrace();
				            }
				        }                                 
					}.start();
				}
			});  
	        
	        // Loads the list at once; myOnStart removes the 100 ms refresh posted above and posts
	        // the next one 2000 ms later.
	        myOnStart();			        
		}
	}
	   
	int myProgress = 0;
	boolean findStop = true;
	int initPage = 1, equTypeIdInt = CloudPowerDevTypeEnum.outletWifi.Getid();
	/**
	 * The text form of the type id is what the server calls and the local scan receive.
	 */
	String equTypeId = String.valueOf(equTypeIdInt);
	/**
	 * Backs the list adapter; cleanDevicePage swaps in a new empty list before each reload, so
	 * rows do not pile up across refreshes.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	int loadingSleepTime = 300;
	/**
	 * myOnStart reposts this runnable when it ends, which turns it into a refresh that repeats
	 * every refreshPageTime milliseconds.
	 */
	private Runnable refreshPageRunnable = new Runnable() {
	    public void run() {
	    	myOnStart();
	    }
	};
	
	private Handler searchHandler = new Handler();
	private Runnable searchHandleFun = new Runnable() {
	    public void run() {
	    	searchFun();
	    }
	};
	
	ProgressDialog myDialog = null;
	private final int DISMISS_DIALOG = 0x0001;
	
	/**
	 * Dismisses the search progress dialog when myDismissDialog sends DISMISS_DIALOG.
	 */
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {  
            switch(msg.what) {		        
		        case DISMISS_DIALOG:		        
		        	myDialog.dismiss();
			        break;
                       
            }		       
        }
    };
	
	/**
	 * Builds the dialog of devices found by the local scan, then restarts the periodic refresh.
	 */
	public void searchFun() {
		// No refresh runs while the scan is busy; the myOnStart call at the end queues it again.
		stopRefreshPage();

		/* search devices */
		SearchTool searchTool = new SearchTool();
		// The table maps an address to a space-separated line of device fields; a null result
		// gives zero-length arrays and an empty dialog.
		Hashtable<String, String> equTable = searchTool.scanEqu(equTypeId);
		searchTool.closeSocket();
		
		/* show devices ip in a list */
		int arrSize = (equTable != null) ? equTable.size() : 0;
		String[] devIpArr = new String[arrSize],
				 devNameArr = new String[arrSize],
				 versionTypeArr = new String[arrSize],
				 devNetmaskArr = new String[arrSize],
				 devGatewayArr = new String[arrSize],
				 devMacArr = new String[arrSize],
				 devSerialArr = new String[arrSize],
				 devTypeArr = new String[arrSize],
				 devRegStateArr = new String[arrSize],
				 connectWithServerArr = new String[arrSize],
				 networkModeArr = new String[arrSize];
		int j = 0;
		
		if(equTable != null) {
			for (Object getIpSet : equTable.keySet()) {
				
				String getIP = String.valueOf(getIpSet).replaceAll("/", "");	
				String getStr = String.valueOf(equTable.get(String.valueOf(getIpSet)));
				devIpArr[j] = getIP;
				
				String[] tmpArr = getStr.split(" ");

				// When a reply has fewer than ten fields, its IP is still kept and j still counts
				// it, but its other fields stay null.
				if(tmpArr.length >= 10) {
					devNameArr[j] = tmpArr[0];
					versionTypeArr[j] = tmpArr[1];
					devNetmaskArr[j] = tmpArr[2];
					devGatewayArr[j] = tmpArr[3];
					devMacArr[j] = tmpArr[4];
					devTypeArr[j] = tmpArr[5];
					devSerialArr[j] = tmpArr[6];
					devRegStateArr[j] = tmpArr[7];
					connectWithServerArr[j] = tmpArr[8];
					networkModeArr[j] = tmpArr[9];
				}
		         
		        j ++;
			}

			
		}	
		
		int deviceCount = j;
		// These locals are never reassigned, so the listeners below can use them.
		String[] tmpIpArr = devIpArr,
				 tmpSerArr = devSerialArr,
				 tmpNetmaskArr = devNetmaskArr,
				 tmpGatewayArr = devGatewayArr,
				 tmpNetworkModeArr = networkModeArr,
				 areas = new String[j];
		for(int k=0;k<j;k++) {
			
			StringBuilder builder = new StringBuilder();
       	 
	       	builder.append(getResources().getString(R.string.serial_number) + " " + devSerialArr[k] + "\n");
	       	builder.append("IP: " + devIpArr[k] + "\n");
	       	
	       	// Each found device costs two server requests on this thread before the dialog is
	       	// built.
	       	String devRegState = mhp.getCloudPowerRegStateBySerialNumberFromServer(serverWebPostUrl+"CloudPowerHttpPostDevRegStateGet.php", equTypeId, devSerialArr[k]);
	       	String showByUser = mhp.getCloudPowerDevShowByUser(serverWebPostUrl+"CloudPowerHttpPostDevShowByUserStateGet.php", equTypeId, devSerialArr[k]);
	       	// The register line is added only when both server calls return a value; the device
	       	// is listed with its serial and IP either way.
	       	if(devRegState != null && showByUser != null) {
	       		String s;
	       		if(devRegState.equals("1")) {
	       			s = getResources().getString(R.string.yes);
	       		} else {
	       			s = getResources().getString(R.string.no);
	       		}
	       		builder.append(getResources().getString(R.string.register) + " " + s);
	       		
	       	}
	       	areas[k] = builder.toString();
		}

		// A tapped row is matched back to its device by looking for that device's IP line in the
		// row text.
		AlertDialog ad = new AlertDialog.Builder(this)
						 .setTitle(R.string.equ_list)
						 .setItems(areas, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CloudOutletWifiDeviceListActivity.this);
								 // 按鈕事件處理
								 for(int i=0; i<deviceCount;i++) {
									 // match the whole IP line so that e.g. .1 does not match .10
									 if(areas[which].contains("IP: " + tmpIpArr[i] + "\n")) {
										 final String tmpIP = tmpIpArr[i], 
												 	  tmpSerial = tmpSerArr[i],
												 	  tmpNetmask = tmpNetmaskArr[i],
												 	  tmpGateway = tmpGatewayArr[i],
												 	  tmpNetworkMode = tmpNetworkModeArr[i];
										 
										 // The registration state is asked for again when the row
										 // is tapped; a null reply opens no menu.
										 String devRegState = mhp.getCloudPowerRegStateBySerialNumberFromServer(serverWebPostUrl+"CloudPowerHttpPostDevRegStateGet.php", equTypeId, tmpSerial);
										 
										 if(devRegState != null) {
										 // A registered device gets two choices (signal, network
										 // settings); any other reply adds a third choice,
										 // register.
										 if(devRegState.equals("1")) {
											 dialogBuilder.setTitle(getResources().getString(R.string.serial_number) + " " + tmpSerial);
											 final String[] items = {getResources().getString(R.string.search_str), 
							         		 					 getResources().getString(R.string.setting)};        	
											 dialogBuilder.setItems(items, new DialogInterface.OnClickListener(){
												 public void onClick(DialogInterface dialog, int which){
													 switch (which) {
														 case 0:
															 // Sends a message to the device at its IP on port
															 // 9999, with 1 as the third argument.
															 SendMsgToDev smtd = new SendMsgToDev(tmpIP, 9999, 1);
															 smtd.start();

															 break;

							        				case 1:
							        					 
							        					 goNetworkSettingPage(tmpIP, tmpNetmask, tmpGateway, tmpNetworkMode);
							        					 
							        					 break;
							        			 }
												 }
											 });  				         
											 dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null).create();
											 dialogBuilder.show();
										 } else {
											 dialogBuilder.setTitle(getResources().getString(R.string.serial_number) + " " + tmpSerial);
											 final String[] items = {getResources().getString(R.string.search_str), 
							         		 					 getResources().getString(R.string.setting),
							         		 					 getResources().getString(R.string.reg_str)};        	
											 dialogBuilder.setItems(items, new DialogInterface.OnClickListener(){
												 public void onClick(DialogInterface dialog, int which){
													 switch (which) {
														 case 0:
															 SendMsgToDev smtd = new SendMsgToDev(tmpIP, 9999, 1);
															 smtd.start();

															 break;

							        				case 1:
							        					 
							        					 goNetworkSettingPage(tmpIP, tmpNetmask, tmpGateway, tmpNetworkMode);
							        					 
							        					 break;
							        					 
							        				case 2:
							        					 /* register device */
								       	            	 String gmtOffset = new GmtOffset().withServerGmtHourOffset("0");
								       	              	 String regResult = mhp.cloudPowerDevRegister(usrName, passwd, 
									        								serverWebPostUrl+"CloudPowerHttpPostDeviceRegister.php", 
									        								equTypeId, tmpSerial, gmtOffset);
								       	            	 // Only a "success" reply from the server goes on to
								       	            	 // tell the device; any other reply shows nothing.
								       	            	 if(regResult.equals("success")) {
								       	            		 SendRegToDev srtd = new SendRegToDev(tmpIP, 9999, "cloudtimer set Reg yes");
								        		             srtd.start();
								        		             try {
								        		            	 // join waits for the send thread to finish so that
								        		            	 // getSendStatus reports its final result.
								        		            	 srtd.join();
								        		             } catch(InterruptedException e) {
								        		            	 e.printStackTrace();
								        		             }
								        		             int sendStatus = srtd.getSendStatus();
															 String regShowStr = getResources().getString(R.string.reg_fail);
															 
								        		             // A status of 0 means the device took the register
								        		             // message; otherwise the server registration is
								        		             // undone so the server does not list a device that
								        		             // never got it.
								        		             if(sendStatus == 0) {
								        		            	 regShowStr = getResources().getString(R.string.reg_success);
								        		             } else {
								        		            	 unRegister(tmpSerial);
								        		             }
								        		             
								        		             AlertDialog.Builder builder = new AlertDialog.Builder(CloudOutletWifiDeviceListActivity.this);
								        		 			 builder.setTitle(regShowStr);
								        		 			 builder.setMessage(null);
								        		             builder.setCancelable(false);
								        		             builder.setPositiveButton(R.string.confirm, 
								      		 					new DialogInterface.OnClickListener() {
								        		            	  	public void onClick(DialogInterface dialog, int which) {		        		            	  		
								        		             			// Reloads the device list after the result dialog is
								        		             			// confirmed.
								        		             			myOnStart();
								        		             		}
								        		         		}
								        		         	);									        		         
								        		         	builder.create();
								        		         	builder.show();	 
								       	            	 }

							        					 break; 
							        			 }
												 }
											 });  				         
											 dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null).create();
											 dialogBuilder.show();						        	
										 }
										 }
									 }
								 }
					    	}
					 }).setNegativeButton(getResources().getString(R.string.cancel), null).create();				        
				        
		ad.show();
		
		// The progress dialog is dismissed through mHandler once the device dialog has been built.
		myDismissDialog();
		myOnStart();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cloud_gateway_rfdevice_list, menu);
        return true;
    }
	
	/**
	 * Loads the user's devices from the server and rebuilds the list and its click handlers, then
	 * schedules the next refresh.
	 */
	public void myOnStart() {
		// Removes any queued refresh first so that only one stays queued after the repost at the
		// end.
		stopRefreshPage();
		
		int numOfDev = mhp.getCloudPowerNumberOfDevice(serverWebPostUrl + "CloudPowerHttpPostNumberOfDeviceGet.php", usrName, ssid, equTypeId);
		
		devArray = mhp.getCloudPowerDeviceInfoByUserName(serverWebPostUrl + "CloudPowerHttpPostDeviceInfoGet.php", usrName, ssid, equTypeId);
		// A toast shows only when the server reports devices but the records could not be fetched.
		if((devArray == null) && (numOfDev != 0)) {
			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		}
		
		// A count of zero clears the list even when records came back.
		if(numOfDev == 0) {
			cleanDevicePage();
		}
		
		if(devArray != null) {
			
			// Passing sendOnlineTime (60000 ms) limits online notices to one a minute: 45 s after
			// the last one nothing is sent; at 60 s one is sent and the time is reset.
			sendDeviceOnline(sendOnlineTime);
			
			cleanDevicePage();
			
			devSerial = new String[devArray.length()];
			devName = new String[devArray.length()];
			connectionStatus = new String[devArray.length()];
			tmpConnectionStatus = new String[devArray.length()];
			portStatusPics = new int[devArray.length()];			
			alertStateArr = new String[devArray.length()];
			tmpAlertStateArr = new String[devArray.length()];			
			portStateArr = new String[devArray.length()];
			localModeArr = new String[devArray.length()];
			voltageArr = new String[devArray.length()];
			currentLimitArr = new String[devArray.length()];
			timezoneArr = new String[devArray.length()];
			electricBillArr = new String[devArray.length()];			
			
			// When the list has 20 devices or fewer, the old array is kept and entries past the
			// current count are left as they were.
			if(devArray.length() > 20) {
				tmpSerialArr = new String[devArray.length()];	
			}
			
			// A record without one of the keys throws, which ends the loop quietly; rows already
			// added are still shown and later array slots stay null.
			try {
					
				for ( int i = 0; i < devArray.length(); i++) {
				   	
					jsonObject = (JSONObject) devArray.opt(i);
					tmpEquName = jsonObject.getString("device_name");
					tmpSerialNum = jsonObject.getString("dev_serial");	
					tmpOnlineState = jsonObject.getString("connectionState");
					tmpPortState = jsonObject.getString("portState");
					tmpLocalMode = jsonObject.getString("local_mode");
					tmpVoltage = jsonObject.getString("voltage");
					tmpCurrentLimit = jsonObject.getString("currentLimitByAlarm");					
					timezone = jsonObject.getString("timezone");	
					alertState = jsonObject.getString("alertState");
					electricBill = jsonObject.getString("electric_bill");		

					tmpSerialArr[i] = tmpSerialNum;
					
					HashMap<String, Object> item = new HashMap<String, Object>();
					
					devSerial[i] = tmpSerialNum;				
					devName[i] = tmpEquName;
					connectionStatus[i] = tmpOnlineState;	
					// Only the raw value "online" gets the online label; any other value is shown
					// as offline.
					tmpConnectionStatus[i] = tmpOnlineState.equals("online") ?	getResources().getString(R.string.online_state) : getResources().getString(R.string.offline_state);					
					portStatusPics[i] = tmpPortState.equals("on") ? R.drawable.power_on_icon_2 : R.drawable.power_off_icon_2;
					alertStateArr[i] = alertState;
					// An alert state of "normal" shows no text; any other value shows the overload
					// label.
					tmpAlertStateArr[i] = alertState.equals("normal") ? "" : getResources().getString(R.string.electric_overload_state);		
					portStateArr[i] = tmpPortState;
					localModeArr[i] = tmpLocalMode;
					voltageArr[i] = tmpVoltage;
					currentLimitArr[i] = tmpCurrentLimit;
					timezoneArr[i] = timezone;
					electricBillArr[i] = electricBill;
					
					item.put("devName", devName[i]);
					item.put("devSerial", devSerial[i]);
					item.put("connectionStatus", tmpConnectionStatus[i]);
					item.put("alertState", tmpAlertStateArr[i]);
					item.put("portStatusPic", portStatusPics[i]);
					list.add(item);
				}				
			} catch (Exception e1) {}
			
			// Each key in the from array is bound to the view at the same index in the to array.
			adapter = new SimpleAdapter(this,
										list,//data
										R.layout.equ_status_listview,
										new String[]{"devName", "devSerial", "connectionStatus", "alertState","portStatusPic" },
										new int[] { R.id.equStatusListviewEquNameTextView, R.id.equStatusListviewSerialNumberTextView, R.id.equStatusListviewConnectionStatusTextView, R.id.equStatusListviewAlertStateTextView, 
													R.id.equStatusListviewPortStatusImageView});         

			listView01.setAdapter(adapter);
			 
			listView01.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					
					// Offline and overloaded devices only get an information dialog; other devices
					// open the settings screen.
					if(connectionStatus[position].equals("offline")) {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CloudOutletWifiDeviceListActivity.this);
						dialogBuilder.setTitle(devName[position]);
						dialogBuilder.setMessage(R.string.dev_is_offline);
						dialogBuilder.setCancelable(false);
						dialogBuilder.setPositiveButton(R.string.confirm, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){										
								}
							}
						);	
						dialogBuilder.create();
						dialogBuilder.show();
					} else if(alertStateArr[position].equals("electricOverload")) {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CloudOutletWifiDeviceListActivity.this);
						dialogBuilder.setTitle(devName[position]);
						dialogBuilder.setMessage(R.string.device_is_in_electrical_overload_state);
						dialogBuilder.setCancelable(false);
						dialogBuilder.setPositiveButton(R.string.confirm, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){										
								}
							}
						);	
						dialogBuilder.create();
						dialogBuilder.show();					
					} else {
						/* close refrsh page thread */
						stopRefreshPage();
						searchHandler.removeCallbacks(searchHandleFun);
						
						// Starts a MyGetDevIP thread for the serial before moving to the settings
						// screen.
						MyGetDevIP myGetDevIP = new MyGetDevIP(equTypeId, devSerial[position]);
						myGetDevIP.start();

		                //取得ListView列表的資料
		                Intent intent = new Intent(CloudOutletWifiDeviceListActivity.this, CloudOutletWifiEquipmentSettingActivity.class);
		                intent.putExtra("EquName", devName[position]);
		                intent.putExtra("DevSerial", devSerial[position]);
		                intent.putExtra("OnlineState", connectionStatus[position]);
		                intent.putExtra("PortState", portStateArr[position]);
		                intent.putExtra("LocalMode", localModeArr[position]);
		                intent.putExtra("Voltage", voltageArr[position]);
		                intent.putExtra("CurrentLimit", currentLimitArr[position]);
		                intent.putExtra("timezone", timezoneArr[position]);
		                intent.putExtra("electricBill", electricBillArr[position]);
		        		
		        		startActivity(intent);
		        		// The list closes, so its refresh and search callbacks are removed first.
		        		finish();
					}
				}
			});
			
			listView01.setOnItemLongClickListener(new OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						final int positionFinal = position;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CloudOutletWifiDeviceListActivity.this);
						dialogBuilder.setTitle(R.string.del_device);
						dialogBuilder.setMessage(devName[position]);
						dialogBuilder.setCancelable(false);
						dialogBuilder.setPositiveButton(R.string.confirm, 
							   new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int whichButton){										
							    	  // Sends the delete request for the long-pressed serial with
							    	  // "yes" as the last argument, then reloads the list.
							    	  mhp.sendCloudPowerEquipmentDel(serverWebPostUrl+"CloudPowerHttpPostEquDel.php", usrName, ssid, equTypeId, devSerial[positionFinal], "yes");
							    	  myOnStart();
							      }
						   }
						);
						dialogBuilder.setNegativeButton(R.string.cancel, 
						   new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int whichButton){
						       }
						   }
						);
						dialogBuilder.create();
						dialogBuilder.show();
						return true;
					}
				});	
			
			initPage = 0;
		}
		
		// Runs whether or not records came back, so refreshing goes on after a failed fetch.
		startRefreshPage(refreshPageTime);	
	}
	
	@Override 
    public void onBackPressed() {
		// Back goes to the member index screen, with the same cleanup as the back button.
		goMainPage();
    }
	
	public void goMainPage() {
		/* close refrsh page thread */
		stopRefreshPage();
		searchHandler.removeCallbacks(searchHandleFun);
		
		Intent intent = new Intent(CloudOutletWifiDeviceListActivity.this, MemberIndexActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void goLoginMainPage() {
		/* close refrsh page thread */
		stopRefreshPage();	
		
		Intent intent = new Intent(CloudOutletWifiDeviceListActivity.this, MainActivity.class);
		// The logout request is sent before the login screen starts.
		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		startActivity(intent);
		finish();
	}
	
	public void unRegister(String devSerial) {
		// Undoes a server registration for the serial using the stored user name and password.
		mhp.cloudPowerDevUnRegister(usrName, passwd, 
				serverWebPostUrl+"CloudPowerHttpPostDeviceUnRegister.php", 
				equTypeId, devSerial);
	}
	
	/**
	 * Queues one run of myOnStart after refresTime milliseconds.
	 */
	public void startRefreshPage(int refresTime) {		
		refreshPageHandler
				.postDelayed(refreshPageRunnable, refresTime);
	}
	
	/**
	 * Removes any queued run of refreshPageRunnable; removing when none is queued has no effect.
	 */
	public void stopRefreshPage() {
		refreshPageHandler.removeCallbacks(refreshPageRunnable);
	}
    	
    /**
     * Leaves the list for the network settings screen and passes the scanned address details plus
     * the name of this screen.
     */
    public void goNetworkSettingPage(String ip, String netmask, String gateway, String networkMode) {
    	/* close refrsh page thread */
		stopRefreshPage();
		searchHandler.removeCallbacks(searchHandleFun);

		Intent intent = new Intent(CloudOutletWifiDeviceListActivity.this, NetworkSettingActivity.class);			    			
		intent.putExtra("FromActivity", "CloudOutletWifiDeviceListActivity");
		intent.putExtra("IP", ip);
		intent.putExtra("Netmask", netmask);
		intent.putExtra("Gateway", gateway);
		intent.putExtra("NetworkMode", networkMode);
		startActivity(intent);
		finish();
    }
    
    /**
     * Sends an online notice only when at least onlineTime milliseconds have passed since the last
     * one, then records the send time.
     */
    public void sendDeviceOnline(long onlineTime) {
		if((System.currentTimeMillis() - deviceOnlineTime) >= onlineTime) {
        	mhp.sendCloudPowerActionNotice(serverWebPostUrl+"CloudPowerHttpPostActionNotice.php", usrName, ssid, "0", equTypeId, "online");
			deviceOnlineTime = System.currentTimeMillis();
		}  
	} 
	
	@Override
	protected void onPause() {
		super.onPause();		
		// The pause time is recorded so that the next onResume can measure how long the screen was
		// away.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
		/* stop refresh page */
		stopRefreshPage();
	}
	
	@Override
	protected void onResume() {		        		
		super.onResume();
		
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// On timeout the user is logged out and taken to the login screen; otherwise the list
		// refreshes 100 ms after resuming.
		boolean isOperationTimeout = operationTimeout.checkTimeout();
		/* start refresh page */
		if(isOperationTimeout) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.operation_timeout,Toast.LENGTH_LONG);
			toast.show();
			
			goLoginMainPage();
		} else {
			startRefreshPage(refreshPageTimeFirst);	
		}		
	}
	
	/**
	 * Binds a new empty list so the old rows are gone; myOnStart then builds its own adapter with
	 * its own keys.
	 */
	public void cleanDevicePage() {
		list = new ArrayList<HashMap<String, Object>>();
		ListView listView01 = (ListView) findViewById(R.id.cloudOutletWifiEquListListView);

		adapter = new SimpleAdapter(this, list,// data source
				R.layout.equ_status_listview, new String[] { "equName", "connectionStatus", "portStatusPic" },
				new int[] {	R.id.equStatusListviewEquNameTextView,
							R.id.equStatusListviewConnectionStatusTextView,
							R.id.equStatusListviewPortStatusImageView }
		);
			 
		listView01.setAdapter(adapter);
	}
	
	/**
	 * Asks mHandler to dismiss the progress dialog; the dialog is dismissed when mHandler handles
	 * the message, not inside this call.
	 */
	public void myDismissDialog() {
		Message msg = new Message();
		msg.what = DISMISS_DIALOG;
		mHandler.sendMessage( msg );
	}
}
