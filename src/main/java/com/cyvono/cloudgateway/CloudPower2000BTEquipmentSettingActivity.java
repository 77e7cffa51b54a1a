/*
 * Shows the settings screen for one CloudPower 2000 BT unit, whose serial, name and timezone come
 * from the launching intent, with buttons that list the Bluetooth devices attached to it. When the
 * network is up, onCreate starts a MyGetDevIP lookup for the unit and may offer to post a new GMT
 * offset to the server. goIrPage and goSensorPage then fetch the attached-device list, either
 * straight from the unit's IP on port 9999 or by HTTP post. They filter the MACs by a type code
 * and show them in a picker that stores the chosen MAC in equInfoShareObj before opening the
 * detail screen. operationTimeout is stamped in onCreate and onPause and checked in onResume,
 * which logs out on timeout.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class CloudPower2000BTEquipmentSettingActivity extends Activity {
	/**
	 * Created in onCreate, which reads the user name and ssid from it; the pickers write the
	 * operation IP and the selected MAC into it before starting the next screen.
	 */
	public EquInfoShareObject equInfoShareObj;
	
	MyHttpPost mhp = new MyHttpPost();
	/**
	 * Sent with the timezone and BLE-list posts and passed to MyGetDevIP, so all requests from
	 * this screen name the same device type.
	 */
	int equTypeId = CloudPowerDevTypeEnum.cloudPower2000btS.Getid();
	String _devSerialNumber = new String();
    String _devName = new String();
    String serverGmtOffset = "0";
    String usrName = new String();
    String ssid = new String();
    
    CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Read during field initialisation, before onCreate runs; each request appends its own
	 * endpoint name to this base.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	OperationTimeout operationTimeout = new OperationTimeout();
	
	int loadingSleepTime = 300;
	
	String selectMac = new String();
	ProgressDialog myDialog = null;
	/**
	 * Created and started only in onCreate's online branch, the same branch that wires the buttons
	 * leading to goIrPage and goSensorPage, which read getRecIp from it.
	 */
	MyGetDevIP myGetDevIP;
	/**
	 * areas holds the raw MACs of the last picker built and newAreas the labels at the same
	 * indexes; the click handlers index areas with the tapped position, so both are rebuilt
	 * together each time.
	 */
	String areas[];
	String [] newAreas; 
	
	/**
	 * Message code that mHandler answers by closing myDialog.
	 */
	private final int DISMISS_DIALOG = 1 ;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content, so this call
		// comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_power2000_bt_equipment_setting);
        
        equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		
		/* Check Internet */
		if(!InternetConnection.checkInternetConnection(this)){
			/* Show Dialog */
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(R.string.quit_program);
			builder.setMessage(R.string.check_network);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			     public void onClick(DialogInterface dialog, int which){
			    	 CloudPower2000BTEquipmentSettingActivity.this.finish();
			     }
			});
			builder.create(); 
			builder.show();
		} else {
		
			/* Reset timeout check time */
			operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
			operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
	        
	        final Intent i = getIntent();
	    	final String equName = i.getStringExtra("EquName");
	    	final String devSerial = i.getStringExtra("DevSerial");
	    	String timezone = i.getStringExtra("timezone");
	    	
			/* Timezone Setting Check */
    		GmtOffset offset = new GmtOffset();
    		final String gmtOffset = offset.withServerGmtHourOffset(serverGmtOffset);
	    	
	        _devSerialNumber = devSerial;
	    	_devName = equName;
	    	equInfoShareObj.setEquTypeId(equTypeId);
	    	// Integer.valueOf throws NumberFormatException if the "DevSerial" extra is missing or
	    	// not numeric, ending onCreate here.
	    	equInfoShareObj.setDevSerial(Integer.valueOf(_devSerialNumber));
	    	myGetDevIP= new MyGetDevIP(equTypeId,Integer.valueOf(_devSerialNumber));
	    	myGetDevIP.start();
	    	
	    	// The notice appears when the two parsed offsets are not the same Integer, for example
	    	// a "timezone" extra of "8" against a computed "0".
	    	if(Integer.valueOf(timezone) != Integer.valueOf(gmtOffset)){
				
				/* Show Dialog */
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				builder.setTitle(R.string.equ_setting);
				builder.setMessage(R.string.timezone_change_notice);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				     public void onClick(DialogInterface dialog, int which){
				    	 // Yes posts the computed offset with user, ssid, serial and type to the
				    	 // timezone endpoint; No only closes the dialog.
				    	 mhp.sendCloudPowerTimezoneSetting(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostTimezoneSetting.php").toString(),usrName,ssid,_devSerialNumber,equTypeId,gmtOffset);
				     }
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
				     public void onClick(DialogInterface dialog, int which){
				    	 
				     }
				});
				builder.create(); 
				builder.show();
			}
	    	
			/* back to list */
			Button btn = (Button) this.findViewById(R.id.cloudPower2000BTEquSettingBackBtn);
			btn.setOnClickListener(new Button.OnClickListener(){
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					goListPage();
				}
				});
			
			/* Select setting type */
			Button setting2001_btn = (Button) this.findViewById(R.id.cloudPower2000BTEquSetting2001Button);
			setting2001_btn.setOnClickListener(new Button.OnClickListener(){
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// "TH" and "CO/CH4" are the only strings goSensorPage maps to its own BLE
					// code, title and screen.
					goSensorPage("TH");
				}
				});
			
			Button setting2003_btn = (Button) this.findViewById(R.id.cloudPower2000BTEquSetting2003Button);
			setting2003_btn.setOnClickListener(new Button.OnClickListener(){
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					goSensorPage("CO/CH4");
				}
				});
			
			Button setting2005_btn = (Button) this.findViewById(R.id.cloudPower2000BTEquSetting2005Button);
			setting2005_btn.setOnClickListener(new Button.OnClickListener(){
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					goIrPage();
				}
				});
		}
    }
	
	@Override
    public void onBackPressed() {
		// Back does not return to the previous task entry; it opens the device list and finishes
		// this screen.
		goListPage();
	}
	
	/** enter EquList Page */
	public void goListPage(){
			Intent intent = new Intent(CloudPower2000BTEquipmentSettingActivity.this, CloudPower2000BTDeviceListActivity.class);
			CloudPower2000BTEquipmentSettingActivity.this.startActivity(intent);
	    	finish();
	}
	
	/** enter HomePage */
	public void goHomePage(){
		Intent intent = new Intent(CloudPower2000BTEquipmentSettingActivity.this, MemberIndexActivity.class);
		CloudPower2000BTEquipmentSettingActivity.this.startActivity(intent);
    	finish();
	}
	
	/** enter MainPage and logout */
	public void goLoginMainPage(){
		Intent intent = new Intent(CloudPower2000BTEquipmentSettingActivity.this, MainActivity.class);
		// The logout request is posted before the login screen is started and this one finished.
		mhp.memberLogout(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostMemberLogout.php").toString(), usrName, ssid);
		CloudPower2000BTEquipmentSettingActivity.this.startActivity(intent);
    	finish();
	}
	
	/**
	 * Builds the IR picker from the attached-device list filtered with type code "3", following
	 * the same fetch steps as goSensorPage.
	 */
	public void goIrPage(){
		String ret = null;
		// A null IP means the unit's address is not known yet, so the list is requested through
		// the web server instead.
		String ip = myGetDevIP.getRecIp();
		System.out.println("ip: "+ ip);
		if(ip!=null){
			equInfoShareObj.setOperationIp(ip);
			CloudPowerManagerTool ct = new CloudPowerManagerTool(ip,9999,CloudPowerManagerEnum.cloudTimerGetBle.Getid(),"");
	    	ct.start();
	    	try{
    			// Spins until the tool reports a send state of zero or more; the click handler
    			// does not return before then.
    			while (ct.getSendState() < 0 ){}
    		}catch(Exception exception){
    			exception.printStackTrace();
    		}
	    	ret = ct.getRecMsg();
		}else{
			ret = mhp.CloudPowerHttpPostBLEDeviceGet(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostBLEDeviceGet.php").toString(), usrName, ssid, _devSerialNumber, equTypeId);
		}
		
		
    	// A null reply shows no picker at all.
    	if (ret != null) {
    		MyJsonParser  myJsonParser = new MyJsonParser();
	    	String [] macArr = null;
	    	macArr = myJsonParser.getAllMacBybID(ret, "3",1);
	    	
	    	String cancelStr = getResources().getString(R.string.cancel);
	    	areas = macArr;
	    	
	    	int count = areas.length;
	    	newAreas = new String[count];
	    	for (int i = 0; i < newAreas.length; i++) {
	    		// One post per MAC fetches a label; an empty reply keeps the MAC, so areas
	    		// {"m1","m2"} with replies "Kitchen" and "" gives labels {"Kitchen","m2"}.
	    		String ret1 = mhp.getBleDeviceInfo(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostBleDeviceInfoGet.php").toString(), usrName, ssid, areas[i]);
        		if(!ret1.equals("")){
        			newAreas[i] = ret1;
        		}else{
        			newAreas[i] = areas[i];
        		}
    		}
	    	
			AlertDialog myAlertDialog = new AlertDialog.Builder(CloudPower2000BTEquipmentSettingActivity.this)
				.setTitle(R.string.ir_device)
				.setItems(newAreas, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which indexes areas, not the label array, so the stored value is
							// always a MAC. The empty entry of a unit without IR opens nothing.
							if(!areas[which].equals("")){
							equInfoShareObj.setSelectMac(areas[which]);
							equInfoShareObj.setOfflineBle(false);
							Intent intent = new Intent(CloudPower2000BTEquipmentSettingActivity.this ,IrTabHostActivity.class);
							CloudPower2000BTEquipmentSettingActivity.this.startActivity(intent);
							}
							dialog.dismiss();
						}
					}
				)
				.setNegativeButton(cancelStr,null)
				.create();
			myAlertDialog.show();
    	}
	}
	
	/**
	 * type selects the BLE code, dialog title and target screen; an unknown type filters with "4",
	 * leaves the title null and opens no screen.
	 */
	public void goSensorPage(final String type){
		String ret = null;
		String ip = myGetDevIP.getRecIp();
		if(ip!=null){
			equInfoShareObj.setOperationIp(ip);
			CloudPowerManagerTool ct = new CloudPowerManagerTool(ip,9999,CloudPowerManagerEnum.cloudTimerGetBle.Getid(),"");
	    	ct.start();
	    	try{
    			while (ct.getSendState() < 0 ){}
    		}catch(Exception exception){
    			exception.printStackTrace();
    		}
	    	ret = ct.getRecMsg();
		}else{
			ret = mhp.CloudPowerHttpPostBLEDeviceGet(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostBLEDeviceGet.php").toString(), usrName, ssid, _devSerialNumber, equTypeId);
		}
		
    	if (ret != null) {
    		MyJsonParser  myJsonParser = new MyJsonParser();
	    	String [] macArr = null;
	    	String bleType = "4";
	    	if(type.equals("TH")){
	    		bleType = "4";
	    	}else if(type.equals("CO/CH4")){
	    		bleType = "6";
	    	}
	    	macArr = myJsonParser.getAllMacBybID(ret, bleType,1);
	    	
	    	String cancelStr = getResources().getString(R.string.cancel);
	    	areas = macArr;
	    	
	    	int count = areas.length;
	    	newAreas = new String[count];
	    	for (int i = 0; i < newAreas.length; i++) {
	    		String ret1 = mhp.getBleDeviceInfo(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostBleDeviceInfoGet.php").toString(), usrName, ssid, areas[i]);
        		if(!ret1.equals("")){
        			System.out.println("get ret: "+ ret1);
        			newAreas[i] = ret1;
        		}else{
        			System.out.println("areas[i]: "+ areas[i]);
        			newAreas[i] = areas[i];
        		}
    		}
	    	String titleStr = null;
	    	if(type.equals("TH")){
	    		titleStr = getResources().getString(R.string.th_device);
	    	}else if(type.equals("CO/CH4")){
	    		titleStr = getResources().getString(R.string.co_device);
	    	}
	    	
			AlertDialog myAlertDialog = new AlertDialog.Builder(CloudPower2000BTEquipmentSettingActivity.this)
				.setTitle(titleStr)
				.setItems(newAreas, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The MAC is stored before the type and empty-entry checks, so even a
							// tap that opens nothing overwrites the stored MAC.
							equInfoShareObj.setSelectMac(areas[which]);
							Intent intent = null;
							if(type.equals("TH")){
								intent = new Intent(CloudPower2000BTEquipmentSettingActivity.this ,SensorDetectTemperatureActivity.class);
							}else if(type.equals("CO/CH4")){
								intent = new Intent(CloudPower2000BTEquipmentSettingActivity.this ,SensorDetectCoCh4.class);
							}
							// For an unknown type or the empty entry of a unit without such
							// sensors no screen is opened, but the dialog still closes.
							if(intent != null && !areas[which].equals("")){
								CloudPower2000BTEquipmentSettingActivity.this.startActivity(intent);
							}
							
							dialog.dismiss();
						}
					}
				)
				.setNegativeButton(cancelStr,null)
				.create();
			myAlertDialog.show();
    	}
	}
	
	protected void onPause() {
		super.onPause();
		/* Operation Timeout check - pause counting */
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}
	
	protected void onResume() {
		super.onResume();
		/* Operation Timeout check - resume counting */
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// On timeout a toast is shown and goLoginMainPage posts a logout and returns to
		// MainActivity.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
	}
	
	/**
	 * Dismisses myDialog on DISMISS_DIALOG only when it exists and is showing; other codes are
	 * ignored.
	 */
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
           switch(msg.what){
           				case DISMISS_DIALOG:
           					if(myDialog!= null&&myDialog.isShowing()){ 
           						myDialog.dismiss();
           			        }
           					break;
           				default: 
           					break;
           }
        }
	};

	
	
}
