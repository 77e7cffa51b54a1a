/*
 * Shows and edits the settings of one outlet device, identified by a serial number: its name, port
 * on/off, 110 or 220 V, a 1–15 A current limit (1–10 at 220 V) and an electric bill value.
 * onCreate fills the views from intent extras, then wires listeners that post changes to the
 * server through MyHttpPost, using URLs built on serverWebPostUrl along with the user name and
 * SSID. Switching the port shows a progress dialog; a background thread closes it after a fixed
 * sleep by sending a message to mHandler on the UI thread. onPause and onResume stamp
 * operationTimeout in seconds, and a timeout on resume logs the member out.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Each navigation method starts the next screen and, except for the current-reading, IR and sensor
 * pages, finishes this one, so Back does not come back here.
 */
public class CloudOutletWifiEquipmentSettingActivity extends Activity
{	
	/**
	 * Created in onCreate and read for the user name and SSID sent with every post; later written
	 * with the type id, serial and any chosen MAC for the pages opened next.
	 */
	public EquInfoShareObject equInfoShareObj;
	/**
	 * Built from the type id and parsed serial in onCreate; goIrPage and goSensorPage read the
	 * device IP from it, so those methods need onCreate to have reached that step first.
	 */
	MyGetDevIP myGetDevIP;
		
	int refreshPageTimeFirst=10;
	int refreshPageTime=2000;	
	/**
	 * Milliseconds the port-change progress dialog stays up before the background thread asks
	 * mHandler to dismiss it.
	 */
	long inSettingSleepTime=2000;	
	
	MyHttpPost mhp=new MyHttpPost();
	/**
	 * Sent as the equipment type with every server post and passed to MyGetDevIP and the share
	 * object.
	 */
	int equTypeId=6;	
	
	String _devSerialNumber=new String();
	String _devName=new String();
	/**
	 * Server hour offset passed to GmtOffset; the result is compared with the device's timezone
	 * extra.
	 */
	String serverGmtOffset="0";
	/**
	 * Holds the bill extra from onCreate so goChartPage can forward it.
	 */
	String _electricBill="0";
	
	String usrName=new String();
	String ssid=new String();
	
	CloudPowerServerInfo cloudPowerServerInfo=new CloudPowerServerInfo();
	/**
	 * Field initializers run in textual order, so cloudPowerServerInfo already exists here; each
	 * server call appends a php endpoint name to this base.
	 */
	String serverWebPostUrl=cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	/**
	 * Holds pause and resume times in seconds; onResume asks it whether too long has passed.
	 */
	OperationTimeout operationTimeout=new OperationTimeout();
	
	boolean onSensorBtn=false;
		
	
	/**
	 * Index i holds the value i+1, so setSelection(value-1) selects that value, e.g. 12 is at
	 * index 11.
	 */
	String[] currentArray={"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
	/**
	 * The 220 V list stops at 10, so its highest index is 9.
	 */
	String[] currentArray220={"1","2","3","4","5","6","7","8","9","10"};
	/**
	 * Last current limit picked, used to re-select a value after the spinner's adapter is swapped
	 * between the two lists.
	 */
	int lastCurrentValue=15;
	int loadingSleepTime=300;	
	String selectMac=new String();
	/**
	 * Progress dialog for a port change; touched only on the UI thread through mHandler.
	 */
	ProgressDialog myDialog=null;
	/**
	 * Message code that mHandler treats as a request to close myDialog.
	 */
	private final int DISMISS_DIALOG=1;
	
	//spinner value adapter (current limit choices)
	ArrayAdapter<String> adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {    	
    	// requestWindowFeature must come before setContentView, or Android throws when the window
    	// is set up.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);     	
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_outlet_wifi_equipment_setting);
                                
        // The user name and SSID read from this object go with every server post made here.
        equInfoShareObj=new EquInfoShareObject();
        
        //member info share object
        usrName=equInfoShareObj.getUserName();    
        ssid=equInfoShareObj.getSsid();
        
    	// Without internet, a non-cancelable dialog offers only a button that finishes the
    	// activity; none of the listeners below are set up.
    	if(!InternetConnection.checkInternetConnection(CloudOutletWifiEquipmentSettingActivity.this))
    	{    			
    		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    		builder1.setTitle(R.string.quit_program);
    		builder1.setMessage(R.string.check_network);
    		builder1.setCancelable(false);
    		builder1.setPositiveButton(R.string.confirm,
    		                 new DialogInterface.OnClickListener() 
    		                 {
	                            @Override
	                            public void onClick(DialogInterface dialog,int which) 
	                            {  
						        	finish();               
	                            }
		    		        });
    		builder1.create();
    		builder1.show();	
    	}	
    	else
    	{
    		//initial timestamp of operation time
    		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
    		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
    		
    		//intent data
            Intent intent=getIntent();	        
    		// Every extra is a String; DevSerial, timezone and CurrentLimit are later parsed with
    		// Integer.valueOf, which throws NumberFormatException if one is missing or not
    		// numeric, ending onCreate.
    		String equName=intent.getStringExtra("EquName");	
    		final String devSerial=intent.getStringExtra("DevSerial");
    		String portState=intent.getStringExtra("PortState");
    		String voltage=intent.getStringExtra("Voltage");
    		String currentLimit=intent.getStringExtra("CurrentLimit");
    		final String tmpOnlineState=intent.getStringExtra("OnlineState");
    		final String tmpLocalMode=intent.getStringExtra("LocalMode");
    		String timezone=intent.getStringExtra("timezone");
    		String electricBill=intent.getStringExtra("electricBill");   	
    		    		
    		//timestamp change
    		GmtOffset offset=new GmtOffset();
    		// Offset computed from the server offset; it is compared with the device's timezone
    		// and is the value posted if the user agrees.
    		final String gmtOffset=offset.withServerGmtHourOffset(serverGmtOffset);
    		
    		_devSerialNumber=devSerial;	
    		_devName=equName;
    		
    		equInfoShareObj.setEquTypeId(equTypeId);
    		// The serial is parsed here, so a non-numeric DevSerial fails before any view is set
    		// up.
    		equInfoShareObj.setDevSerial(Integer.valueOf(_devSerialNumber));
    		myGetDevIP=new MyGetDevIP(equTypeId,Integer.valueOf(_devSerialNumber));
    		
    		// When the device timezone and the computed offset compare unequal, the user is asked
    		// whether to push the new offset; Yes posts it, No leaves the device unchanged.
    		if(Integer.valueOf(timezone)!=Integer.valueOf(gmtOffset))
    		{
    			android.app.AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        		builder1.setTitle(R.string.equ_setting);
        		builder1.setMessage(R.string.timezone_change_notice);
        		builder1.setCancelable(false);
        		builder1.setPositiveButton(R.string.yes,
        		                 new DialogInterface.OnClickListener() 
        		                 {
		                            @Override
		                            public void onClick(DialogInterface dialog,int which) 
		                            {  
		                            	mhp.sendCloudPowerTimezoneSetting(serverWebPostUrl+"CloudPowerHttpPostTimezoneSetting.php",usrName,ssid,_devSerialNumber,equTypeId,gmtOffset);
    							    	
		                            }
    		        });
        		
        		builder1.setNegativeButton(R.string.no,
       		                 new DialogInterface.OnClickListener() 
       		                 {
		                            @Override
		                            public void onClick(DialogInterface dialog,int which) 
		                            {  
		                            	//do nothing
		                            }
		    		   });        		
        		
        		builder1.create();
        		builder1.show();			    					
    		
    		}//end of if
    		
    		// Starts with the 15-item list; the 220 V handlers swap in the 10-item list.
    		final Spinner sp=(Spinner)findViewById(R.id.cloudOutletWifiEquSettingCurrentMaxSpinner);
			adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,currentArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			
			// Maps the limit to its index, e.g. "8" selects index 7, and records it as the last
			// value.
			int current=Integer.valueOf(currentLimit);
			sp.setSelection(current-1);
			setLastCurrentValue(current);    		
    		
    		EditText equNameEditText=(EditText)findViewById(R.id.cloudOutletWifiEquSettingNameEditText);    		
    		final ToggleButton portStateTb=(ToggleButton)findViewById(R.id.cloudOutletWifiEquSettingPortStateToggleButton);
    		// Only "on" checks the toggle; any other state leaves the layout's default.
    		if(portState.equals("on"))
    		{
    			portStateTb.setChecked(true);
    			portStateTb.setBackgroundResource(R.drawable.power_on_icon2);
    		}    
    		//spinner onItemSelected method
        	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					
					String tmpCurrentLimitByAlarm=sp.getSelectedItem().toString();
	        	    
	        	    //current limit setting(enable 220v condition)
		    		RadioButton rb220=(RadioButton)findViewById(R.id.cloudOutletWifiEquSettingRadioButton220);
		    		int current=Integer.valueOf(tmpCurrentLimitByAlarm);
	        		// At 220 V a pick above 10 shows the notice and switches to the 10-item list
	        		// at index 9; for example, picking 12 leaves 10 selected.
	        		if(rb220.isChecked()&&current>10)
	        		{
	        			Toast.makeText(getApplicationContext(),R.string.notice_voltage_is_220,Toast.LENGTH_LONG).show();
	        			
	        			adapter = new ArrayAdapter<String>(CloudOutletWifiEquipmentSettingActivity.this,android.R.layout.simple_spinner_item,currentArray220);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp.setAdapter(adapter);
						
						sp.setSelection(9);
	        		}	        		
					//remember the last selected current value
					lastCurrentValue=Integer.valueOf(tmpCurrentLimitByAlarm);
							
				}

				
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					
				}
	        });	//end of spinner selected method
        	
        	//port state change method
            portStateTb.setOnClickListener(new View.OnClickListener() {

        		// When this runs, the ToggleButton has already flipped its checked state, so
        		// isChecked gives the state the user asked for.
        		@Override
        		public void onClick(View v) 
        		{	
        			//connection alert
    	    		int connIslost=1;
    	    		ConnectivityManager connMgr = null;
    	    		
    	    		// Any exception while reading connectivity counts as a lost connection.
    	    		try 
    	    		{
    					connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    		    	    
    					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();				
    					
    					if (networkInfo != null && networkInfo.isConnected()) 
    					{
    						connIslost=0;
    					} 
    					else 
    					{
    						connIslost=1;
    					}		
    				} 
    	    		catch (Exception e) 
    	    		{
    	    			connIslost=1;
    				}
    	    		
    	    		// A lost connection gets the same quit dialog as onCreate, and its button
    	    		// finishes the activity.
    	    		if(connIslost==1)
    	    		{
    	    			AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudOutletWifiEquipmentSettingActivity.this);
    	        		builder1.setTitle(R.string.quit_program);
    	        		builder1.setMessage(R.string.check_network);
    	        		builder1.setCancelable(false);
    	        		builder1.setPositiveButton(R.string.confirm,
    	        		                 new DialogInterface.OnClickListener() 
    	        		                 {
			                            @Override
			                            public void onClick(DialogInterface dialog,int which) 
			                            {  
								        	finish();               
			                            }
				    		        });
    	        		builder1.create();
    	        		builder1.show();	
    	    		}	
    	    		else
    	    		{    	    		
			        	//check equipment online state or local mode before change port state
			    		if(tmpOnlineState.equals("online"))
			    		{
			    			if(tmpLocalMode.equals("on"))
			    			{
			    				Toast.makeText(getApplicationContext(),R.string.device_in_local_mode,Toast.LENGTH_LONG).show();
			    				portStateTb.setChecked(!portStateTb.isChecked());	// undo the refused flip
			    			}
			    			else
			    			{
			    				// The toggle's new checked state chooses the command and the
			    				// progress text, e.g. checked sends "on" and shows the turn-on
			    				// text plus "...".
			    				String tmpPortState="off";   			
			    				String inSetting="";
			    				if(portStateTb.isChecked())
			    				{
			    					tmpPortState="on"; 
			    					portStateTb.setBackgroundResource(R.drawable.power_on_icon_2);
			    					inSetting=getResources().getString(R.string.turn_on)+"...";		    					
			    				}
			    				else
			    				{
			    					portStateTb.setBackgroundResource(R.drawable.power_off_icon_2);
			    					inSetting=getResources().getString(R.string.turn_off)+"...";		    					
			    				}
			    				//send to server
			    				mhp.sendCloudPowerEquPortStateChange(serverWebPostUrl+"CloudPowerHttpPostPortStateChange.php",usrName,ssid,_devSerialNumber,equTypeId,tmpPortState,"1");
			    				
			    				String settingTitle=getResources().getString(R.string.equ_setting);				       								    				
			    				// Indeterminate dialog with the message enlarged by the HTML big
			    				// tag; it stays until the thread below dismisses it.
			    				myDialog = ProgressDialog.show(CloudOutletWifiEquipmentSettingActivity.this, settingTitle, Html.fromHtml("<big>"+inSetting+"</big>"),true);
			    				
			    				//dismiss dialog by sleep time
			    			    new Thread()
			    				{
			    					public void run()
			    					{
			    						try
			    						{
			    							sleep(inSettingSleepTime);
			    						}
			    						catch(Exception e)
			    						{
			    							e.printStackTrace();
			    						}
			    						finally
			    						{
			    							// Sent through the handler because the dialog may only
			    							// be dismissed on the UI thread.
			    							myDismissDialog();
			    						}
			    					}
	    		
			    				}.start();
			    				
			    			}//end of else
			    			
			    		}//end of if(tmpOnlineState.equals("online"))
			    		else if(tmpOnlineState.equals("offline"))
			    		{	
			    			android.app.AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudOutletWifiEquipmentSettingActivity.this);
		 	        		builder1.setTitle(R.string.equ_setting);
		 	        		builder1.setMessage(R.string.notice_cant_control);
		 	        		builder1.setCancelable(false);
						    builder1.setPositiveButton(R.string.confirm,
						                new DialogInterface.OnClickListener() 
						                {
				                            @Override
				                            public void onClick(DialogInterface dialog,int which) 
				                            {      
				                            	
				                            }
					    		 });			    		        		
		 	        		
		 	        		builder1.create();
		 	        		builder1.show();			    						    		
			    		}   
		        	}	        		
        		}
        	}); 
        	
    		final RadioButton remoteStateButton=(RadioButton)findViewById(R.id.cloudOutletWifiRemoteStateRadioButton);
    		// Remote is checked only when local mode is "off".
    		if(tmpLocalMode.equals("off"))
    		{
    			remoteStateButton.setChecked(true);
    		}

    		// Online is checked for "online"; otherwise the same button is relabelled as offline
    		// and left unchecked.
    		final RadioButton onlineStateButton=(RadioButton)findViewById(R.id.cloudOutletWifiOnlineStateRadioButton1);
    		if(tmpOnlineState.equals("online"))
    		{
    			onlineStateButton.setChecked(true);
    		}
    		else
    		{
    			onlineStateButton.setText(R.string.offline_state);
    				
    		}	
    		
    		final RadioButton rb110=(RadioButton)findViewById(R.id.cloudOutletWifiEquSettingRadioButton110);
    		final RadioButton rb220=(RadioButton)findViewById(R.id.cloudOutletWifiEquSettingRadioButton220);
    		    		
    		//update value view
    		equNameEditText.setText(equName);
    		EditText tmpElectricBillEditText=(EditText)findViewById(R.id.cloudOutletWifiEquipmentSettingElectricBillEditText);
    		tmpElectricBillEditText.setText(electricBill);
    		_electricBill=electricBill;
    		
    		// Voltage other than "110" or "220" leaves both buttons unchecked, and the send button
    		// then posts an empty voltage.
    		if(voltage.equals("110"))
    		{
    			rb110.setChecked(true);
    		}
    		else if(voltage.equals("220"))
    		{
    			rb220.setChecked(true);
    		}
    		
    		// The two voltage buttons clear each other by hand.
    		rb110.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				// Back at 110 V the full list returns with the remembered value, e.g. 7 is at
    				// index 6.
    				if(rb110.isChecked())
    				{
    					rb220.setChecked(false);
    					
    					//set spinner 110v status value
    					adapter = new ArrayAdapter<String>(CloudOutletWifiEquipmentSettingActivity.this,android.R.layout.simple_spinner_item,currentArray);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp.setAdapter(adapter);
						sp.setSelection(lastCurrentValue-1);    					
    				}
    			}
    			
    		});
    		
    		// Reads the selection before the list is swapped, so the notice reflects what was
    		// chosen at 110 V.
    		rb220.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				//spinner item selected getSelectedItem()
    				Spinner currentMaxSpinner=(Spinner)findViewById(R.id.cloudOutletWifiEquSettingCurrentMaxSpinner);
        			String tmpCurrentLimitByAlarm=currentMaxSpinner.getSelectedItem().toString();
    				if(rb220.isChecked())
    				{
    					rb110.setChecked(false);
    				}
    				
		    		int current=Integer.valueOf(tmpCurrentLimitByAlarm);
		    		if(current>10)
		    		{
		    			Toast.makeText(getApplicationContext(),R.string.notice_voltage_is_220,Toast.LENGTH_LONG).show();
		    		}
		    		
		    		adapter = new ArrayAdapter<String>(CloudOutletWifiEquipmentSettingActivity.this,android.R.layout.simple_spinner_item,currentArray220);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(adapter);
					
					// Clamps the remembered value to the 220 V range, e.g. 13 becomes 10 and
					// selects index 9.
					if(lastCurrentValue>10)
					{
						lastCurrentValue=10;
					}
					sp.setSelection(lastCurrentValue-1);
    			}
    			
    		});    		
    		
    		Button cancelButton=(Button)findViewById(R.id.cloudOutletWifiEquSettingCancelButton);  
    		cancelButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{	
    				goListPage();
    			}	        		
    		});
    		    	
    		Button backButton=(Button)findViewById(R.id.outletWifiListToIndexButton);  
    		backButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{	
    				goHomePage();
    			}	        		
    		});
    		
    		//Get current page button view
    		Button stratGetCurrentButton=(Button)findViewById(R.id.cloudOutletWifiStartGetCurrentButton); 
    		// The current-reading page opens without finishing this screen, so Back returns here.
    		stratGetCurrentButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{	
					goCurrentElectricPage();
				}
			});
    		
    		//timer page button view
    		Button timerList=(Button)findViewById(R.id.outletWifiDeviceSettingTimerButton);  
    		// Passes the serial and name to the timer list, then finishes this screen.
    		timerList.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{	
    				Intent intent=new Intent(CloudOutletWifiEquipmentSettingActivity.this,CloudOutletWifiTimerListActivity.class);
    				intent.putExtra("devSerial", devSerial);
    				intent.putExtra("devName", _devName);
    				startActivity(intent);	
	    			finish();
    			}	        		
    		});
    		
    		//chart page button
    		Button toChartPage=(Button)findViewById(R.id.cloudOutletWifiChartButton); 
    		toChartPage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{		
					goChartPage();
				}
			});
    		
    		//send settings button
    		Button sendUpdateButton=(Button)findViewById(R.id.cloudOutletWifiEquSettingSendButton);  
    		// Re-finds each view by id and posts every setting in one request, then returns to the
    		// device list.
    		sendUpdateButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{	
    				//find setting value
    				final EditText equNameEditText=(EditText)findViewById(R.id.cloudOutletWifiEquSettingNameEditText);    		
    				final RadioButton rb110=(RadioButton)findViewById(R.id.cloudOutletWifiEquSettingRadioButton110);
    				final RadioButton rb220=(RadioButton)findViewById(R.id.cloudOutletWifiEquSettingRadioButton220);
    				final Spinner sp=(Spinner)findViewById(R.id.cloudOutletWifiEquSettingCurrentMaxSpinner);
    				final ToggleButton portStateTb=(ToggleButton)findViewById(R.id.cloudOutletWifiEquSettingPortStateToggleButton);
    				
    				String tmpPortState=new String();
    				String tmpVoltage="";
    				EditText tmpElectricBillEditText=(EditText)findViewById(R.id.cloudOutletWifiEquipmentSettingElectricBillEditText);
    				String electricBill=tmpElectricBillEditText.getText().toString();
    	    		
    	    		final String tmpCurrentLimitByAlarm=sp.getSelectedItem().toString();
    	    		final String tmpEquName=equNameEditText.getText().toString();
    				
    				if(portStateTb.isChecked())
    				{
    					tmpPortState="on";
    				}
    				else
    				{
    					tmpPortState="off";
    				}
    				
    				if(rb110.isChecked())
    	    		{
    	    			tmpVoltage="110";
    	    		}
    	    		else if(rb220.isChecked())
    	    		{
    	    			tmpVoltage="220";
    	    		}
    	    		
    	    		//parse and change to int
    	    		int current=Integer.valueOf(tmpCurrentLimitByAlarm);
    				// At 220 V a limit above 10 is sent as "10", e.g. a spinner value of 14 goes
    				// to the server as 10.
    				if(tmpVoltage.equals("220")&& current>10)    				    			
    	    		{
        				//send to server with current limit capped to 10 under 220 voltage
    					mhp.sendCloudPowerEquSettingBySerialNumber(serverWebPostUrl+"CloudPowerHttpPostEquSetting.php",usrName,ssid,_devSerialNumber,equTypeId,tmpEquName,tmpPortState,tmpVoltage,"10",electricBill);
    	    		}
    	    		else
    	    		{
    	    			//send to server
    	    			mhp.sendCloudPowerEquSettingBySerialNumber(serverWebPostUrl+"CloudPowerHttpPostEquSetting.php",usrName,ssid,_devSerialNumber,equTypeId,tmpEquName,tmpPortState,tmpVoltage,tmpCurrentLimitByAlarm,electricBill);
    	    		}
    	    		
    	    		//refresh data
    				goListPage();				
    			}	        		
    		});
    		
    	}
    	
    }
       
    /**
     * Back goes to the device list as a new activity, not to whatever was below in the stack.
     */
    @Override
	public void onBackPressed() 
    {
    	goListPage();
	}
    
    public void goListPage()
    {

    	// Finishing after starting means Back from the list will not reopen these settings.
    	Intent intent=new Intent(this,CloudOutletWifiDeviceListActivity.class);
		startActivity(intent);	
		this.finish();    	
    }
    
    //current electric page
    public void goCurrentElectricPage()
    {
    	Intent intent=new Intent(this,CurrentElectricGetActivity.class);        
        startActivity(intent);	
    }
    
    public void goHomePage()
    {

    	Intent intent=new Intent(this,MemberIndexActivity.class);
		startActivity(intent);	
		this.finish();    	
    }
    
    /**
     * Posts the logout before opening the login page; onResume calls this on timeout.
     */
    public void goLoginMainPage()
    {

    	Intent intent=new Intent(this,MainActivity.class);
		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php",usrName,ssid);//member logout method
		startActivity(intent);	
		this.finish();    	
    }
    
    public void goChartPage()
    {
    	// The chart page gets the serial, name and bill saved in onCreate.
    	Intent intent=new Intent(this,CloudOutletWifiElectricCurrentChartActivity.class);
    	intent.putExtra("devSerial", _devSerialNumber);
    	intent.putExtra("devName", _devName);
    	intent.putExtra("electricBill", _electricBill);    		    		
		startActivity(intent);	
		this.finish();    	    	
    }
    
    /**
     * Asks the device at its IP, port 9999, for its BLE list, sleeps 300 ms on the calling thread,
     * then reads the reply; a null reply shows nothing.
     */
    public void goIrPage()
    {
    	//query the device for BLE devices
    	String ip=myGetDevIP.getRecIp();    	
    	CloudPowerManagerTool ct=new CloudPowerManagerTool(ip,9999,CloudPowerManagerEnum.cloudTimerGetBle.Getid(),"");
		ct.start();    
		
		try 
        {
			Thread.sleep(300);
				
        } 
        catch (InterruptedException e1) 
        {
			e1.printStackTrace();
        }
		
		String rec=ct.getRecMsg();
		
		System.out.println("e04.rec: "+rec);
		   
		String[] macAddr=null;
		
		if(rec!=null)
		{
			MyJsonParser mjp=new MyJsonParser();
			
			// The parsed MAC list becomes the dialog items, in the order returned.
			macAddr=mjp.getAllMacBybID(rec,"3",1);
			
			for(String mac : macAddr)
			{
				System.out.println("MAC: "+mac);
			}
			
			final String[] areas=macAddr;
	    	
	    	//add cancel button
	    	String cancelStr=getResources().getString(R.string.cancel);
			
	    	AlertDialog ad=new AlertDialog.Builder(this)
			.setTitle(R.string.ir_device)
			.setItems(areas, new DialogInterface.OnClickListener()
			{
				// Stores the chosen MAC, marks BLE as not offline, and opens the IR tabs; this
				// screen stays open.
				public void onClick(DialogInterface dialog,int which)
				{
					Toast.makeText(getApplicationContext(),
							"Select MAC: "+areas[which], Toast.LENGTH_SHORT).show();
	
					//pass parameter to share object
					equInfoShareObj.setSelectMac(areas[which]);
					equInfoShareObj.setOfflineBle(false);
					
					Intent intent=new Intent(CloudOutletWifiEquipmentSettingActivity.this,IrTabHostActivity.class);
					startActivity(intent);									    	
			        dialog.dismiss();
				}
				})
			.setNegativeButton(cancelStr, null)
			.create();
				
			ad.show();
		}	
    }
    
    /**
     * Same query as goIrPage but waits 100 ms and filters with a different code; type picks the
     * title.
     */
    public void goSensorPage(String type)
    {
    	//query the device for BLE devices
    	String ip=myGetDevIP.getRecIp();    	
    		
		CloudPowerManagerTool ct=new CloudPowerManagerTool(ip,9999,CloudPowerManagerEnum.cloudTimerGetBle.Getid(),"");
		ct.start();    
		
		try 
        {
			Thread.sleep(100);
				
        } 
        catch (InterruptedException e1) 
        {
			e1.printStackTrace();
        }
		
		String rec=ct.getRecMsg();
		 
		String[] macAddr=null;
		
		if(rec!=null)
		{
			MyJsonParser mjp=new MyJsonParser();
			
			macAddr=mjp.getAllMacBybID(rec,"2",1);
			
			for(String mac : macAddr)
			{
				System.out.println("MAC: "+mac);
			}
			
			final String[] areas=macAddr;
	    	
	    	//add cancel button
	    	String cancelStr=getResources().getString(R.string.cancel);
	    	String titleStr=null;
	    	
	    	// Only "TH" and "CO" set a title; any other type leaves it null, so the dialog has no
	    	// title.
	    	if(type.equals("TH"))
	    	{
	    		titleStr=getResources().getString(R.string.th_device);
	    	}
	    	else if(type.equals("CO"))
	    	{
	    		titleStr=getResources().getString(R.string.co_device);
	    	}
			
	    	AlertDialog ad=new AlertDialog.Builder(this)
			.setTitle(titleStr)
			.setItems(areas, new DialogInterface.OnClickListener(){				
			// Both sensor types store the MAC and open the same temperature page.
			public void onClick(DialogInterface dialog,int which)
				{
					Toast.makeText(getApplicationContext(),
							"Select MAC: "+areas[which], Toast.LENGTH_SHORT).show();
	
					//pass parameter to share object
					equInfoShareObj.setSelectMac(areas[which]);
					
					Intent intent=new Intent(CloudOutletWifiEquipmentSettingActivity.this,SensorDetectTemperatureActivity.class);
					startActivity(intent);									    	
			        dialog.dismiss();
				}
				})
			.setNegativeButton(cancelStr, null)
			.create();
				
			ad.show();
		}
    }
    
    /**
     * Stamps the pause in seconds, matching the units seeded in onCreate.
     */
    protected void onPause() 
    {   
    	super.onPause(); 
    		
    	operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
    }
    
    /**
     * Stamps the resume; if the gap counts as a timeout, shows a notice and logs out to the login
     * page.
     */
    protected void onResume() 
    {  
    	super.onResume(); 
    	operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
    		
    	if(operationTimeout.checkTimeout())
    	{
    		Toast.makeText(getApplicationContext(),R.string.operation_timeout,Toast.LENGTH_LONG).show();
    		goLoginMainPage();
    	}
    }
    
    /**
     * Kept separate so onCreate can record the starting limit.
     */
    public void setLastCurrentValue(int current)
    {
    	lastCurrentValue=current;
    }
    
    /**
     * Safe to call from the sleeper thread because it only posts a message; the dismissal happens
     * later in mHandler.
     */
    public void myDismissDialog()
    {    	
    	Message msg=new Message();
 	    msg.what=DISMISS_DIALOG;				    	 
 	    mHandler.sendMessage(msg);    	
    }
    
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread.
     */
    Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case DISMISS_DIALOG:
					// Checks null and showing so a dialog that is already gone is not dismissed
					// again.
					if(myDialog!=null&&myDialog.isShowing())
					{
						myDialog.dismiss();
					}				
					break;
    				
			}
		}
	};	

}
