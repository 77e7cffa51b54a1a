/*
 * Shows and edits the settings of one power outlet device, whose name, serial, port state,
 * voltage, current limit, online and local-mode flags, timezone and electric bill arrive as intent
 * extras. onCreate fills the widgets from those extras and wires listeners that post changes
 * through MyHttpPost to PHP scripts under serverWebPostUrl. The voltage radio buttons and the
 * current spinner keep each other in step, capping the limit at 10 while 220 is chosen. The IR and
 * sensor pages first fetch attached BLE device MACs, from the device itself when its IP is known
 * and otherwise from the server. onPause and onResume feed operationTimeout, which on resume can
 * log the user out and open the login page.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

public class CloudPower2111BTEquipmentSettingActivity extends Activity {
	
	int refreshPageTimeFirst=10;	
	int refreshPageTime=2000;
	long inSettingSleepTime=2000;
	/**
	 * Created in onCreate; it is given the device type and serial there, and later the operation
	 * IP and the chosen BLE MAC.
	 */
	public EquInfoShareObject equInfoShareObj;
	MyHttpPost mhp=new MyHttpPost();
	MyGetDevIP myGetDevIP;
	/**
	 * Device type id sent with every server post from this page and handed to MyGetDevIP.
	 */
	int equTypeId=CloudPowerDevTypeEnum.cloudPower2111bt.Getid();
	String _devSerialNumber=new String();
	String _devName=new String();
	String serverGmtOffset="0";
	String _electricBill = "0";
	String usrName=new String();
	String ssid=new String();
	
	CloudPowerServerInfo cloudPowerServerInfo=new CloudPowerServerInfo();
	/**
	 * Base URL; each request appends the name of a PHP script to it.
	 */
	String serverWebPostUrl=cloudPowerServerInfo.getInfo("serverWebPostUrl");
	OperationTimeout operationTimeout=new OperationTimeout();
	/**
	 * Message code that myDismissDialog posts and mHandler matches before closing the progress
	 * dialog.
	 */
	private final int MSG_DISMISS_DIALOG=2;
	/**
	 * areas holds the MACs last listed by goIrPage or goSensorPage, and newAreas holds the label
	 * shown for each one at the same index. The dialog click handlers read areas by the clicked
	 * index, so the two arrays must keep the same order.
	 */
	String[] areas;
	String newAreas[];	
	boolean onSensorBtn=true;
	
	ArrayAdapter<String> adapter;
	/**
	 * Spinner position i shows the value i+1, so a limit becomes a position by subtracting one;
	 * this list has 15 entries for 110 V.
	 */
	String[] currentArray={"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
	/**
	 * Shorter 10-entry list used while 220 V is selected.
	 */
	String[] currentArray220={"1","2","3","4","5","6","7","8","9","10"};
	/**
	 * Limit last picked, kept so that switching the voltage can reselect it; it starts at 15.
	 */
	int lastCurrentValue=15;
	int loadingSleepTime=300;
	
	String selectMac = new String();
	
	/**
	 * Progress dialog shown while a port switch is sent; myDismissDialog closes it through
	 * mHandler.
	 */
	ProgressDialog myDialog=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_power2111_bt_equipment_setting);
		equInfoShareObj=new EquInfoShareObject();
		
		usrName=equInfoShareObj.getUserName();
		ssid=equInfoShareObj.getSsid();
		
		String netState = "on";
		if(InternetConnection.checkInternetConnection(this)){
			netState="on";
		}else{
			netState="off";
		}
			
		
		// Without a network only the quit dialog is built, so none of the listeners below exist
		// and confirming finishes the activity.
		if(netState.equals("off")){
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.check_network);				
			builder1.setCancelable(false);
			builder1.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			AlertDialog alert11 = builder1.create();
			alert11.show();				
		}else{	
			// Both stamps are set to now, so the timeout is measured from the moment this page
			// opens.
			operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
			operationTimeout.setResumeTime(System.currentTimeMillis()/1000);			
			Intent intent=this.getIntent();
			String equName=intent.getStringExtra("EquName");
			final String devSerial=intent.getStringExtra("DevSerial");
			String portState=intent.getStringExtra("PortState");
			String voltage=intent.getStringExtra("Voltage");
			String currentLimit=intent.getStringExtra("CurrentLimit");
			final String tmpOnlineState=intent.getStringExtra("OnlineState");
			final String tmpLocalMode=intent.getStringExtra("LocalMode");
			String timezone=intent.getStringExtra("timezone");
			String electricBill = intent.getStringExtra("electricBill");

			GmtOffset offset = new GmtOffset();
			// Offset derived from serverGmtOffset; it is compared with the device's timezone extra
			// below.
			final String gmtOffset = offset.withServerGmtHourOffset(serverGmtOffset);
			
			_devSerialNumber=devSerial;
			_devName=equName;

			equInfoShareObj.setEquTypeId(equTypeId);
			// Integer.valueOf throws NumberFormatException if the DevSerial extra is null or not a
			// decimal integer, so the page depends on that extra being present.
			equInfoShareObj.setDevSerial(Integer.valueOf(_devSerialNumber));
			
			// Started early so its IP lookup can run in parallel; goIrPage and goSensorPage fall
			// back to the server whenever getRecIp returns null.
			myGetDevIP=new MyGetDevIP(equTypeId,Integer.valueOf(_devSerialNumber));			
			myGetDevIP.start();
			
			// When the device's timezone extra differs from the computed offset, the user is asked
			// whether to push it. Yes posts the timezone setting, and No leaves the device as it
			// is.
			if(Integer.valueOf(timezone) != Integer.valueOf(gmtOffset)){
				
			
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(R.string.equ_setting);
				builder1.setMessage(R.string.timezone_change_notice);				
				builder1.setCancelable(false);
				builder1.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mhp.sendCloudPowerTimezoneSetting(serverWebPostUrl+"CloudPowerHttpPostTimezoneSetting.php", usrName, ssid, _devSerialNumber, equTypeId, gmtOffset);						
						}
					});
				builder1.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
				AlertDialog alert11 = builder1.create();
				alert11.show();
				
			}
					
			final Spinner spinner = (Spinner) findViewById(R.id.cloudPower2111BTEquSettingCurrentMaxSpinner);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currentArray);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Example: a CurrentLimit of "12" gives position 11, which shows "12". A value outside
			// 1 to 15 has no matching position.
			int current=Integer.valueOf(currentLimit);
			spinner.setSelection(current-1);
			setLastCurrentValue(current);
			
			final EditText equNameEditText=(EditText)this.findViewById(R.id.cloudPower2111BTEquSettingNameEditText);
			
			final ToggleButton portStateTb=(ToggleButton)findViewById(R.id.cloudPower2111BTEquSettingPortStateToggleButton);
			
			// Only "on" changes the toggle; any other value leaves the layout's default state and
			// icon.
			if(portState.equals("on")){
				portStateTb.setChecked(true);
				portStateTb.setBackgroundResource(R.drawable.power_on_icon2);
			}
			
			spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
				
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
				
				// The value is read from the selected item rather than from the position, because
				// values map to positions only through the one-based arrays.
				String tmpCurrentLimitByAlarm=spinner.getSelectedItem().toString();
				
				RadioButton rb220=(RadioButton)findViewById(R.id.cloudPower2111BTEquSettingRadioButton220);
				
				int current=Integer.valueOf(tmpCurrentLimitByAlarm);
				
				// 220V allows at most 10A
				if(rb220.isChecked()){
					// Example: with 220 checked and 12 picked, a toast warns the user, the spinner
					// is rebuilt on the 10-entry list, and position 9 ("10") is selected.
					if(current>10){
						Toast.makeText(getApplicationContext(), R.string.notice_voltage_is_220, Toast.LENGTH_LONG).show();
						adapter = new ArrayAdapter<String>(CloudPower2111BTEquipmentSettingActivity.this, android.R.layout.simple_spinner_item, currentArray220);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						spinner.setSelection(10-1);
					}
				}
					
				// Stores the value read at the start of this call, before any rebuild above.
				lastCurrentValue=Integer.valueOf(tmpCurrentLimitByAlarm);
			}

			@Override
				public void onNothingSelected(AdapterView<?> parent) {
				
			}
				
			});
			
			portStateTb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// connIslost starts at 1, so if the connectivity lookup throws, the tap is
					// handled as having no network.
					ConnectivityManager mConnectivity = null;
					int connIslost = 1;
					
					try{
						mConnectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = mConnectivity.getActiveNetworkInfo();
						
						 if (info == null || !info.isConnected()) {
							connIslost = 1;
						 	}else{	
						 		connIslost = 0;
						 	}
					}catch(Exception e1){
					}		
					
					if(connIslost==1){	
						AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudPower2111BTEquipmentSettingActivity.this);
						builder1.setTitle(R.string.quit_program);
						builder1.setMessage(R.string.check_network);				
						builder1.setCancelable(false);
						builder1.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								});
						AlertDialog alert11 = builder1.create();
						alert11.show();	
							
					}else if(tmpOnlineState.equals("online")){
			
							// Local mode blocks remote switching and shows only a toast; nothing
							// is posted.
							if(tmpLocalMode.equals("on")){
								Toast.makeText(getApplicationContext(), R.string.device_in_local_mode, Toast.LENGTH_LONG).show();
							}else{
								// The toggle's checked state gives the requested state. The icon
								// and progress text change right away, before the server post is
								// sent.
								String tmpPortState="off";
								String inSetting="";
								if(portStateTb.isChecked()){
									tmpPortState="on";
									portStateTb.setBackgroundResource(R.drawable.power_on_icon_2);	
									inSetting=getResources().getString(R.string.turn_on)+"...";
								}else{
									portStateTb.setBackgroundResource(R.drawable.power_off_icon_2);
									inSetting=getResources().getString(R.string.turn_off)+"...";
								}						

								mhp.sendCloudPowerEquPortStateChange(serverWebPostUrl+"CloudPowerHttpPostPortStateChange.php", usrName, ssid, _devSerialNumber, equTypeId, tmpPortState,"1");
								
								String settingTitle=getResources().getString(R.string.equ_setting);								
								
								// The dialog is indeterminate. A worker thread closes it after
								// inSettingSleepTime (2000 ms), whatever the server returns, so
								// the wait is a fixed delay.
								myDialog=ProgressDialog.show(CloudPower2111BTEquipmentSettingActivity.this, settingTitle, Html.fromHtml("<big>"+inSetting+"</big>"),true);
								new Thread(){
									public void run(){
										try{
											// The thread cannot touch the dialog itself, so it
											// goes through myDismissDialog. The finally block
											// still dismisses the dialog if sleep is interrupted.
											sleep(inSettingSleepTime);
										}catch (Exception e) {
											e.printStackTrace();
										}finally{
											myDismissDialog();
										}
									}
								}.start();								
							}			
					}else if(tmpOnlineState.equals("offline")){
						
						// An offline device cannot be switched; the dialog's confirm button only
						// closes it.
						AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudPower2111BTEquipmentSettingActivity.this);					
						builder1.setTitle(R.string.equ_setting);
						builder1.setMessage(R.string.notice_cant_control);
	
						builder1.setCancelable(false);
						builder1.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
				
									}
								});
						AlertDialog alert11 = builder1.create();
						alert11.show();	
					}				       
				}
			});
			
			RadioButton remoteStateButton=(RadioButton)findViewById(R.id.cloudPower2111BTRemoteStateRadioButton);
			// The remote radio is checked only for "off". The online radio is checked for "online"
			// and otherwise relabelled as offline.
			if(tmpLocalMode.equals("off")){
				remoteStateButton.setChecked(true);
			}
			
			RadioButton onlineStateButton=(RadioButton)findViewById(R.id.cloudPower2111BTOnlineStateRadioButton1);
			if(tmpOnlineState.equals("online")){
				onlineStateButton.setChecked(true);
			}else{
				onlineStateButton.setText(R.string.offline_state);
			}
			
			final RadioButton rb110=(RadioButton)findViewById(R.id.cloudPower2111BTEquSettingRadioButton110);
			final RadioButton rb220=(RadioButton)findViewById(R.id.cloudPower2111BTEquSettingRadioButton220);
			equNameEditText.setText(equName);
			EditText electricBillEditText=(EditText)findViewById(R.id.cloudPower2111BTEquipmentSettingElectricBillEditText);
			electricBillEditText.setText(electricBill);
			_electricBill = electricBill;
			// A voltage other than 110 or 220 leaves both radios unchecked, and the send button
			// then posts an empty voltage string.
			if(voltage.equals("110")){
				rb110.setChecked(true);				
			}else if(voltage.equals("220")){
				rb220.setChecked(true);
			}
			rb110.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going back to 110 restores the 15-entry list and reselects lastCurrentValue;
					// for example, 8 gives position 7.
					if(rb110.isChecked()){
						rb220.setChecked(false);
						
						adapter = new ArrayAdapter<String>(CloudPower2111BTEquipmentSettingActivity.this, android.R.layout.simple_spinner_item, currentArray);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						spinner.setSelection(lastCurrentValue-1);
						
					}
				}     
			});
			
			rb220.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is read before the list is swapped, so the warning reflects
					// the value the user had.
					final Spinner spinner = (Spinner) findViewById(R.id.cloudPower2111BTEquSettingCurrentMaxSpinner);
					String tmpCurrentLimitByAlarm=spinner.getSelectedItem().toString();
					if(rb220.isChecked()){
						rb110.setChecked(false);
					}
					
					int current=Integer.valueOf(tmpCurrentLimitByAlarm);
					if(current>10){				
						Toast.makeText(getApplicationContext(), R.string.notice_voltage_is_220, Toast.LENGTH_LONG).show();
					}	
					
					adapter = new ArrayAdapter<String>(CloudPower2111BTEquipmentSettingActivity.this, android.R.layout.simple_spinner_item, currentArray220);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Clamping keeps the selection inside the 10-entry list; for example, 13
					// becomes 10 and selects position 9.
					if(lastCurrentValue>10)
						{lastCurrentValue=10;}
					spinner.setSelection(lastCurrentValue-1);
						
				}     
			});
			
			Button cancelButton=(Button)this.findViewById(R.id.cloudPower2111BTEquSettingCancelButton);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {			
					goListPage();
				}
			});	
			
			Button backButton=(Button)this.findViewById(R.id.cloudPower2111BTListToIndexButton);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {		
					goHomePage();
				}
			});	
			
			Button sendButton=(Button)this.findViewById(R.id.cloudPower2111BTEquSettingSendButton);
			// Builds the whole settings post from the current widget state, including the port
			// toggle, rather than from the stored fields, and then opens the device list.
			sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {					
									
					final EditText equNameEditText=(EditText)findViewById(R.id.cloudPower2111BTEquSettingNameEditText);
					RadioButton rb110=(RadioButton)findViewById(R.id.cloudPower2111BTEquSettingRadioButton110);
					RadioButton rb220=(RadioButton)findViewById(R.id.cloudPower2111BTEquSettingRadioButton220);

					final Spinner spinner = (Spinner) findViewById(R.id.cloudPower2111BTEquSettingCurrentMaxSpinner);
					final ToggleButton portStateTb=(ToggleButton)findViewById(R.id.cloudPower2111BTEquSettingPortStateToggleButton);
					
					String tmpPortState=new String();
					String tmpVoltage=new String();
					
					String tmpEquName;
					
					EditText electricBillEditText=(EditText)findViewById(R.id.cloudPower2111BTEquipmentSettingElectricBillEditText);
					String electricBill = electricBillEditText.getText().toString();
					
					String tmpCurrentLimitByAlarm=spinner.getSelectedItem().toString();
					tmpEquName=equNameEditText.getText().toString();
					
					
					
					if(portStateTb.isChecked()){
						tmpPortState="on";
					}else{
						tmpPortState="off";
					}
					
					if(rb110.isChecked()){
						tmpVoltage="110";
					}else if(rb220.isChecked()){
						tmpVoltage="220";
					}	
					int current=Integer.valueOf(tmpCurrentLimitByAlarm);
					
					// With 220 V and a limit above 10, "10" is sent in place of the selected
					// value, as a second guard beside the spinner handlers.
					if(tmpVoltage.equals("220")&&current>10){
						
						mhp.sendCloudPowerEquSettingBySerialNumber(serverWebPostUrl+"CloudPowerHttpPostEquSetting.php",usrName, ssid, _devSerialNumber, equTypeId, tmpEquName, tmpPortState,tmpVoltage,"10",electricBill);
					}else{
						
						mhp.sendCloudPowerEquSettingBySerialNumber(serverWebPostUrl+"CloudPowerHttpPostEquSetting.php",usrName, ssid, _devSerialNumber, equTypeId, tmpEquName, tmpPortState,tmpVoltage,tmpCurrentLimitByAlarm,electricBill);
					}
					
					
					goListPage();
							
				}
			});	

			Button timerList=(Button)findViewById(R.id.cloudPower2111BTDeviceSettingTimerButton);
			timerList.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the serial from the intent extras together with the stored name, and
					// finishes this page.
					Intent intent=new Intent(CloudPower2111BTEquipmentSettingActivity.this,CloudPower2111BTTimerListActivity.class);
					intent.putExtra("devSerial", devSerial);	
					intent.putExtra("devName",_devName); 
					startActivity(intent);
					finish();
				}
				
			});
			
			Button toChartPage=(Button)findViewById(R.id.cloudPower2111BTChartButton);
			toChartPage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					goChartPage();
				}
			});
			
			// onSensorBtn starts true, so the sensor button is wired.
			if(onSensorBtn){
				Button sensorButton=(Button)findViewById(R.id.cloudPower2111BTDeviceSettingSensorButton);				
				sensorButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						String cancelStr=getResources().getString(R.string.cancel);
						// This local array shadows the field. The chosen label picks goIrPage for
						// IR, and goSensorPage with the same label for the others.
						final String[] areas = new String[]{"IR","TH","CO","CO/CH4"};   


						AlertDialog ad=new AlertDialog.Builder(CloudPower2111BTEquipmentSettingActivity.this).setTitle(R.string.sensor_select).setItems(areas, new DialogInterface.OnClickListener() {      
						    @Override      
						    public void onClick(DialogInterface dialog, int which) {      
						    	if(areas[which].equals("IR")){
						    		goIrPage();
						    	}else if(areas[which].equals("TH")){
						    		goSensorPage("TH");
						    	}else if(areas[which].equals("CO")){
						    		goSensorPage("CO");
						    	}else if(areas[which].equals("CO/CH4")){
						    		goSensorPage("CO/CH4");
						    	}
						      
						        dialog.dismiss();    
						    }      
						}).setNegativeButton(cancelStr, null).create();      
						        ad.show();
					}
					
					
				});
			}
			
			Button stratGetCurrentButton=(Button)findViewById(R.id.cloudPower2111BTStartGetCurrentButton);
			stratGetCurrentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goCurrentElectricPage();
				}				
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the device list instead of just closing this page.
		goListPage();
	}
	
	public void goListPage(){
		Intent intent=new Intent(this,CloudPower2111BTDeviceListActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * This does not finish, so back returns to this page.
	 */
	public void goCurrentElectricPage()
	{
		Intent intent=new Intent(this,CurrentElectricGetActivity.class);
		startActivity(intent);
	}
	
	public void goHomePage(){
		Intent intent=new Intent(this,MemberIndexActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void goLoginMainPage(){
		
		Intent intent=new Intent(this,MainActivity.class);
		
		// The server logout is posted before the main page is started and this one finished.
		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * The bill sent is the one captured from the intent in onCreate, not the text currently in the
	 * edit box.
	 */
	public void goChartPage(){
		Intent intent=new Intent(this,CloudPower2111BTElectricCurrentChartActivity.class);
		intent.putExtra("devSerial",_devSerialNumber);
		intent.putExtra("devName",_devName);
		intent.putExtra("electricBill",_electricBill);
		
		startActivity(intent);
		finish();
	}
	
	
	public void goIrPage(){
		// Uses the device IP when MyGetDevIP has found one and otherwise asks the server. It
		// parses the IR entries, labels each MAC with a server-side name, and shows a picker that
		// opens IrTabHostActivity.
		String ip=myGetDevIP.getRecIp();
		String ret = "";
		
		System.out.println("ip: "+ip);
		
		if(ip!=null){
			equInfoShareObj.setOperationIp(ip);
			
			// Sends the cloudTimerGetBle command with an empty payload to port 9999 of the device.
			// The reply is read once getSendState turns non-negative.
			CloudPowerManagerTool ct=new CloudPowerManagerTool(ip,9999,CloudPowerManagerEnum.cloudTimerGetBle.Getid(),"");
			ct.start();
			// wait until the request has been sent
			try{
				while(ct.getSendState()<0){}
			}
			catch (Exception e1) 
			{
				e1.printStackTrace();	               
			}
			ret=ct.getRecMsg();
			
		}
		else
		{			
			// Without an IP, the BLE device list for this serial comes from the server.
			ret=mhp.CloudPowerHttpPostBLEDeviceGet(serverWebPostUrl+"CloudPowerHttpPostBLEDeviceGet.php", usrName, ssid, _devSerialNumber, equTypeId);
		}
		
		// A null reply from either path means no dialog is shown.
		if(ret!=null){
			
			MyJsonParser myJsonParser=new MyJsonParser();   		
	   		// Passes "3" as the type filter for IR; goSensorPage uses 4, 5 and 6 for TH, CO and
	   		// CO/CH4.
	   		final String[] macArr=myJsonParser.getAllMacBybID(ret,String.valueOf(3),1);   		

	   		String cancelStr=getResources().getString(R.string.cancel);
	    	areas=macArr;

    		newAreas = new String[areas.length];

    		for(int i=0;i<newAreas.length;i++)
    		{    				    			
    			String bleName="";
    			// Makes one server request per MAC; an empty name falls back to showing the raw
    			// MAC.
    			bleName=mhp.getBleDeviceInfo(serverWebPostUrl+"CloudPowerHttpPostBleDeviceInfoGet.php", usrName, ssid, areas[i]);

    			if(!bleName.equals(""))
    			{    				
    				newAreas[i]=bleName;
    			}
    			else
    			{
    				newAreas[i]=areas[i];
    			}    		             
    		}

	    	AlertDialog ad=new AlertDialog.Builder(this).setTitle(R.string.ir_device).setItems(newAreas, new DialogInterface.OnClickListener() {      
	    	    @Override      
	    	    public void onClick(DialogInterface dialog, int which) {      
	    	    	// Empty MAC entries are still listed, but choosing one only closes the dialog.
	    	    	if(!areas[which].equals(""))
	    	    	{
		    	    	equInfoShareObj.setSelectMac(areas[which]);
		    	    	// The MAC is stored in the shared object and the offline flag cleared
		    	    	// before the IR page starts.
		    	    	equInfoShareObj.setOfflineBle(false);
		    	       Intent intent=new Intent(CloudPower2111BTEquipmentSettingActivity.this,IrTabHostActivity.class);
		    	       startActivity(intent);  	
	    	    	}
	    	        dialog.dismiss();    
	    	    }      
	    	}).setNegativeButton(cancelStr, null).create();      
	            ad.show();   
		}
		
		
	}
	
	/**
	 * Follows the same fetch, label and pick flow as goIrPage. The type string picks the BLE type
	 * filter, the dialog title and the activity to open.
	 */
	public void goSensorPage(final String type){
		
		String ip=myGetDevIP.getRecIp();
		String ret = "";
		if(ip!=null){
			equInfoShareObj.setOperationIp(ip);
			
			CloudPowerManagerTool ct=new CloudPowerManagerTool(ip,9999,CloudPowerManagerEnum.cloudTimerGetBle.Getid(),"");
			ct.start();
			// wait until the request has been sent
			try{
				while(ct.getSendState()<0){}
			}
			catch (Exception e1) 
			{
				e1.printStackTrace();	               
			}
			ret=ct.getRecMsg();
		}
		else
		{			
			ret=mhp.CloudPowerHttpPostBLEDeviceGet(serverWebPostUrl+"CloudPowerHttpPostBLEDeviceGet.php", usrName, ssid, _devSerialNumber, equTypeId);
		}
		
		if(ret!=null){
			
			MyJsonParser myJsonParser=new MyJsonParser();   		
	   		String[] macArr=null;
	   		
	   		// The default of 4 makes an unknown type filter like TH. Its title then stays null and
	   		// no intent is created, so the click only closes the dialog.
	   		int bleType=4;
	   		if(type.equals("TH")){
	   			bleType=4;
	   		}else if(type.equals("CO")){
	   			bleType=5;
	   		}else if(type.equals("CO/CH4")){
	   			bleType=6;
	   		}
	   		macArr=myJsonParser.getAllMacBybID(ret,String.valueOf(bleType),1);

	   		String cancelStr=getResources().getString(R.string.cancel);
	    	areas=macArr;

    		newAreas = new String[areas.length];

    		for(int i=0;i<newAreas.length;i++)
    		{    				    			
    			String bleName="";
    			bleName=mhp.getBleDeviceInfo(serverWebPostUrl+"CloudPowerHttpPostBleDeviceInfoGet.php", usrName, ssid, areas[i]);
    			
    			if(!bleName.equals(""))
    			{
    				
    				System.out.println("get ret: "+bleName);
    				newAreas[i]=bleName;
    			}
    			else
    			{
    				System.out.println("areas[i]: "+areas[i]);
    				newAreas[i]=areas[i];
    			}    		             
    		}
	    	
	    	String titleStr=null;
	    	
	    	if(type.equals("TH")){
	    		titleStr=getResources().getString(R.string.th_device);
	    	}else if(type.equals("CO")){
	    		titleStr=getResources().getString(R.string.co_device);
	    	}else if(type.equals("CO/CH4")){
	    		titleStr=getResources().getString(R.string.co_ch4_device);
	    	}

	    	AlertDialog ad=new AlertDialog.Builder(this).setTitle(titleStr).setItems(newAreas, new DialogInterface.OnClickListener() {      
	    	    @Override      
	    	    public void onClick(DialogInterface dialog, int which) {      
	    	    	if(!areas[which].equals(""))
	    	    	{
		    	    	equInfoShareObj.setSelectMac(areas[which]);
		    	    	
		    	    	Intent intent = null;
		    	    	
		    	    	if(type.equals("TH")){
		    	    		intent=new Intent(CloudPower2111BTEquipmentSettingActivity.this, SensorDetectTemperatureActivity.class);
		    	    	}else if(type.equals("CO")){
		    	    		intent=new Intent(CloudPower2111BTEquipmentSettingActivity.this, SensorDetectCo.class);
		    	    	}else if(type.equals("CO/CH4")){
		    	    		intent=new Intent(CloudPower2111BTEquipmentSettingActivity.this, SensorDetectCoCh4.class);
		    	    	}
		    	    	
		    	    	if(intent!=null)
		    	    		{startActivity(intent);}			    	       
	    	    	}
	    	        dialog.dismiss();    
	    	    }      
	    	}).setNegativeButton(cancelStr, null).create();      
	            ad.show();   
		}
		
		
	}
	
	protected void onPause() {
		super.onPause();
		// Records the pause time in seconds, in the same unit used in onCreate and onResume.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}
	
	protected void onResume() {
		super.onResume();
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);	
		// If checkTimeout reports a timeout from the recorded stamps, a toast is shown and the
		// user is logged out to the main page.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
	}
	
	public void setLastCurrentValue(int current)
	{
		lastCurrentValue=current;
	}
	
	/**
	 * Runs on the worker thread from the port toggle and hands the dismissal to mHandler.
	 */
	public void myDismissDialog()
	{		
        Message msg = new Message();
        msg.what = MSG_DISMISS_DIALOG;
        mHandler.sendMessage(msg);		
	}
	
	/**
	 * Built with the no-argument constructor during activity construction, so it handles messages
	 * on the main thread's looper, where dialogs may be changed.
	 */
	Handler mHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			switch (msg.what) {  
				case MSG_DISMISS_DIALOG:
					// The null check covers a message arriving before any dialog exists, and
					// isShowing skips a dialog that is already closed.
					if(myDialog!=null&&myDialog.isShowing()){ 
						myDialog.dismiss();
					}
					break;		
			}
		}  
	};
}
