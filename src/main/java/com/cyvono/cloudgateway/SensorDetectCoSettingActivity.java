/*
 * Lets the user view and edit a pair of CO threshold rules ("ge" and "lt") for one device, chosen
 * by its MAC, and send them to the device. onCreate reads the shared device identity and fetches
 * the device's display name over HTTP. It then loads the event configuration, either locally
 * through a CloudPowerManagerTool thread or from the cloud, and fills the value fields, relay
 * toggles and clearIndex from the GasCo records. If a temperature or humidity rule with an action
 * type from 3 to 5 is found, it shows a toast and finishes. Edits to the value fields set the
 * static usingCo flag, which decides whether the send button writes both rules or clears the
 * loaded ones.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SensorDetectCoSettingActivity extends Activity{
	
	/**
	 * Mode flag read by checkDataComplete and the send button. It is 0 when both CO fields are
	 * empty, which clears the loaded rules, and 1 when either field has text, which writes both
	 * rules. It is static, so its value is shared with every instance of this activity.
	 */
	static int usingCo = 0;
	
	
	private Button sensorDetectCoSettingBackButton;
	
    private EditText sensorDetectCoSettingNameEditText;
    private EditText sensorDetectCoSettingCoGeEditText;
    private ToggleButton sensorDetectCoSettingCoGeToggleButton;
    private EditText sensorDetectCoSettingCoLtEditText;
    private ToggleButton sensorDetectCoSettingCoLtToggleButton;
    private ToggleButton sensorDetectCoSettingEnableToggleButton;
    
    private Button sensorDetectCoSettingSendButton;
    
    public EquInfoShareObject equInfoShareObj;
	MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String ssid = new String();
	
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Computed once at field initialisation. Every HTTP call in this class appends a script name
	 * to this base URL.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	private String ip = new String();
	private String mac = new String();
	int equTypeId = 0;
	String devSerialNumber = new String();
	

	String geCoStr = "";
	String ltCoStr = "";
	/**
	 * These defaults fill the relay toggles when no matching "ge" or "lt" rule is loaded.
	 */
	boolean geCoCheck = true;
	boolean ltCoCheck = false;
    
	private boolean isCoSetting = true;
	private boolean usingLocal = true;
	
	private String settingIp;
	private MyGetDevIP myGetDevIP;
	
    /**
     * Runs thEditTextCheck on every edit of either CO field, so usingCo always follows the current
     * field contents.
     */
    private TextWatcher textWatcher = new TextWatcher() {
    	
        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start,
        		int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, 
        		int before, int count) {
        	thEditTextCheck();
        }

    };
        
	private MyJsonParser myJsonParser;
	/**
	 * Sent as the first field of every set command built by the send button.
	 */
	int setIndex = -4;
	// inSettingMode
	// = 0 -> temperature
	// = 1 -> humidity
	// = 2 -> co
	private int inSettingMode = 2;
	/**
	 * Slot 0 holds the device index of the CO "ge" rule, slot 1 the "lt" rule. They stay -1 when no
	 * matching rule was loaded, and the clear commands skip them.
	 */
	private int clearIndex[] = {-1, -1};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// The window feature has to be requested before setContentView adds any content.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.activity_sensor_detect_co_setting);
       
        sensorDetectCoSettingBackButton = (Button)findViewById(R.id.sensorDetectCoSettingBackButton);
        
    	sensorDetectCoSettingNameEditText = (EditText)findViewById(R.id.sensorDetectCoSettingNameEditText);
    	sensorDetectCoSettingCoGeEditText =
    			(EditText)findViewById(R.id.sensorDetectCoSettingCoGeEditText);
    	sensorDetectCoSettingCoGeToggleButton = 
    			(ToggleButton)findViewById(R.id.sensorDetectCoSettingCoGeToggleButton);
    	sensorDetectCoSettingCoLtEditText =
    			(EditText)findViewById(R.id.sensorDetectCoSettingCoLtEditText);
    	sensorDetectCoSettingCoLtToggleButton = 
    			(ToggleButton)findViewById(R.id.sensorDetectCoSettingCoLtToggleButton);
        
        sensorDetectCoSettingSendButton = (Button)findViewById(R.id.sensorDetectCoSettingSendButton);
        
        sensorDetectCoSettingEnableToggleButton = 
        		(ToggleButton)findViewById(R.id.sensorDetectCoSettingEnableToggleButton);       
        
        
        equInfoShareObj = new EquInfoShareObject(); 
        usrName = equInfoShareObj.getUserName();
        ssid = equInfoShareObj.getSsid();
        equTypeId = equInfoShareObj.getEquTypeId();
        devSerialNumber = equInfoShareObj.getDevSerialStr();
        mac = equInfoShareObj.getSelectMac();
		ip = equInfoShareObj.getOperationIp();
		
		myGetDevIP = new MyGetDevIP();
		settingIp = myGetDevIP.getRecIp();
        
        // The cloud returns "fail" when it has no name. That result is turned into an empty
        // string, and the name field then falls back to the MAC.
        String bleName = mhp.getBleDeviceInfo( 
				serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoGet.php", usrName, ssid, mac );
		
		if(!bleName.equals("fail")){
			System.out.println("get ret: " + bleName);
		}
        else{
        	bleName = "";
        }
  
        String ret = "";
		// A non-null address from MyGetDevIP selects the local path (UDP to ip on port 9999);
		// otherwise the cloud HTTP call is used. usingLocal also chooses how the send button
		// delivers commands.
		if( settingIp != null ){
			usingLocal = true;
			CloudPowerManagerTool ct = new CloudPowerManagerTool( ip, 9999,
					CloudPowerManagerEnum.cloudTimerGetEventCfg.Getid(), mac );
			ct.start();
			
			// wait for the device's reply or the tool's receive timeout, at most 2 s
			try{
				ct.join(2000);
			}
			catch(Exception e1){
				e1.printStackTrace();
			}
			
			// A null or empty reply ends up in the error toast below, and the fields keep their
			// defaults.
			ret = ct.getRecMsg();
		}
		else{
			usingLocal = false;
	        ret = mhp.CloudPowerHttpPostBLEEventConfigGet( 
	        		serverWebPostUrl + "CloudPowerHttpPostBLEEventConfigGet.php", 
	        		usrName, ssid, devSerialNumber, equTypeId );
		}

		myJsonParser = new MyJsonParser();
        if(ret != null){
        	if(!ret.equals("")){
        		MyEventConfigObject myEventConfigObject[] = 
        				myJsonParser.getEventConfigToEventObjectByMac(ret, mac);
        		if(myEventConfigObject != null){
	            	for(int i = 0; i < myEventConfigObject.length; i++){
	            		// The enable toggle is overwritten on each record, so the last record
	            		// processed decides its state. For example, records enabled 1 then 0 leave
	            		// it off.
	            		if( myEventConfigObject[i].getEnabled() == 1 ){
	            			sensorDetectCoSettingEnableToggleButton.setChecked(true);
	            		}
	            		else{
	            			sensorDetectCoSettingEnableToggleButton.setChecked(false);
	            		}
	            		if( myEventConfigObject[i].getEventType() == 
	            				MyEventCfgEnum.getEventStatusType("GasCo") ){
	            			if( myEventConfigObject[i].getEventCmpr() == 
	            					MyEventCfgEnum.getEventCmpr("ge") ){
	            			
	            				// An action type other than setRelayOn or setRelayOff leaves the
	            				// check flag and value unchanged. The rule's index is still
	            				// recorded for clearing.
	            				if( myEventConfigObject[i].getActType() == 
	            						MyEventCfgEnum.getActType("setRelayOn") ){
		            				geCoCheck = true;
		            				geCoStr = String.valueOf( 
		            						myEventConfigObject[i].getEventValueCo() );
		            				
	            				}
	            				else if( myEventConfigObject[i].getActType() == 
	            						MyEventCfgEnum.getActType("setRelayOff") ){
		                             geCoCheck = false;
		                             geCoStr = String.valueOf( 
		                            		 myEventConfigObject[i].getEventValueCo() );
	            				}
	            				
	            				clearIndex[0] = myEventConfigObject[i].getIndex();
	            			}
	            			else if( myEventConfigObject[i].getEventCmpr() == 
	            					MyEventCfgEnum.getEventCmpr("lt") ){
	            				if( myEventConfigObject[i].getActType() == 
	            						MyEventCfgEnum.getActType("setRelayOn") ){
		            				ltCoCheck = true;
		            				ltCoStr = String.valueOf( 
		            						myEventConfigObject[i].getEventValueCo() );
	            				}
	            				else if( myEventConfigObject[i].getActType() == 
	            						MyEventCfgEnum.getActType("setRelayOff") ){
		            				ltCoCheck = false;
		            				ltCoStr = String.valueOf( 
		            						myEventConfigObject[i].getEventValueCo() );
	            				}
	            				
	            				clearIndex[1] = myEventConfigObject[i].getIndex();
	            			}
	            		}
	            		else if( myEventConfigObject[i].getEventType() == 
	            				MyEventCfgEnum.getEventStatusType("tempCelsius") ){
	            			System.out.println( "Hello: " + myEventConfigObject[i].getActType() );
	            			// An action type strictly between 2 and 6 marks the device as being in
	            			// temperature mode. The break stops the scan, so any later GasCo
	            			// records are not loaded.
	            			if( myEventConfigObject[i].getActType() > 2
            						&&
            					myEventConfigObject[i].getActType() < 6 ){
	            				inSettingMode = 0;
	            				break;
	            			}
	            		}
	            		else if( myEventConfigObject[i].getEventType() == 
	            				MyEventCfgEnum.getEventStatusType("humidity") ){
		            			if( myEventConfigObject[i].getActType() > 2
	            						&&
	            					myEventConfigObject[i].getActType() < 6 ){
		            				inSettingMode = 1;
		            				break;
		            			}
	            		}
	                 }
		        }       	
	        }
	        else{
	    		Toast.makeText(getApplicationContext(), 
	    				R.string.update_data_error, Toast.LENGTH_SHORT).show();
	        }
        }
        else{
    		Toast.makeText(getApplicationContext(), 
    				R.string.update_data_error, Toast.LENGTH_SHORT).show();
        }
      
        // finish() does not return from onCreate. The listeners and field values below are still
        // set up before the activity closes.
        if( inSettingMode == 0 ){
        	Toast.makeText(getApplicationContext(), 
        			R.string.after_clear_temp_to_setting_humi, Toast.LENGTH_SHORT).show();	
        	goSensorDetectTempPage();
        }
        else if( inSettingMode == 1 ){
        	Toast.makeText(getApplicationContext(), 
        			R.string.after_clear_humi_to_setting, Toast.LENGTH_SHORT).show();	
        	goSensorDetectTempPage();
        }
        
 
        
        sensorDetectCoSettingBackButton.setOnClickListener(
        		new OnClickListener(){

					public void onClick(View v) {
						goSensorDetectCoPage();
					}	
        });
        
        // An empty bleName means the cloud gave no name, so the MAC is shown instead.
        if(bleName.equals("")){
        	sensorDetectCoSettingNameEditText.setText( mac );
        }
        else{
        	sensorDetectCoSettingNameEditText.setText( bleName );
        }
        
        // The watchers are attached before the fields are filled at the end of onCreate, so
        // loading the values also runs the mode check.
        sensorDetectCoSettingCoGeEditText.addTextChangedListener(textWatcher);
        sensorDetectCoSettingCoLtEditText.addTextChangedListener(textWatcher);
        
        sensorDetectCoSettingCoGeToggleButton.setChecked(geCoCheck);
    	sensorDetectCoSettingCoLtToggleButton.setChecked(ltCoCheck);
            
        sensorDetectCoSettingSendButton.setOnClickListener(
        	new OnClickListener(){
				public void onClick(View v) {
					// Nothing is sent until checkDataComplete passes for the current usingCo.
					// Otherwise the toast in the else branch asks for complete input.
					if( checkDataComplete() ){
						String name =
							sensorDetectCoSettingNameEditText.getText().toString();
				        String coGeStr =
				        	sensorDetectCoSettingCoGeEditText.getText().toString();
				        String coLtStr =
				        	sensorDetectCoSettingCoLtEditText.getText().toString();
				        boolean coGeCheck = 
				        	sensorDetectCoSettingCoGeToggleButton.isChecked();
				        boolean coLtCheck =
				        	sensorDetectCoSettingCoLtToggleButton.isChecked();
						
						// Set mode sends two commands with the same setIndex, enable flag, MAC and
						// event type. One carries the "ge" comparison, value and action, the other
						// the "lt" ones.
						if(SensorDetectCoSettingActivity.usingCo == 1){

							int eventCmprGe;
							int eventCmprLt;
							int eventType;
							String sendMsg;
							String sendMsgFull = "";
							String coGeCheckStr;
							String coLtCheckStr;
							String enable;
							
							if(coGeCheck){
								coGeCheckStr = MyEventCfgEnum.getActTypeString( "setRelayOn" );
							}
							else{
								coGeCheckStr = MyEventCfgEnum.getActTypeString( "setRelayOff" );
							}
							
							if(coLtCheck){
								coLtCheckStr = MyEventCfgEnum.getActTypeString( "setRelayOn" );
							}
							else{
								coLtCheckStr = MyEventCfgEnum.getActTypeString( "setRelayOff" );
							}
							
							if(sensorDetectCoSettingEnableToggleButton.isChecked()){
								enable = "1";
							}
							else{
								enable = "0";
							}
							
							eventCmprGe = MyEventCfgEnum.getEventCmpr("ge");
							eventCmprLt = MyEventCfgEnum.getEventCmpr("lt");
							eventType = MyEventCfgEnum.getEventStatusType("GasCo");
							// The message has the form "<setIndex> <enable> <mac> <eventType>
							// <cmpr> <value> <actString> ff", where the value is the raw field
							// text.
							sendMsg = String.format("%d %s %s %d %d %s %s ff",   
									 setIndex, enable, mac, eventType, eventCmprGe, coGeStr, coGeCheckStr);	
							CloudPowerManagerTool ct = new CloudPowerManagerTool( ip, 9999,
									CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), sendMsg);
								
							// Locally, each command runs on its own thread and the code does not
							// wait for a reply. Otherwise the command name from
							// CloudPowerManagerEnum plus the tool's formatted message goes through
							// the cloud MAPI script.
							if(usingLocal){
								ct.start();
							}
							else{
								sendMsgFull = CloudPowerManagerEnum.ById(
										CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString() + " " + ct.getSendMsg();
								sendMAPI( sendMsgFull );
							}
							
							sendMsg = String.format("%d %s %s %d %d %s %s ff",   
									 setIndex, enable, mac, eventType, eventCmprLt, coLtStr, coLtCheckStr);	
							ct = new CloudPowerManagerTool( ip, 9999,
									CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), sendMsg);
								
							if(usingLocal){
								ct.start();
							}
							else{
								sendMsgFull = CloudPowerManagerEnum.ById(
										CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString() + " " + ct.getSendMsg();
								sendMAPI( sendMsgFull );
							}
						}
						else if(SensorDetectCoSettingActivity.usingCo == 0){
							String sendMsgFull = "";
							CloudPowerManagerTool ct = new CloudPowerManagerTool( ip, 9999,
									CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(),
									 String.valueOf(clearIndex[0]) );
							if(usingLocal && clearIndex[0] >= 0){
								ct.start();
							}
							else if(!usingLocal && clearIndex[0] >= 0){
								sendMsgFull = CloudPowerManagerEnum.ById(
										CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString() + " " + ct.getSendMsg();
								sendMAPI( sendMsgFull );
							}
							
							ct = new CloudPowerManagerTool( ip, 9999,
									CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(),
									 String.valueOf(clearIndex[1]) );
							if(usingLocal && clearIndex[1] >= 0){
								ct.start();
							}
							else if(!usingLocal && clearIndex[1] >= 0){
								sendMsgFull = CloudPowerManagerEnum.ById(
										CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString() + " " + ct.getSendMsg();
								sendMAPI( sendMsgFull );
							}
						}
					// The name from the name field is saved to the cloud in both modes, after the
					// rule commands. Only a result other than null or "fail" is logged.
					String ret = mhp.setBleDeviceInfo( 
							serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoSet.php", usrName, ssid, mac, name );
					
					if(ret != null){
						if(!ret.equals("fail")){
							System.out.println("set ret: " + ret);
						}
					}
					goSensorDetectCoPage();
					}
					else{
						Toast.makeText(getApplicationContext(), R.string.please_input_complete_info, Toast.LENGTH_LONG).show();
					}
				}
			}
        );
        
        // Filling the fields fires the watcher. The explicit call after it sets usingCo from the
        // loaded values even if no change event fired.
        sensorDetectCoSettingCoGeEditText.setText( geCoStr );
        sensorDetectCoSettingCoLtEditText.setText( ltCoStr );
        thEditTextCheck();
    }
	
	/**
	 * Only finishes this activity, which returns to whatever screen started it.
	 */
	public void goSensorDetectCoPage(){
		this.finish();
	}
	
	/**
	 * If both fields are empty, usingCo becomes 0, otherwise 1. For example, "50" and "" gives 1,
	 * and checkDataComplete then rejects the send until the "lt" field is filled too.
	 */
	public void thEditTextCheck(){
    	String coGeStr = sensorDetectCoSettingCoGeEditText.getText().toString();
    	String coLtStr = sensorDetectCoSettingCoLtEditText.getText().toString();
    	if( coGeStr.equals("") && coLtStr.equals("") ){
    		SensorDetectCoSettingActivity.usingCo = 0;
    		setCoEnable( 0, true );
    		setCoEnable( 1, true );
    	}
    	else if( !coGeStr.equals("") || !coLtStr.equals("") ){
    		SensorDetectCoSettingActivity.usingCo = 1;
    		setCoEnable( 0, true );
    		setCoEnable( 1, false );
    	}
    }
	
    /**
     * Only coValue 0 changes anything: it sets the enabled state of both CO fields and both relay
     * toggles together. Any other coValue leaves the views as they are.
     */
    public void setCoEnable(int coValue, boolean enable){
    	if( coValue == 0 ){
	    	sensorDetectCoSettingCoGeEditText.setEnabled(enable);
	    	sensorDetectCoSettingCoLtEditText.setEnabled(enable);
	    	sensorDetectCoSettingCoGeToggleButton.setEnabled(enable);
	    	sensorDetectCoSettingCoLtToggleButton.setEnabled(enable);
    	}
    }
    
    /**
     * In mode 0 the input is always complete, because clearing needs no values. In mode 1 both
     * fields must be non-empty, since both rules are sent. Any other usingCo value returns false.
     */
    public boolean checkDataComplete(){
        
    	boolean isComplete = false;
    	
    	if( SensorDetectCoSettingActivity.usingCo == 0 ){
    		isComplete = true;
    	}
    	else if( SensorDetectCoSettingActivity.usingCo == 1 ){
    		
            String coGeStr = sensorDetectCoSettingCoGeEditText.getText().toString();
            String coLtStr = sensorDetectCoSettingCoLtEditText.getText().toString();
   
            if( coGeStr.equals("") || coLtStr.equals("") ){
            	isComplete = false;
            }
            else{
            	isComplete = true;
            }
    	}
    	
    	return isComplete;
    }
    
    /**
     * Sends a command string through the cloud for this user, network and device serial number.
     * Used when no local address was found at startup.
     */
    public void sendMAPI(String msg){
		mhp.CloudPowerHttpPostMAPI( 
				serverWebPostUrl + "CloudPowerHttpPostMAPI.php", usrName, ssid, 
				devSerialNumber, equTypeId, msg );
	}
    
	/**
	 * Identical to goSensorDetectCoPage: it only finishes this activity.
	 */
	public void goSensorDetectTempPage(){
		this.finish();
	}
}
