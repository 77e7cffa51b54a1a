/*
 * Lists the signed-in user's devices of one fixed type, which it fetches from a web server, and
 * refreshes the list on a Handler timer. It also lets the user open, delete or locally search for
 * devices. myOnStart is the hub: it cancels any pending refresh, asks the server for the device
 * count and the device records, rebuilds the list and its click handlers, then schedules itself
 * again. onCreate, onResume, the refresh Runnable and several dialogs all lead into myOnStart,
 * while onPause and every navigation away cancel the timer. The search button shows a progress
 * dialog and posts searchFun, which scans the local network and offers a per-device menu to
 * search, change network settings or register. Most fields are static, so they are shared by every
 * instance of this activity.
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
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudPower2000BTDeviceListActivity extends Activity {
	
	private static JSONArray devArray;
	private static JSONObject jsonObject;
	private static ListView listView01;
	/**
	 * Starts with 20 slots and is replaced only when the server returns more than 20 devices, so
	 * it can be longer than the current device list.
	 */
	private static String [] tmpSerialArr = new String[20];
	private static MyHttpPost mhp = new MyHttpPost();
	private static String usrName = new String();
	private static String passwd = new String();
	private static String ssid = new String();
	
	private static CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Resolved once, when the class loads; every server call appends a PHP script name to this
	 * base URL.
	 */
	private static String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");

	/**
	 * Delays in milliseconds: 100 for the first refresh after create or resume, 2000 between the
	 * regular refreshes that myOnStart schedules.
	 */
	private static int refreshPageTimeFirst = 100;
	private static int refreshPageTime = 2000;
	private static Handler refreshPageHandler = new Handler();
	/**
	 * Static, so the pause and resume times survive from one instance of this activity to the
	 * next; both are stored in whole seconds.
	 */
	private static OperationTimeout operationTimeout = new OperationTimeout();

	/**
	 * Parallel arrays indexed by list position, rebuilt on each refresh and read by the item click
	 * listeners.
	 */
	private static String [] devSerial = new String[0];
	private static String [] devName = new String[0];
	private static String [] connectionStatus = new String[0];
	private static String [] tmpConnectionStatus = new String[0];
	private static String [] timezoneArr = new String[0];
	private static EquInfoShareObject equInfoShareObj;
	private static String tmpEquName = new String();
	private static String tmpSerialNum = new String();
	private static String tmpOnlineState = new String();
	private static String timezone = new String();
	private AdView adView;
	private SimpleAdapter adapter;
	ConnectivityManager connManager;
	NetworkInfo mMobile;
	NetworkInfo mWifi;
	private boolean withAd = true;
	
	/**
	 * Time in milliseconds of the last online notice; together with sendOnlineTime it limits the
	 * notices from the refresh path to one per 60000 ms.
	 */
	private long deviceOnlineTime = 0;
	private long sendOnlineTime = 60000;
	ProgressDialog MyDialog;
	int myProgress = 0;
	boolean findStop = true;
	int initPage = 1;
	
	/**
	 * The string form is what gets sent to the server and to the network scanner.
	 */
	int equTypeIdInt = CloudPowerDevTypeEnum.cloudPower2000btS.Getid();
	String equTypeId = String.valueOf(equTypeIdInt); 
	
	/**
	 * Backs the list adapter; cleanDevicePage swaps in an empty list and myOnStart then fills it.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	int loadingSleepTime = 300;

	private Runnable refreshPageRunnable = new Runnable(){
		public void run(){
			myOnStart();
	    }
    };

    private Handler searchHandler = new Handler();
    private Runnable searchHandleFun = new Runnable() {
		@Override
		public void run() {
			searchFun();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature must run before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //portrait mode
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_power2000_bt_device_list);
        listView01 = (ListView)findViewById(R.id.cloudPower2000BTEquListListView);
        equInfoShareObj = new EquInfoShareObject();
        usrName = equInfoShareObj.getUserName();
        passwd = equInfoShareObj.getPassword();
        ssid = equInfoShareObj.getSsid();
        
        // Schedules a refresh 100 ms out before the network check, so the refresh also runs when
        // the no-network dialog is showing. When online, the direct myOnStart call below cancels
        // this post first and schedules its own.
        startRefreshPage(refreshPageTimeFirst);
        // Without a connection, only a non-cancelable dialog appears, and its confirm button
        // closes the activity; the buttons below are never wired.
        if (!InternetConnection.checkInternetConnection(this)) {
			AlertDialog.Builder builder1= new AlertDialog.Builder(this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.check_network);
			builder1.setCancelable(false);
			builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CloudPower2000BTDeviceListActivity.this.finish();
				}
			});
			builder1.create();
			builder1.show();
		}else{
	        // Seeding deviceOnlineTime with now and passing 0 makes the elapsed-time test pass (0
	        // >= 0), so one online notice is sent right away and the 60 s window restarts.
	        deviceOnlineTime = System.currentTimeMillis();
			sendDeviceOnline(0);
			
	        if(withAd == true) {
				// Create adView.
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.BANNER);
				LinearLayout layout = (LinearLayout)findViewById(R.id.cloudPower2000BTEquListAdmobLayout);
		    	// Add the adView to it.
				layout.addView(adView);
		    	// Initiate a generic request to load it with an ad.
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
	        // Both marks start at the same second. onResume, which runs right after onCreate,
	        // overwrites the resume time before it checks the timeout.
	        operationTimeout.setPauseTime(System.currentTimeMillis() / 1000);
	        operationTimeout.setResumeTime(System.currentTimeMillis() / 1000);
			Button backToIndex = (Button) findViewById(R.id.cloudPower2000BTListToIndexButton);
			backToIndex.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					goMainPage();
				}
			});
			
			Button searchButton = (Button) findViewById(R.id.cloudPower2000BTSearchButton);
			searchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String equListTitle = getResources().getString(R.string.equ_list);
					String inSearch = getResources().getString(R.string.searching) + "...";
					
					// searchFun runs 1500 ms later on this same thread. This leaves the progress
					// dialog time to appear before the scan, and searchFun dismisses the dialog
					// when it ends.
					searchHandler.postDelayed(searchHandleFun, 1500);
					myDialog = ProgressDialog.show(CloudPower2000BTDeviceListActivity.this,
							equListTitle, Html.fromHtml("<big>" + inSearch + "</big>"), true);
					new Thread() {
						public void run() {
							try {
								sleep(2000); 
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			});
			myOnStart();
		}
    }
    
    /**
     * Scans the local network for devices of this type and looks up each one's registration on the
     * server. It shows the results in a dialog whose entries open a per-device action menu, then
     * restarts the page refresh.
     */
    public void searchFun() {
    	// Stops the refresh timer so that myOnStart cannot run during the scan; the myOnStart call
    	// at the end restarts it.
    	stopRefreshPage();
		final SearchTool st = new SearchTool();
		Hashtable<String, String> equTable = st.scanEqu(equTypeId);
		st.closeSocket();
    	// A null scan result counts as zero devices; the arrays are sized to the table so that
    	// index j stays in range.
    	int arrSize = (equTable != null) ? equTable.size() : 0;
    	
		String [] devIpArr = new String[arrSize]; 				// IP array
		String [] devNameArr = new String[arrSize]; 			// device name array
		String [] versionTypeArr = new String[arrSize]; 		// version type array
		String [] devNetmaskArr = new String[arrSize];			// network mask array
		String [] devGatewayArr = new String[arrSize]; 			// gateway array
		String [] devMacArr = new String[arrSize];				// Mac array
		String [] devSerialArr = new String[arrSize]; 			// serial array
		String [] devTypeArr = new String[arrSize]; 			// device type array
		String [] devRegStateArr = new String[arrSize]; 		// device registration state array
		String [] connectWithServerArr = new String[arrSize]; 	// connection with server state array
		String [] networkModeArr = new String[arrSize]; 		// network mode array
		int j = 0;
		if (equTable != null) {
			Set<String> keSet = equTable.keySet();
			Iterator<String> it = keSet.iterator();
			String getIP, getStr;
		
			while (it.hasNext()) {
				Object i = it.next();
			
				getIP = String.valueOf(i);
				getIP = getIP.replaceAll("/", "");
				getStr = String.valueOf(equTable.get(String.valueOf(i)));
				
				devIpArr[j] = getIP;
				// The reply must have at least 10 space-separated fields in a fixed order. For a
				// shorter reply, that device's slots stay null, but j still advances so its IP
				// keeps the same index.
				String [] tmpArr = getStr.split(" ");
				if (tmpArr.length >= 10) {
					devNameArr[j] = tmpArr[0];						// device name
					versionTypeArr[j] = tmpArr[1]; 					// version
					devNetmaskArr[j] = tmpArr[2]; 					// Netmask
					devGatewayArr[j] = tmpArr[3]; 					// Gateway
					devMacArr[j] = tmpArr[4]; 						// Mac address
					devTypeArr[j] = tmpArr[5]; 						// device type
					devSerialArr[j] = tmpArr[6]; 					// serial number
					devRegStateArr[j] = tmpArr[7]; 					// device register
					connectWithServerArr[j] = tmpArr[8]; 			// connect with server
					networkModeArr[j] = tmpArr[9]; 					// network mode
				}
				j++;
			}
			// One label per found device, in array order, so the index the dialog reports is the
			// array index.
			String [] areaS = new String[j];
			
			for (int k = 0; k < j; k++) {
				StringBuilder builder = new StringBuilder();
				String serialNameStr = getResources().getString(R.string.serial_number);
				// String concatenation turns a null serial into the text "null".
				builder.append(serialNameStr + " " + devSerialArr[k] + "\n");
				String ipS = ("IP: " + devIpArr[k] + "\n");
				builder.append(ipS);
				
				// Two server requests per found device on every search.
				String regStateStr = mhp.getCloudPowerRegStateBySerialNumberFromServer(serverWebPostUrl +
						"CloudPowerHttpPostDevRegStateGet.php", equTypeId, devSerialArr[k]);
				String showByUserStateStr = mhp.getCloudPowerDevShowByUser(serverWebPostUrl +
						"CloudPowerHttpPostDevShowByUserStateGet.php", equTypeId, devSerialArr[k]);
				
				// The register state is added only when both lookups answer; the entry keeps its
				// serial and IP either way.
				if (regStateStr != null && showByUserStateStr != null){
					String regStr;
					// Only the exact reply "1" counts as registered; any other value shows "no".
					if ( regStateStr.equals("1") ) {
				    	regStr = getResources().getString(R.string.yes);
				    } else {
				    	regStr = getResources().getString(R.string.no);
				    }
				    builder.append(getResources().getString(R.string.register) + " " + regStr);
				}
				areaS[k] = builder.toString();
			}
			// Final copies let the anonymous click listener capture the arrays and the count.
			final String [] tmpIpArr = devIpArr;
			final String [] tmpSerArr = devSerialArr;
			final String [] tmpNetmaskArr = devNetmaskArr;
			final String [] tmpGatewayArr = devGatewayArr;
			final String [] tmpNetworkModeArr = networkModeArr;
			final int devCount = j;

			AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(R.string.equ_list)
				.setItems(areaS, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudPower2000BTDeviceListActivity.this);
						
						for (int i = 0; i < devCount; i++) {
							// Entry k was built from device k, so only the clicked entry's device
							// opens its menu.
							if (i == which) {
						    	final String tmpIP = tmpIpArr[i];
						    	final String tmpSerial = tmpSerArr[i];
						    	final String tmpNetmask = tmpNetmaskArr[i];
						    	final String tmpGateway = tmpGatewayArr[i];
						    	final String tmpNetworkMode = tmpNetworkModeArr[i];
						    	
						    	// Registration is queried again at click time, so the menu matches
						    	// the server's current state; a null reply opens no menu.
						    	String regStateStr = mhp.getCloudPowerRegStateBySerialNumberFromServer(serverWebPostUrl + "CloudPowerHttpPostDevRegStateGet.php", equTypeId, tmpSerial);
						    	if( regStateStr != null ) {
									// A registered device gets two actions (search, setting); an
									// unregistered one also gets a register action at index 2.
									if( regStateStr.equals("1") ) {
										builder1.setTitle(getResources().getString(R.string.serial_number) + " " + tmpSerial);
								    	String [] singleEquMSG = { getResources().getString(R.string.search_str), getResources().getString(R.string.setting) };
										builder1.setItems(singleEquMSG, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog1, int which) {
												switch (which) {
									    		case 0:
													// Starts a thread that contacts the device's IP on
													// port 9999.
													SendMsgToDev smtd = new SendMsgToDev(tmpIP, 9999, 1);
													smtd.start();
													break;
									    		case 1:
									    			goNetworkSettingPage(tmpIP, tmpNetmask, tmpGateway, tmpNetworkMode);
									    			break;
									    		}
										   }
										});
										builder1.setNegativeButton(getResources().getString(R.string.cancel), null).create();
										builder1.show();
									}else {
										builder1.setTitle(getResources().getString(R.string.serial_number) + " " + tmpSerial);
										String [] singleEquMSG1 = {getResources().getString(R.string.search_str), getResources().getString(R.string.setting), getResources().getString(R.string.reg_str)};
										builder1.setItems(singleEquMSG1, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog1, int which) {
												switch (which) {
												case 0:
													SendMsgToDev smtd = new SendMsgToDev(tmpIP, 9999, 1);
													smtd.start();
													break;
												case 1:
													goNetworkSettingPage(tmpIP, tmpNetmask, tmpGateway, tmpNetworkMode);
													break;
												case 2:
													GmtOffset getGmtOffset = new GmtOffset();
													// Offset string from GmtOffset, sent with the
													// registration request.
													String gmtHourOffsetStr = getGmtOffset.withServerGmtHourOffset("0");
													String regInfo = mhp.cloudPowerDevRegister(usrName, passwd, serverWebPostUrl + "CloudPowerHttpPostDeviceRegister.php", equTypeId, tmpSerial, gmtHourOffsetStr);
													// Only the exact reply "success" goes on to tell the
													// device. join waits for that send to finish before
													// its status is read.
													if( regInfo.equals("success") ) {
														SendRegToDev srtd = new SendRegToDev(
																	tmpIP, 9999, "cloudtimer set Reg yes");
														srtd.start();
														try {
															srtd.join();
														} catch (InterruptedException e3) {
															e3.printStackTrace();
														}
														// Status 0 means the device took the command.
														// Otherwise the server registration is undone, so
														// the server and the device agree that the device is
														// unregistered.
														int sendStatus = srtd.getSendStatus();
														String regShowStr = getResources().getString(R.string.reg_fail);
														if( sendStatus == 0 ) {
															regShowStr = getResources().getString(R.string.reg_success);
														} else {
															unRegister(tmpSerial);
														}
														AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2000BTDeviceListActivity.this);
														builder1.setTitle(regShowStr);
														builder1.setMessage(null);
														builder1.setCancelable(false);
														builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																// Confirming the result reloads the device list.
																myOnStart();
															}
														});
														builder1.create();
														builder1.show();
													}
													break;
												}
										   }
										});
										builder1.setNegativeButton(getResources().getString(R.string.cancel), null).create();
										builder1.show();
									}//end else
						    	}
							}
						}// end for (int i = 0; i < devCount; i++)
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null).create();
			ad.show();
		}
		// The dismiss goes through mHandler, and myOnStart restarts the refresh timer whether or
		// not anything was found.
		myDismissDialog();
		myOnStart();
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cloud_gateway_rfdevice_list, menu);
        return true;
    }
    
	/**
	 * Reloads the device list from the server and rebuilds the list view and its handlers. Every
	 * path ends by scheduling the next refresh in refreshPageTime ms, so the refresh chain keeps
	 * going even when the fetch fails.
	 */
	public void myOnStart() {
        stopRefreshPage();

		int numOfDev = mhp.getCloudPowerNumberOfDevice(serverWebPostUrl + "CloudPowerHttpPostNumberOfDeviceGet.php", usrName, ssid, equTypeId);
		devArray  = mhp.getCloudPowerDeviceInfoByUserName(serverWebPostUrl + "CloudPowerHttpPostDeviceInfoGet.php", usrName, ssid, equTypeId);
		// The error toast appears only when the count says devices exist but the record fetch
		// returned null; a count of 0 just clears the page.
		if( ((devArray == null) && (numOfDev != 0)) ) {
			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		}
		if( numOfDev == 0 ) {
			cleanDevicePage();
		}
        if(devArray != null){
        	// Sends an online notice only if at least 60 s have passed. With the last notice at
        	// t=0, a refresh at t=58 s sends nothing and one at t=60 s sends.
        	sendDeviceOnline(sendOnlineTime);
            cleanDevicePage();
            devSerial = new String[devArray.length()];
            devName = new String[devArray.length()];
            connectionStatus = new String[devArray.length()];
            tmpConnectionStatus = new String[devArray.length()];
            timezoneArr = new String[devArray.length()];
            if(devArray.length() > 20) {
            	tmpSerialArr = new String[devArray.length()];
            }
            try {
                for (int i = 0; i< devArray.length(); i++) {
                    // A missing key makes getString throw, and the empty catch ends the loop.
                    // Items added so far stay in the list, and the adapter is still built.
                    jsonObject = (JSONObject) devArray.opt(i);
                    // get device name, serial number, connection status and timezone from json array
                    tmpEquName = jsonObject.getString("device_name");
                    tmpSerialNum = jsonObject.getString("dev_serial");
                    tmpOnlineState = jsonObject.getString("connectionState");
                    timezone = jsonObject.getString("timezone");
                    tmpSerialArr[i] = tmpSerialNum;
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    
                    devSerial[i] = tmpSerialNum;
                    devName[i] = tmpEquName;
                	connectionStatus[i] = tmpOnlineState;
                	
                	// Only the exact state "online" shows as online. The click handler blocks only
                	// the exact state "offline", so any other state value opens the settings page.
                	if(connectionStatus[i].equals("online")) {
                		tmpConnectionStatus[i] = getResources().getString(R.string.online_state);
                	}else{
                		tmpConnectionStatus[i] = getResources().getString(R.string.offline_state);
                	}
                	
                	timezoneArr[i] = timezone;
                	item.put("devName", devName[i]);
        			item.put("devSerial", devSerial[i]);
        			item.put("connectionStatus", tmpConnectionStatus[i]);
        			list.add(item);
                }
            } catch (Exception e) {}
			// Maps the three keys of each item to the three text views of the row layout, in the
			// same order.
			adapter = new SimpleAdapter(
    				this,
    				list,
    				R.layout.no_outlet_equ_status_listview,
    				new String[] {"devName", "devSerial", "connectionStatus"},
    				new int[] {R.id.noOutletEquStatusListviewEquNameTextView, R.id.noOutletEquStatusListviewSerialNumberTextView, R.id.noOutletEquStatusListviewConnectionStatusTextView}
    				);
    		listView01.setAdapter(adapter);
            listView01.setOnItemClickListener(new OnItemClickListener() {
            	@Override
            	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        	    	if(connectionStatus[position].equals("offline") ){
        	    		AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2000BTDeviceListActivity.this);
        				builder1.setTitle(devName[position]);
        				builder1.setMessage(R.string.dev_is_offline);
        				builder1.setCancelable(false);
        				builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        					}
        				});
        				builder1.create();
        				builder1.show();
        	    	}else{
        	    		// Cancels both pending runnables before leaving, so neither runs after
        	    		// this activity finishes.
        	    		stopRefreshPage();
        	    		searchHandler.removeCallbacks(searchHandleFun);
        	    		
    	    	    	// The lookup thread is started and not waited for; the settings page opens
    	    	    	// right away.
    	    	    	MyGetDevIP myGetDevIP = new MyGetDevIP(equTypeId, devSerial[position]);
    	    	    	myGetDevIP.start();
    	    	    	
    	    	    	// open the device setting page
    					Intent intent = new Intent(CloudPower2000BTDeviceListActivity.this, CloudPower2000BTEquipmentSettingActivity.class);
    					
    					intent.putExtra("EquName", devName[position]);
    					intent.putExtra("DevSerial", devSerial[position]);
    					intent.putExtra("OnlineState", connectionStatus[position]);
    					intent.putExtra("timezone", timezoneArr[position]);
    					
    			        startActivity(intent);
    					// Finishing removes this page from the back stack; the other pages reached
    					// from here also call finish.
    					CloudPower2000BTDeviceListActivity.this.finish();
        	    	}
            	}
            });
            
            listView01.setOnItemLongClickListener(new OnItemLongClickListener() {
            	public boolean onItemLongClick(AdapterView<?> parent, View view,
    					final int position, long id){
        	    	final int positionFinal = position;
        	    	AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2000BTDeviceListActivity.this);
    				builder1.setTitle(R.string.del_device);
    				builder1.setMessage(devName[position]);
    				builder1.setCancelable(false);
    				builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// Sends the delete request with "yes", then reloads the list at once.
    						mhp.sendCloudPowerEquipmentDel( serverWebPostUrl + "CloudPowerHttpPostEquDel.php", usrName, ssid, equTypeId, devSerial[positionFinal], "yes");
        					myOnStart();
    					}
    				});
    				builder1.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				});
    				builder1.create();
    				builder1.show();
            		return true;
    			}
            });
            initPage = 0;
        }

        // myOnStart cancels pending posts on entry, so duplicate posts do not pile up. For
        // example, onCreate queues 2000 ms and onResume then queues 100 ms; the 100 ms run cancels
        // the 2000 ms post and queues a new one.
        startRefreshPage(refreshPageTime);
	}


	/**
	 * Back goes to the member index page rather than the default back behaviour.
	 */
	public void onBackPressed() { 
		goMainPage();
	}
	
	// return to index page
	public void goMainPage() {
		stopRefreshPage();
		searchHandler.removeCallbacks(searchHandleFun);
		Intent intent = new Intent(this, MemberIndexActivity.class);
		startActivity(intent);
		finish();
	}

	// return to main page
	public void goLoginMainPage() {
		stopRefreshPage();
		// Logs the member out on the server before the login page opens.
		Intent intent = new Intent(this, MainActivity.class);
		// send member logout to the server
		mhp.memberLogout(serverWebPostUrl + "CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		
		startActivity(intent);
		finish();
	}
	
	// unregister user device
	public void unRegister(final String devSerial) {
    	// Used after a device rejects registration, to remove the server-side record.
    	mhp.cloudPowerDevUnRegister(usrName, passwd, serverWebPostUrl + "CloudPowerHttpPostDeviceUnRegister.php", equTypeId, devSerial);
    }
	
	// refresh the page  
	public void startRefreshPage(int refresTime) {
		// Each call adds another post; it does not replace an existing one.
		refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);
    }
    public void stopRefreshPage() {
    	// Removes every pending post of the refresh runnable, not just the latest.
    	refreshPageHandler.removeCallbacks(refreshPageRunnable);
    }

    // Network setting page
	public void goNetworkSettingPage( final String ip, final String netmask, final String gateway, final String networkMode ) {
		stopRefreshPage();
		searchHandler.removeCallbacks(searchHandleFun);
		Intent intent = new Intent(this, NetworkSettingActivity.class);
		intent.putExtra("FromActivity", "CloudPower2000BTDeviceListActivity");
		intent.putExtra("IP", ip);
		intent.putExtra("Netmask", netmask);
		intent.putExtra("Gateway", gateway);
		intent.putExtra("NetworkMode", networkMode);
		startActivity(intent);
		finish();
	}
	
	// send member online state to server
	public void sendDeviceOnline(long onlineTime) {
	   	// Sends when at least onlineTime ms have passed since the last notice; passing 0 always
	   	// sends.
	   	if( (System.currentTimeMillis() - deviceOnlineTime) >= onlineTime ) {
			mhp.sendCloudPowerActionNotice(serverWebPostUrl + "CloudPowerHttpPostActionNotice.php", usrName, ssid, "0", equTypeId, "online");
			deviceOnlineTime = System.currentTimeMillis();
	   	}
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Records the pause second and stops the timer, so no refresh runs in the background.
        operationTimeout.setPauseTime(System.currentTimeMillis() / 1000);
        stopRefreshPage();
    }
	@Override
    protected void onResume() {
        super.onResume();
        operationTimeout.setResumeTime(System.currentTimeMillis() / 1000);
        // On timeout, shows a toast and goes to the login page after a server logout; otherwise
        // the refresh resumes after 100 ms.
        if(operationTimeout.checkTimeout()) { // on operation timeout, log out and return to login page
        	Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
        	goLoginMainPage();
        }else{
        	startRefreshPage(refreshPageTimeFirst);
        }
    }
	
	// clean all devices on the page
	public void cleanDevicePage() {
		// Swaps in an empty list and adapter so the view shows no rows; myOnStart then fills this
		// new list and sets its own adapter.
		list = new ArrayList<HashMap<String, Object>>();
		// This local view shadows the static field but finds the same view by id.
		ListView listView01 = (ListView)findViewById(R.id.cloudPower2000BTEquListListView);
		adapter = new SimpleAdapter(
				this,
				list,
				R.layout.no_outlet_equ_status_listview,
				new String[] {"equName", "connectionStatus"},
				new int[] {R.id.noOutletEquStatusListviewEquNameTextView, R.id.noOutletEquStatusListviewConnectionStatusTextView}
				);
		listView01.setAdapter(adapter);
	}

	/**
	 * Handles only DISMISS_DIALOG. It checks for null and isShowing because the dialog exists only
	 * after a search has started.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_DIALOG:
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				break;
			}
		};
	};
	
	ProgressDialog myDialog = null;
	private final int DISMISS_DIALOG = 1;
	/**
	 * Posts a message rather than dismissing directly. The message is handled after the current
	 * callback returns, so in searchFun the dialog closes after the following myOnStart has
	 * finished.
	 */
	public void myDismissDialog(){
		Message msg = new Message();
		msg.what = DISMISS_DIALOG;
		mHandler.sendMessage(msg);
	}
}
