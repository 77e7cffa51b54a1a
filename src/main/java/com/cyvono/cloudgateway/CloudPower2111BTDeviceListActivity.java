package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to show list of devices added to user account.
 */
public class CloudPower2111BTDeviceListActivity extends Activity 		// Equipment list activity class
{
	/**
	 * These fields are static, so their values outlive a single activity instance. myOnStart
	 * overwrites the arrays on each refresh.
	 */
	private static JSONArray devArray;
	private static EquInfoShareObject equInfoShareObj;
	private static JSONObject jsonObject;
	private static ListView listView01;
	private static String[] tmpSerialArr = new String[20];
	private static MyHttpPost mhp = new MyHttpPost();
	private static String usrName = new String();
	private static String passwd = new String();
	private static String ssid = new String();
	private static CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	private static String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	/**
	 * Delays in ms. The first refresh fires after 100 ms and later ones every 2000 ms.
	 */
	private static int refreshPageTimeFirst = 100;
	private static int refreshPageTime = 2000;
	private static Handler refreshPageHandler = new Handler();
	private static OperationTimeout operationTimeout = new OperationTimeout();
	private static String[] devSerial = new String[0];
	private static String[] devName = new String[0];
	private static String[] connectionStatus = new String[0];
	private static String[] tmpConnectionStatus = new String[0];
	private static int[] portStatusPics = new int[0];
	private static String[] alertStateArr = new String[0];
	private static String[] tmpAlertStateArr = new String[0];
	private static String[] portStateArr = new String[0];
	private static String[] localModeArr = new String[0];
	private static String[] voltageArr = new String[0];
	private static String[] currentLimitArr = new String[0];
	private static String[] timezoneArr = new String[0];
	private static String[] electricBillArr = new String[0];
	private static String tmpEquName = new String();
	private static String tmpSerialNum = new String();
	private static String tmpOnlineState = new String();
	private static String tmpPortState = new String();
	private static String tmpLocalMode = new String();
	private static String tmpVoltage = new String();
	private static String tmpCurrentLimit = new String();
	private static String timezone = new String();
	private static String alertState = new String();
	private static String electricBill = new String();
	ProgressDialog MyDialog;
	private AdView adView;						// admob view
	private SimpleAdapter adapter;
	ConnectivityManager connManager;   
    NetworkInfo mMobile; 
    NetworkInfo mWifi;
    private boolean withAd = true;				// set with ad to true
    private long deviceOnlineTime = 0;
    /**
     * Minimum gap in ms between online notices sent from myOnStart.
     */
    private long sendOnlineTime = 60000;
    int myProgress = 0;
    boolean findStop = true;
	int initPage = 1;
	int equTypeIdInt = CloudPowerDevTypeEnum.cloudPower2111bt.Getid();
	/**
	 * The string form of the type id is what the scan and every server request receive.
	 */
	String equTypeId = String.valueOf(equTypeIdInt);
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	int loadingSleepTime = 300;
	
	// c page refresh
	/**
	 * Refresh runnable.
	 */
	// i> page refresh runnable
	private Runnable refreshPageRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			myOnStart();
		}
	};
	// i< page refresh runnable

	// c search button
	/**
	 * Handler requests searching.
	 */
	// i> search runnable
	private Handler searchHandler = new Handler();
	private Runnable searchHandleFun = new Runnable()
	{
		@Override
		public void run() 
		{
			searchFun();	
		}
	};// i< end of search runnable

	// c equ list
	ProgressDialog myDialog = null;
	/**
	 * Message code that mHandler turns into dismissing the search progress dialog.
	 */
	private final int DISMISS_DIALOG = 1;
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case DISMISS_DIALOG:
				{
					myDialog.dismiss();
					break;
				}
				default:
					break;
			}
		}
	};// i< end of mHandler
	// i< end of equ list

	/**
	 * OnCreate method.
	 */
	// c on create
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set to portrait orientation
		this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_power2111_bt_device_list);
		
		listView01 = (ListView) findViewById(R.id.cloudPower2111BTEquListListView);
		
		equInfoShareObj = new EquInfoShareObject();			// user info object
		usrName = equInfoShareObj.getUserName();			// get username
		passwd = equInfoShareObj.getPassword();				// get password
		ssid = equInfoShareObj.getSsid();
		
		// This 100 ms refresh is removed by the direct myOnStart call at the end of the online
		// branch. Without internet it stays queued and runs once.
		startRefreshPage(refreshPageTimeFirst);				// start device list page refresh
		
		if(!InternetConnection.checkInternetConnection(this))	// check internet access
		{	// c pop up alert dialog
			// i> prompt alert dialog about no internet connection
			AlertDialog.Builder builder1= new AlertDialog.Builder(this);	// alert dialog builder
			builder1.setTitle(R.string.quit_program);				// set alert dialog title
			builder1.setMessage(R.string.check_network);			// set prompting message
			// Not cancelable, so confirm is the only way out, and it finishes the activity.
			builder1.setCancelable(false);							// false for no back key
			builder1.setPositiveButton(R.string.confirm, 			// set positive reply action
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							finish();			// finish current activity
						}
					});
			builder1.create();
			builder1.show();						// display alert dialog
			// i< end of alert dialog
		}// i< end of alert dialog
		else		// have internet connection
		{
			deviceOnlineTime = System.currentTimeMillis();	// get current system time
			// An interval of 0 always sends, and it stamps deviceOnlineTime for the 60000 ms
			// throttle.
			sendDeviceOnline(0);			// send online notice
			// set admob view
			if(withAd)
			{
				// c admob
				// i> get admob and set
				// Create the adView
				adView = new AdView(this);			// admob view
				adView.setAdUnitId("YOUR_AD_UNIT_ID");		// set publish id   
				adView.setAdSize(AdSize.BANNER);			// set ad size
				LinearLayout layout = (LinearLayout)findViewById(R.id.cloudPower2111BTEquListAdmobLayout);			// by view to get admob layout
				layout.addView(adView);				// add ad view to layout

				AdRequest adRequest = new AdRequest.Builder()
				.build();			// begin send request
				adView.loadAd(adRequest);
				// i< end of get admob and set
				// i< end of admob
			}
			// initial time stamp
			operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
			// Both stamps start at creation time, so the first onResume timeout check measures
			// from onCreate.
			operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
			
			// c button onclick action
			// i> go to index page button
			Button backToIndex = (Button) findViewById(R.id.cloudPower2111BTListToIndexButton);
			backToIndex.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// go back to main page
					goMainPage();
				}
			});// i< end of go to index page button
			
			// c search button
			Button searchButton = (Button) findViewById(R.id.cloudPower2111BTSearchButton);
			searchButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// display progress dialog
					String equListTitle = getResources().getString(R.string.equ_list);
					String inSearch = new StringBuilder()
					.append(getResources().getString(R.string.searching))
					.append("...")
					.toString();
					
					// The scan is delayed by 1500 ms and runs on the main thread, so the progress
					// dialog below can be drawn before the blocking search starts.
					searchHandler.postDelayed(searchHandleFun, 1500);
					// display progress dialog 
					myDialog = ProgressDialog.show(CloudPower2111BTDeviceListActivity.this, 
												   equListTitle, 
												   Html.fromHtml("<big>"+inSearch+"</big>"), 
												   true);
					new Thread()
					{
						public void run() 
						{
							try
							{
								sleep(2000);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}.start();
				}// end of onClick
			});
			// i< end of search button
			
			myOnStart();
		}// i< end of operation
	}// end of onCreate
	
	/**
	 * search equipment to get ip method.<br>
	 * 
	 * Search equipment from LAN and show the found devices with their registration state in a dialog.<br>
	 */
	// c get IP and local server register
	public void searchFun()			// get IP and local server register
	{
		// c stop refresh page
		stopRefreshPage();
		
		// c search equipment to get ip
		SearchTool st = new SearchTool();
		Hashtable<String, String> equTable = st.scanEqu(equTypeId);		// get all equipment from LAN
		// The socket is closed as soon as the scan returns. Only the returned table is used after
		// this.
		st.closeSocket();

		int arrSize = (equTable != null) ? equTable.size() : 0;
		String[] devIpArr = new String[arrSize];
		String[] devNameArr = new String[arrSize];
		String[] versionTypeArr = new String[arrSize];
		String[] devNetmaskArr = new String[arrSize];
		String[] devGatewayArr = new String[arrSize];
		String[] devMacArr = new String[arrSize];
		String[] devSerialArr = new String[arrSize];
		String[] devTypeArr = new String[arrSize];
		String[] devRegStateArr = new String[arrSize];
		String[] connectWithServerArr = new String[arrSize];
		String[] networkModeArr = new String[arrSize];
		int j = 0;
	
		// c get all ip
		if(equTable != null)	// has equipment
		{// equipment list table is not null
			Iterator<?> iterator = equTable.keySet().iterator();
			while(iterator.hasNext())		// get ip loop
			{
				Object i = iterator.next();		// get index object
				String getIP = String.valueOf(i);		// get ip
				String getStr = String.valueOf(equTable.get(String.valueOf(i)));
			
				// Removes every slash from the key text, so only the address characters remain for
				// display and for the match below.
				getIP = getIP.replaceAll("/", "");		// replace string
				devIpArr[j] = getIP;		// set IP array
				// The value is space-separated. The fields in order are name, version, netmask,
				// gateway, MAC, type, serial, registration state, server connection and network
				// mode. An entry with fewer than 10 fields still counts as a device, but its
				// fields stay null.
				String[] tmpArr = getStr.split(" ");
				
				if(tmpArr.length >= 10)
				{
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
			
				j++;
			}
		}// i< end of equipment list talbe is not null
		// i< end of get all ip
		
		final int devCount = j;
		final String[] tmpIpArr = devIpArr;
		final String[] tmpSerArr = devSerialArr;
		final String[] tmpNetmaskArr = devNetmaskArr;
		final String[] tmpGatewayArr = devGatewayArr;
		final String[] tmpNetworkModeArr = networkModeArr;
	
		// Sized to the count of entries read, so each index k lines up with devIpArr and
		// devSerialArr.
		final String[] areas = new String[j];		// array to store area
	
		// c get area information
		for(int k = 0 ; k < j ; k++)		// get zone loop
		{
			StringBuilder builder = new StringBuilder();		// dialog item text
			
			String serialLine = new StringBuilder()
			.append(getResources().getString(R.string.serial_number))
			.append(" ")
			.append(devSerialArr[k])
			.append("\n")						// new line
			.toString();
			builder.append(serialLine);		// append serial number
			
			String ipLine = new StringBuilder()
			.append("IP: ")
			.append(devIpArr[k])
			.append("\n")						// new line
			.toString();
			builder.append(ipLine);		// append IP
			
			// query register state from server
			String devRegState = mhp.getCloudPowerRegStateBySerialNumberFromServer(new StringBuilder()
																			   .append(serverWebPostUrl)
																			   .append("CloudPowerHttpPostDevRegStateGet.php")
																			   .toString(), 
																				   equTypeId, 
																				   devSerialArr[k]);
			String showByUser = mhp.getCloudPowerDevShowByUser(new StringBuilder()
					   .append(serverWebPostUrl)
					   .append("CloudPowerHttpPostDevShowByUserStateGet.php")
					   .toString(), 
						   equTypeId, 
						   devSerialArr[k]);
			// The registration state is added to the row label only when both server queries
			// answer. The label keeps the serial and IP either way.
			if((devRegState != null)&&(showByUser != null))	// has registration state information
			{// has registration state information
				String s = "";
				
				// transfer registration state to value easy to recognize
				switch(devRegState)
				{
					// Only "1" counts as registered. Any other value, including an empty string,
					// is shown as not registered.
					case "1":
					{
						s = getResources().getString(R.string.yes);
						break;
					}
					default:
					{
						s = getResources().getString(R.string.no);
						break;
					}
				}// i< end of transfer registration state to value easy to recognize
				
				String cloudState = new StringBuilder()
				.append(getResources().getString(R.string.register))
				.append(" ")
				.append(s)
				.toString();
				builder.append(cloudState);		// append cloud state information
			}// i< end of has registration state information
			
			areas[k] = builder.toString();
		}// i< end of get zone loop
		// i< end of get area information
	
		// c set alert dialog for device setting option
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(R.string.equ_list)
				.setItems(areas, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// c display setting option
						AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudPower2111BTDeviceListActivity.this);
						for(int i=0 ; i<devCount ; i++)
						{
							// The tapped row is mapped back to its device by its index: row k was
							// built from device k.
							if(i == which)
							{
								final String tmpIP = tmpIpArr[i];
								final String tmpSerial = tmpSerArr[i];
								final String tmpNetmask = tmpNetmaskArr[i];
								final String tmpGateway = tmpGatewayArr[i];
								final String tmpNetworkMode = tmpNetworkModeArr[i];
								
								// query from server whether the device is registered
								String devRegState = mhp.getCloudPowerRegStateBySerialNumberFromServer(new StringBuilder()
																									   .append(serverWebPostUrl)
																									   .append("CloudPowerHttpPostDevRegStateGet.php")
																									   .toString(), 
																										   equTypeId, 
																										   tmpSerial);
								
								if(devRegState != null)	// has registration state information
								{// has registration state information
									// c show setting option interface
									// i> show option dialog
									if(devRegState.equals("1"))	// device is already registered
									{// device is already registered
										builder1.setTitle(new StringBuilder()
										.append(getResources().getString(R.string.serial_number))
										.append(" ")
										.append(tmpSerial)
										.toString());
										
										final String[] items = new String[]
										{
												getResources().getString(R.string.search_str), 
												getResources().getString(R.string.setting)
										};
							
										builder1.setItems(items, new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog, int which) 
											{
												switch(which)
												{
													case 0:
													{
														// send UDP to device to make it blink
														SendMsgToDev smtd = new SendMsgToDev(tmpIP, 9999, 1);
														smtd.start();
													break;
													}
												
													case 1:
													{// device setting
														goNetworkSettingPage(tmpIP, 
																			 tmpNetmask, 
																			 tmpGateway, 
																			 tmpNetworkMode);
														break;
													}
												
													default:
														break;
												}// i< end of switch
											}
										});// end of set items
		
										builder1.setNegativeButton(getResources().getString(R.string.cancel), null)
										.create();
										builder1.show();
									}// i< end of device is already registered
									// i< end of show option dialog
									// i> show registration dialog
									else	// device is not registered yet
									{// device is not registered yet
										builder1.setTitle(new StringBuilder()
										.append(getResources().getString(R.string.serial_number))
										.append(" ")
										.append(tmpSerial)
										.toString());
										
										final String[] items = new String[]
				   				{
				   					getResources().getString(R.string.search_str), 
				   					getResources().getString(R.string.setting), 
				   					getResources().getString(R.string.reg_str)
				   				};
				   				
											builder1.setItems(items, new DialogInterface.OnClickListener() 
											{
												public void onClick(DialogInterface dialog, int which) 
												{
													switch(which)
													{
														case 0:
														{
															// send UDP to device to make it blink
															SendMsgToDev smtd = new SendMsgToDev(tmpIP, 9999, 1);
															smtd.start();
														break;
														}
													
														case 1:
														{// device setting
															goNetworkSettingPage(tmpIP, 
																				 tmpNetmask, 
																				 tmpGateway, 
																				 tmpNetworkMode);
														break;
														}
													
														case 2:
														{// device register
															// register base information
															GmtOffset go = new GmtOffset();
															// "0" is the starting value passed in. The offset
															// sent to the server is whatever
															// withServerGmtHourOffset returns.
															String gmtHourOffset = "0";
															gmtHourOffset = go.withServerGmtHourOffset(gmtHourOffset);
															// end of get register base information
															
															// register device to server
															String getResult = mhp.cloudPowerDevRegister(usrName, 
																						  				 passwd, 
																						  				 new StringBuilder()
																						  				 .append(serverWebPostUrl)
																						  				 .append("CloudPowerHttpPostDeviceRegister.php")
																						  				 .toString(), 
																						  				 equTypeId, 
																						  				 tmpSerial,
																						  				 gmtHourOffset);
															
															// The device is told to register only after the
															// server accepts. On any other reply nothing is sent
															// and no dialog appears.
															if(getResult.equals("success"))	// device register to server success
															{// device register to server success
																// send device register command to device
																String devIpAdress = tmpIP;
																String cmd = "cloudtimer set Reg yes";
																int port = 9999;
														
																final SendRegToDev srtd = new SendRegToDev(devIpAdress, port, cmd);
																srtd.start();
																try 
																{
																	// Blocks the main thread until the send thread ends,
																	// so getSendStatus reads a finished result.
																	srtd.join();
																} 
																catch (InterruptedException e) 
																{
																	e.printStackTrace();
																}
														
																int sendStatus = srtd.getSendStatus();
																String regShowStr = getResources().getString(R.string.reg_fail);
															
																if(sendStatus == 0)	// register success
																{// register success
																	regShowStr = getResources().getString(R.string.reg_success);
																}// i< end of register success
																else					// register fail
																{// register fail
																	// The server registration is rolled back when the
																	// device did not accept the command, so server and
																	// device agree.
																	unRegister(tmpSerial);		// unregister from server
																}// i< end of register fail
															
																AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2111BTDeviceListActivity.this);	// alert dialog builder
																builder1.setTitle(regShowStr);		// set confirm is success or fail
																builder1.setMessage(null);			// set prompt message
																builder1.setCancelable(false);		// false for no back key
																builder1.setPositiveButton(R.string.confirm, 
																 	  new DialogInterface.OnClickListener() 
																	  {
																		  public void onClick(DialogInterface dialog, int which) 
																		  {
																			  // refresh device list
																			  myOnStart();
																		  }
																	  });
																builder1.create();
																builder1.show();		// display alert dialog page
															}// i< end of device register to server success
														break;
														}
														default:
															break;
													}// i< end of switch
												}
											});// end of set items
				  		
											builder1.setNegativeButton(getResources().getString(R.string.cancel), null)
											.create();
											builder1.show();
										}// i< end of device is not registered yet
										// i< end of show registration dialog
									// i< end of show setting option interface
								}// i< end of has registration state information
							}
						}// i< end of display setting option
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
				
				// The list dialog is shown before the progress dialog is dismissed and the page
				// reloaded. The refresh loop stopped at the start of searchFun resumes through
				// myOnStart.
				ad.show();
		// i< end of set alert dialog for device setting option
	
		// c dismiss dialog
		myDismissDialog();
		// i< end of dismiss dialog
		
		myOnStart();
	}// i< end of get IP and local server register
	
	/**
	 * content menu method.<br>
	 * 
	 * display menu option on the upper right.<br>
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// inflate menu
		getMenuInflater().inflate(R.menu.cloud_gateway_rfdevice_list, menu);
		return true;
	}
	
	/**
	 * Device list update to application method.<br>
	 * 
	 * Get served registered devices result from server and add result set to display list.<br>
	 */
	// c func to generate program frame
	public void myOnStart()				// create activity
	{
		// stop refresh page
		stopRefreshPage();

		// c get equipment information
		int numOfDev = mhp.getCloudPowerNumberOfDevice(new StringBuilder()
													   .append(serverWebPostUrl)
													   .append("CloudPowerHttpPostNumberOfDeviceGet.php")
													   .toString(), 
														  usrName, 
														  ssid,
														  equTypeId);
		devArray = mhp.getCloudPowerDeviceInfoByUserName(new StringBuilder()
														 .append(serverWebPostUrl)
														 .append("CloudPowerHttpPostDeviceInfoGet.php")
														 .toString(), 
															 usrName, 
															 ssid,
															 equTypeId);
		// The error toast appears only when the server reports a nonzero device count but the
		// detail query returned null. A count of zero with a null array shows an empty page and no
		// toast.
		if((devArray == null)&&(numOfDev != 0))
		{
			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		}
		
		if(numOfDev == 0)
		{
			cleanDevicePage();
		}
		
		if(devArray != null)
		{
			sendDeviceOnline(sendOnlineTime);				// send online status to server
			
			// The row list is replaced by a fresh empty list before the loop appends. Rows from
			// earlier refreshes therefore never pile up in the adapter.
			cleanDevicePage();
			
			// All of these arrays are sized to the returned array and filled in the same order as
			// the list rows. The click handlers rely on a row position being the index into each
			// of them.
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
			// tmpSerialArr keeps its 20 starting slots unless more devices arrive. It is never
			// shrunk, so entries past the current count can belong to an earlier refresh.
			if(devArray.length() > 20)
			{		// redefine
				tmpSerialArr = new String[devArray.length()];
			}
			try 
			{
				// A missing key or a non-object entry throws inside this loop and is swallowed
				// below. Rows added before that point stay in the list, and the remaining slots of
				// the arrays stay null.
				for(int i=0;i<devArray.length();i++)		// get information form JSONArray
				{
					jsonObject = (JSONObject)devArray.opt(i);
					tmpEquName = jsonObject.getString("device_name");
					tmpSerialNum = jsonObject.getString("dev_serial");
					// c get whether device is online to server
					tmpOnlineState = jsonObject.getString("connectionState");
					// i> get port state
					tmpPortState = jsonObject.getString("portState");
					// i< end of get port state
					// i> get local mode
					tmpLocalMode = jsonObject.getString("local_mode");
					// i< end of get local mode
					// i> get voltage
					tmpVoltage = jsonObject.getString("voltage");
					// i< end of get voltage
					// i> get current limit by alarm
					tmpCurrentLimit = jsonObject.getString("currentLimitByAlarm");
					// i< end of get current limit by alarm
					// i> get timezone
					timezone = jsonObject.getString("timezone");
					// i< end of get timezone
					// i> get alert state
					alertState = jsonObject.getString("alertState");
					// i< end of get alert state
					// i> get electric bill
					electricBill = jsonObject.getString("electric_bill");
					// i< end of get electric bill
					tmpSerialArr[i] = tmpSerialNum;
									
					HashMap<String, Object> item = new HashMap<String, Object>();
					devSerial[i] = tmpSerialNum;
					devName[i] = tmpEquName;
					// The raw server value is kept for the offline check in the click handler. The
					// translated text in tmpConnectionStatus is only for display.
					connectionStatus[i] = tmpOnlineState;
					tmpConnectionStatus[i] = (tmpOnlineState.equals("online"))?getResources().getString(R.string.online_state):getResources().getString(R.string.offline_state);
					portStatusPics[i] = (tmpPortState.equals("on"))?R.drawable.power_on_icon_2:R.drawable.power_off_icon_2;
					alertStateArr[i] = alertState;
					// A "normal" alert state shows an empty line. Every other value shows the
					// overload text, while the click handler tests the raw value
					// "electricOverload".
					tmpAlertStateArr[i] = (alertState.equals("normal"))?"":getResources().getString(R.string.electric_overload_state);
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
									
					// add back to list
					list.add(item);
				}// i< end of get information form JSONArray
			} 
			catch (Exception e1) 
			{}
		
			adapter = new SimpleAdapter(this,
									list,			// data source
									R.layout.equ_status_listview,		// ListItem XML
									new String[] {"devName", "devSerial", "connectionStatus", "alertState", "portStatusPic"} ,		// dynamic array and corresponding elements
									new int[] {R.id.equStatusListviewEquNameTextView, R.id.equStatusListviewSerialNumberTextView, R.id.equStatusListviewConnectionStatusTextView, R.id.equStatusListviewAlertStateTextView, R.id.equStatusListviewPortStatusImageView}		// ListItem XML file ID
										);		// correspondence between binding data to layout

			// add and generate rule
			listView01.setAdapter(adapter);		// wrap list with adapter
			listView01.setOnItemClickListener(new AdapterView.OnItemClickListener()			// device list on click
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					//if device is offline
					if(connectionStatus[position].equals("offline"))
					{	// c prompt device is offline
						// i> prompt device offline dialog
						AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2111BTDeviceListActivity.this);	// alert dialog builder
						builder1.setTitle(devName[position]);			// device name on dialog title
						builder1.setMessage(R.string.dev_is_offline);				// set device offline message
						builder1.setCancelable(false);							// false for no back key
						builder1.setPositiveButton(R.string.confirm, 			// set positive reply action
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
									}
								});
						builder1.create();
						builder1.show();
						// i< end of prompt device offline dialog
					}
					else if(alertStateArr[position].equals("electricOverload"))
					{	// c prompt device is in electric overload state
						// i> prompt device electric overload dialog
						AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2111BTDeviceListActivity.this);	// alert dialog builder
						builder1.setTitle(devName[position]);			// device name on dialog title
						builder1.setMessage(R.string.device_is_in_electrical_overload_state);				// set electric overload message
						builder1.setCancelable(false);							// false for no back key
						builder1.setPositiveButton(R.string.confirm, 			// set positive reply action
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
									}
								});
						builder1.create();
						builder1.show();
						// i< end of prompt device electric overload dialog
					}// i< end of prompt device is in electric overload state
					else						// enter equipment status
					{	// c enter equipment status page
						// stop refresh page
						stopRefreshPage();
						// The pending search is removed so it cannot run after this activity
						// finishes.
						searchHandler.removeCallbacks(searchHandleFun);
						
						MyGetDevIP myGetDevIP = new MyGetDevIP(equTypeId, 
															   devSerial[position]);
						// The IP lookup thread is started but not waited for before the next page
						// opens.
						myGetDevIP.start();
						
						Intent intent = new Intent(CloudPower2111BTDeviceListActivity.this , CloudPower2111BTEquipmentSettingActivity.class);					// new intent
						intent.putExtra("EquName", devName[position]);			// attach equipment name to next page
						intent.putExtra("DevSerial", devSerial[position]);		// attach equipment serial number to next page
						intent.putExtra("OnlineState", connectionStatus[position]);			// add device online state to next page
						intent.putExtra("PortState", portStateArr[position]);		// add port state to next page
						intent.putExtra("LocalMode", localModeArr[position]);		// add local mode to next page
						intent.putExtra("Voltage", voltageArr[position]);			// add voltage to next page
						intent.putExtra("CurrentLimit", currentLimitArr[position]);		// add current limit to next page
						intent.putExtra("timezone", timezoneArr[position]);		// add timezone to next page
						intent.putExtra("electricBill", electricBillArr[position]);
						startActivity(intent);		// go to equipment status page
						// Finishing here means Back on the next page does not return to this list.
						finish();
					}// i< end of enter equipment status page
				}
			});
		
			// c listener of long press
			listView01.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()// long click listener
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) 			// list long click
				{
					// Captured for the confirm callback, which runs after this method has
					// returned.
					final int positionFinal = position;
					// prompt user to decide whether to delete the device
					AlertDialog.Builder builder1= new AlertDialog.Builder(CloudPower2111BTDeviceListActivity.this);	// alert dialog builder
					builder1.setTitle(R.string.del_device);					// set dialog title
					builder1.setMessage(devName[position]);					// equipment name into the message
					builder1.setCancelable(false);							// false for no back key
					builder1.setPositiveButton(R.string.confirm, 			// set positive reply action
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										mhp.sendCloudPowerEquipmentDel(new StringBuilder()
																	   .append(serverWebPostUrl)
																	   .append("CloudPowerHttpPostEquDel.php")
																	   .toString(), 
																		  usrName, 
																		  ssid, 
																		  equTypeId,
																		  devSerial[positionFinal], 
																		  "yes");
										// update page
										myOnStart();
									}
								});
					builder1.setNegativeButton(R.string.cancel, 
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
									}
								});
					builder1.create();
					builder1.show();		// display alert dialog
					return true;
				}
			});// i< end of listener of long press
		
			initPage = 0;
			// i< end of set scan result and list button to listview
		}
		// myOnStart ends by queuing itself again in 2000 ms through refreshPageRunnable. Because
		// it also removes any queued run at its start, calling it directly never leaves two
		// refresh chains pending.
		startRefreshPage(refreshPageTime);
		// i< end of get equipment information
	}// i< end of func to generate program frame
	
	/**
	 * On back key press method.<br>
	 * 
	 * On back key press action with back to main page.<br>
	 */
	// c on back key press action
	public void onBackPressed()				// on back key press action
	{
		// Back always opens the member index page instead of returning through the activity stack.
		goMainPage();
	}// i< end of on back key press
	
	/**
	 * back to main page method.<br>
	 * 
	 * Back to previous page.<br>
	 */
	// c back to last activity
	public void goMainPage()
	{
		// stop refresh page
		stopRefreshPage();
		searchHandler.removeCallbacks(searchHandleFun);
		
		Intent intent = new Intent(CloudPower2111BTDeviceListActivity.this , MemberIndexActivity.class);		// new intent
		startActivity(intent);		// back to last activity
		finish();
	}// i< end of go back to main activity

	/**
	 * device unregister method.<br>
	 * 
	 * Device unregister.<br>
	 * 
	 * @param devSerial device serial number
	 */
	// c device unregister
	public void unRegister(String devSerial)
	{
		mhp.cloudPowerDevUnRegister(usrName, 
									passwd, 
									new StringBuilder()
									.append(serverWebPostUrl)
									.append("CloudPowerHttpPostDeviceUnRegister.php")
									.toString(), 
									equTypeId,
									devSerial);
	}// i< end of device unregister
	
	
	// c functions of refresh page
	/**
	 * start refresh page method.<br>
	 * 
	 * Set handler timer to post refresh runnable.<br>
	 * 
	 * @param refresTime refresh handler timer setting
	 */
	// c start refresh page
	public void startRefreshPage(int refresTime)
	{
		refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);
	}// i< end of start refresh page
	
	/**
	 * stop refresh page method.<br>
	 * 
	 * Stop refresh page runnable running.<br>
	 */
	// c stop refresh page
	public void stopRefreshPage()
	{
		refreshPageHandler.removeCallbacks(refreshPageRunnable);
	}// i< end of stop refresh page
	// i< end of functions of refresh page
	
	/**
	 * network setting page method.<br>
	 * 
	 * Go to network setting page.<br>
	 * 
	 * @param ip device ip
	 * @param netmask device netmask
	 * @param gateway device gateway
	 * @param networkMode device network mode
	 */
	// c go to network setting page
	public void goNetworkSettingPage(String ip, 
									 String netmask, 
									 String gateway, 
									 String networkMode)
	{
		stopRefreshPage();
		searchHandler.removeCallbacks(searchHandleFun);
		
		Intent intent = new Intent(CloudPower2111BTDeviceListActivity.this , NetworkSettingActivity.class);		// new intent
		
		intent.putExtra("FromActivity", "CloudPower2111BTDeviceListActivity");
		intent.putExtra("IP", ip);
		intent.putExtra("Netmask", netmask);
		intent.putExtra("Gateway", gateway);
		intent.putExtra("NetworkMode", networkMode);
		startActivity(intent);		// go to network setting page
		// Finishing here means the network setting page does not return to this list on Back.
		finish();
	}// i< end of go to network setting page
	// i< end of func of go to network setting page
	
	// c on pause
	/*
	 * when pausing the activity
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Refreshing stops while paused, so no server queries run in the background. onResume
		// restarts it.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
		// stop refresh page
		stopRefreshPage();
	}// i< end of on pause
	
	// c on resume
	/*
	 * When resume the activity
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// When the pause-to-resume gap counts as a timeout, the user is logged out instead of the
		// list being refreshed.
		if(operationTimeout.checkTimeout())
		{
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
		else
		{
			// A normal resume restarts refreshing after 100 ms.
			startRefreshPage(refreshPageTimeFirst);
		}
	}// i< end of on resume
	
	// c go to login page
	/**
	 * login page method.<br>
	 * 
	 * Go to login page.<br>
	 */
	// c go login page
	public void goLoginMainPage()
	{
		stopRefreshPage();
		
		Intent intent = new Intent(CloudPower2111BTDeviceListActivity.this , MainActivity.class);
		// The server logout is sent before the login page opens, using the current user name and
		// ssid.
		mhp.memberLogout(new StringBuilder()
				  		 .append(serverWebPostUrl)
				  		 .append("CloudPowerHttpPostMemberLogout.php")
				  		 .toString(), 
					  	 usrName, 
					  	 ssid);
		startActivity(intent);
		finish();
	}// i< end of go to login page
	// i< end of go to login page
	
	// c send online notice
	/**
	 * Send online method.<br>
	 * 
	 * Send online status notice to server periodly.<br>
	 * 
	 * @param onlineTime ensure online time over
	 */
	// c send device online notice
	public void sendDeviceOnline(long onlineTime)
	{
		// Sends only when at least onlineTime ms have passed since the last send. For example, a
		// last send at 10000 ms with now at 65000 ms gives 55000, which is under 60000, so nothing
		// is sent. Passing 0 always sends.
		if(System.currentTimeMillis()-deviceOnlineTime>=onlineTime)
		{
			// send list response online
			mhp.sendCloudPowerActionNotice(new StringBuilder()
										  .append(serverWebPostUrl)
										  .append("CloudPowerHttpPostActionNotice.php")
										  .toString(), 
											usrName, 
											ssid, 
											"0", 
											equTypeId, 
											"online");
			deviceOnlineTime = System.currentTimeMillis();
		}
	}// i< end of send device online notice
	// i< end of send online notice
	
	/**
	 * Clean info on device list method.<br>
	 * 
	 * Clean information on device list.<br>
	 */
	// c clean information on device list
	public void cleanDevicePage()
	{
		list = new ArrayList<HashMap<String, Object>>();
		// This local variable looks up the same list view as the static field. The list is empty,
		// so the key bindings here never draw a row.
		ListView listView01 = (ListView) findViewById(R.id.cloudPower2111BTEquListListView);
		adapter = new SimpleAdapter(this,
									list,			// data source
									R.layout.equ_status_listview,		// ListItem XML
									new String[] {"equName", "connectionStatus", "portStatusPic"} ,		// dynamic array and corresponding elements
									new int[] {R.id.equStatusListviewEquNameTextView, R.id.equStatusListviewConnectionStatusTextView, R.id.equStatusListviewPortStatusImageView}		// ListItem XML file ID
										);		// correspondence between binding data to layout

		// add and generate rule
		listView01.setAdapter(adapter);
	}// i< end of clean information on device list
	
	/**
	 * Dismiss wait searching dialog method.<br>
	 * 
	 * Dismiss wait searching dialog.<br>
	 */
	// c dismiss waiting searching dialog
	public void myDismissDialog()
	{
		Message msg = new Message();
		msg.what = DISMISS_DIALOG;
		// Dismissal goes through mHandler, so it runs after searchFun returns to the main loop.
		// myDialog must already be set by the search button, or this throws.
		mHandler.sendMessage(msg);
	}// i< end of dismiss waiting searching dialog
}// i< end of equipment list activity class
