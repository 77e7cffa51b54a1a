/*
 * Loads the device's stored temperature event rules, shows them as greater-or-equal and less-than
 * thresholds with relay or IR actions, and sends edited rules back. onCreate fetches the rules
 * straight from the device on port 9999 when a receiving IP is known, and otherwise through the
 * web server. That choice, kept in usingLocal, also routes the later set and clear commands. Each
 * edit of a threshold field runs thEditTextCheck, which sets the shared usingTemp mode that
 * checkDataComplete and the send handler branch on. Finding a humidity or GasCo rule with action
 * type 3 to 5 closes the screen.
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

public class SensorDetectTemperatureSettingActivity extends Activity {

	private Button sensorDetectThTempSettingBackButton;
	private EditText sensorDetectThTempSettingNameEditText;
	private EditText sensorDetectThTempSettingTempGeEditText;
	private ToggleButton sensorDetectThTempSettingTempGeToggleButton;
	private EditText sensorDetectThTempSettingTempLtEditText;
	private ToggleButton sensorDetectThTempSettingTempLtToggleButton;
	private EditText sensorDetectThTempSettingIrGeEditText;
	private ToggleButton sensorDetectThTempSettingIrGeToggleButton;
	private EditText sensorDetectThTempSettingIrLtEditText;
	private ToggleButton sensorDetectThTempSettingIrLtToggleButton;
	private Button sensorDetectThTempSettingTempSendButton;
	private ToggleButton sensorDetectThTempSettingEnableToggleButton;
	/**
	 * Static, so the value is shared by every instance and outlives this one; onCreate recomputes
	 * it through thEditTextCheck before the send button can be pressed.
	 */
	static int usingTemp = 0; // 0== no, 1 == use Temperature, 2 = use Ir
	public EquInfoShareObject equInfoShareObj;
	private MyGetDevIP myGetDevIP;
	private String settingIp;
	
	MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Computed in a field initializer, so cloudPowerServerInfo must stay declared above it:
	 * initializers run in textual order, and a later declaration would still be null here.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	private String ip = new String();
	private String mac = new String();
	int equTypeId = 0;
	String devSerialNumber = new String();
	/**
	 * Threshold texts and action flags filled from the loaded rules and copied into the views at
	 * the end of onCreate. The defaults stay when no matching rule is loaded: both
	 * greater-or-equal toggles on, both less-than toggles off, all texts empty.
	 */
	String geTempStr = "";
	String ltTempStr = "";
	String geIrStr = "";
	String ltIrStr = "";
	boolean geTempCheck = true;
	boolean ltTempCheck = false;
	boolean geIrCheck = true;
	boolean ltIrCheck = false;
	
	private MyJsonParser myJsonParser;

	/**
	 * Chosen in onCreate from whether a receiving IP was found. True sends commands by starting a
	 * CloudPowerManagerTool; false posts them through sendMAPI.
	 */
	private boolean usingLocal = true;
	/**
	 * Shared by all four threshold fields, so any change re-runs thEditTextCheck and the mode and
	 * enabled groups follow the text while typing.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			thEditTextCheck();
		}

	};
	/**
	 * Written as the first field of every set message; nothing in this class changes it.
	 */
	int setIndex = -4;
	/**
	 * Set to 1 for a humidity rule or 3 for a GasCo rule found while loading; either value makes
	 * onCreate show a toast and finish.
	 */
	private int inSettingMode = 0;

	/**
	 * Indices from getIndex() of the loaded greater-or-equal and less-than temperature rules, in
	 * that order; -1 marks a slot with no loaded rule, which the clear branch skips.
	 */
	private int [] clearIndex = {-1, -1};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or Android refuses the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// remove caption bar
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 強制為直立方向
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_detect_temperature_setting);
		sensorDetectThTempSettingBackButton = (Button) this
				.findViewById(R.id.sensorDetectTHSettingBackButton);
		sensorDetectThTempSettingNameEditText = (EditText) this
				.findViewById(R.id.sensorDetectThTempSettingNameEditText);
		sensorDetectThTempSettingTempGeEditText = (EditText) this
				.findViewById(R.id.sensorDetectThTempSettingTempGeEditText);
		sensorDetectThTempSettingTempGeToggleButton = (ToggleButton) this
				.findViewById(R.id.sensorDetectThTempSettingTempGeToggleButton);
		sensorDetectThTempSettingTempLtEditText = (EditText) this
				.findViewById(R.id.sensorDetectThTempSettingTempLtEditText);
		sensorDetectThTempSettingTempLtToggleButton = (ToggleButton) this
				.findViewById(R.id.sensorDetectThTempSettingTempLtToggleButton);
		sensorDetectThTempSettingIrGeEditText = (EditText) this
				.findViewById(R.id.sensorDetectThTempSettingIrGeEditText);
		sensorDetectThTempSettingIrGeToggleButton = (ToggleButton) this
				.findViewById(R.id.sensorDetectThTempSettingIrGeToggleButton);
		sensorDetectThTempSettingIrLtEditText = (EditText) this
				.findViewById(R.id.sensorDetectThTempSettingIrLtEditText);
		sensorDetectThTempSettingIrLtToggleButton = (ToggleButton) this
				.findViewById(R.id.sensorDetectThTempSettingIrLtToggleButton);
		sensorDetectThTempSettingTempSendButton = (Button) this
				.findViewById(R.id.sensorDetectThTempSettingSendButton);
		sensorDetectThTempSettingEnableToggleButton = (ToggleButton) this
				.findViewById(R.id.sensorDetectThTempSettingEnableToggleButton);
		// Login and device values come from EquInfoShareObject; mac filters the parsed rules and
		// is also written into each set message.
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		devSerialNumber = equInfoShareObj.getDevSerialStr();
		mac = equInfoShareObj.getSelectMac();
		ip = equInfoShareObj.getOperationIp();
		myGetDevIP = new MyGetDevIP();
		// A null receiving IP selects the web-server path for both loading and sending.
		settingIp = myGetDevIP.getRecIp();
		// The literal fail result becomes an empty string, so the name field later falls back to
		// its fixed default.
		String bleName = mhp.getBleDeviceInfo(serverWebPostUrl
				+ "CloudPowerHttpPostBleDeviceInfoGet.php", usrName, ssid, mac);
		if (!bleName.equals("fail")){
			System.out.println("get ret: " + bleName);
		}else{
			bleName = "";
		}
		String ret;
		if (settingIp != null)
		{
			usingLocal  = true;
			// Asks the device for its event configuration, passing mac as the message.
			CloudPowerManagerTool ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerGetEventCfg.Getid(), mac);
			ct.start();
			try{	
				// Waits at most 2 seconds on the UI thread; whatever getRecMsg gives afterwards
				// goes through the null and empty checks below.
				ct.join(2000);
			}catch(Exception e){
				e.printStackTrace();
			}	
			ret = ct.getRecMsg();
		}else {
			usingLocal = false;
			ret = mhp.CloudPowerHttpPostBLEEventConfigGet(serverWebPostUrl
					+ "CloudPowerHttpPostBLEEventConfigGet.php", usrName, ssid,
					devSerialNumber, equTypeId);
		}
		myJsonParser = new MyJsonParser();			
		if (ret != null) {
			if (!ret.equals("")) {
				// Only rules for this mac come back; a null result leaves every default in place.
				MyEventConfigObject[] myEventConfigObject = myJsonParser.getEventConfigToEventObjectByMac(
						ret, mac);
				if (myEventConfigObject != null) {
					// Rules are read in order, so for the enable toggle and for each threshold
					// field the last matching rule wins.
					for (int i=0; i<myEventConfigObject.length; i++)
					{
						if (myEventConfigObject[i].getEnabled() == 1)
						{
							sensorDetectThTempSettingEnableToggleButton.setChecked(true);
						}else {
							sensorDetectThTempSettingEnableToggleButton.setChecked(false);
						}					
						// Temperature rules are sorted by comparison and action: relay on or off
						// fills the temperature pair, IR_noWait fills the IR pair. Any other
						// action type fills nothing but still records the index.
						if (myEventConfigObject[i].getEventType() == MyEventCfgEnum.getEventStatusType("tempCelsius"))
						{					
							if (myEventConfigObject[i].getEventCmpr() == MyEventCfgEnum.getEventCmpr("ge"))
							{
								if (myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOn"))
								{
									geTempCheck = true;
									geTempStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}else if (myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOff"))
								{
									geTempCheck = false;
									geTempStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}else if (myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("IR_noWait"))
								{
									geIrCheck = true;
									geIrStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}
								// Keeps the index of the last "ge" event seen, which is what the
								// clear command in mode 0 sends. If no such event was loaded, it
								// stays -1 and is not sent.
								clearIndex[0] = myEventConfigObject[i].getIndex();
							}
							else if (myEventConfigObject[i].getEventCmpr() == MyEventCfgEnum.getEventCmpr("lt"))
							{
								if (myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOn"))
								{
									ltTempCheck = true;
									ltTempStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}else if (myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOff"))
								{
									ltTempCheck = false;
									ltTempStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}else if (myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("IR_noWait"))
								{
									ltIrCheck = true;
									ltIrStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}
								// As for ge, the last lt rule's index is the one the clear command
								// sends.
								clearIndex[1] = myEventConfigObject[i].getIndex();
							}						
						}
						else if (myEventConfigObject[i].getEventType() == MyEventCfgEnum.getEventStatusType("humidity"))
						{
							// A humidity rule with action type 3, 4 or 5 stops the loop, so later
							// rules are not read, and leads to the toast and finish below.
							if (myEventConfigObject[i].getActType() > 2 && (myEventConfigObject[i].getActType() < 6)){
								inSettingMode = 1;
								break;
							}	
						}
						else if (myEventConfigObject[i].getEventType() == MyEventCfgEnum.getEventStatusType("GasCo"))
						{
							// Same check for GasCo rules, recorded as mode 3.
							if (myEventConfigObject[i].getActType() > 2 && (myEventConfigObject[i].getActType() < 6)){
								inSettingMode = 3;
								break;
							}	
						}	
					}
				}
			}else{
				// An empty reply and a null reply show the same error toast; the fields then keep
				// their defaults.
				Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
			}
		} else{
			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();	
		}
		// finish() does not return from onCreate, so the view setup below still runs before the
		// activity goes away.
		if (inSettingMode == 1){
			Toast.makeText(getApplicationContext(), R.string.after_clear_humi_to_setting_temp, Toast.LENGTH_SHORT).show();	
			goSensorDetectTempPage();
		}else if (inSettingMode == 3){
			Toast.makeText(getApplicationContext(), R.string.after_clear_co_to_setting, Toast.LENGTH_SHORT).show();	
			goSensorDetectTempPage();
		}
		sensorDetectThTempSettingBackButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						goSensorDetectTempPage();
					}
				});
		// Falls back to a fixed default name when the stored name could not be read.
		if (bleName.equals("")){
			sensorDetectThTempSettingNameEditText.setText("AW-2001");
		}else{
			sensorDetectThTempSettingNameEditText.setText(bleName);
		}
		// Watchers are attached before the loaded text is set, so every later change, typed or
		// set, keeps the mode current.
		sensorDetectThTempSettingTempGeEditText.addTextChangedListener(textWatcher);
		sensorDetectThTempSettingTempLtEditText.addTextChangedListener(textWatcher);
		sensorDetectThTempSettingIrGeEditText.addTextChangedListener(textWatcher);
		sensorDetectThTempSettingIrLtEditText.addTextChangedListener(textWatcher);
		sensorDetectThTempSettingTempGeToggleButton.setChecked(geTempCheck);
		sensorDetectThTempSettingTempLtToggleButton.setChecked(ltTempCheck);
		sensorDetectThTempSettingIrGeToggleButton.setChecked(geIrCheck);
		sensorDetectThTempSettingIrLtToggleButton.setChecked(ltIrCheck);
		sensorDetectThTempSettingTempSendButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// checkDataComplete reads usingTemp, so the mode from the last text change
						// decides both the check and the branch below.
						if (checkDataComplete()){
							String name = sensorDetectThTempSettingNameEditText.getText().toString();
							String tempGeStr = sensorDetectThTempSettingTempGeEditText.getText().toString();
							String tempLtStr = sensorDetectThTempSettingTempLtEditText.getText().toString();
							String irGeStr = sensorDetectThTempSettingIrGeEditText.getText().toString();
							String irLtStr = sensorDetectThTempSettingIrLtEditText.getText().toString();
							boolean tempGeCheck = sensorDetectThTempSettingTempGeToggleButton.isChecked();
							boolean tempLtCheck = sensorDetectThTempSettingTempLtToggleButton.isChecked();
							boolean irGeCheck = sensorDetectThTempSettingIrGeToggleButton.isChecked();
							boolean irLtCheck = sensorDetectThTempSettingIrLtToggleButton.isChecked();

							// Mode 1 sends two set messages, one per comparison, each carrying the
							// relay action chosen by its toggle.
							if (usingTemp == 1){
								String tempGeCheckStr;
								if (tempGeCheck){
									tempGeCheckStr = MyEventCfgEnum.getActTypeString("setRelayOn");
								}else{
									tempGeCheckStr = MyEventCfgEnum.getActTypeString("setRelayOff");
								}
								String tempLtCheckStr;
								if (tempLtCheck){
									tempLtCheckStr = MyEventCfgEnum.getActTypeString("setRelayOn");
								}else{
									tempLtCheckStr = MyEventCfgEnum.getActTypeString("setRelayOff");
								}
								String enable;
								if (sensorDetectThTempSettingEnableToggleButton.isChecked()){
									enable = "1";
								}else{
									enable = "0";
								}
								int eventCmprGe = MyEventCfgEnum.getEventCmpr("ge");
								int eventCmprLt = MyEventCfgEnum.getEventCmpr("lt");
								int eventType = MyEventCfgEnum.getEventStatusType("tempCelsius");
								 
								// The typed text gets 00 appended. For example, with enable on and
								// 25 typed, the message reads -4 1, then the mac, event type and
								// ge code, then 2500, the relay action string and ff.
								String sendMsg = String.format("%d %s %s %d %d %s00 %s ff", setIndex, enable, mac, eventType, eventCmprGe, tempGeStr, tempGeCheckStr);
								CloudPowerManagerTool ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), sendMsg);
								// Locally the tool is started to send. Remotely, its command name
								// and message are posted through sendMAPI instead.
								if (usingLocal){
									ct.start();
								}else{
									String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString() +" " + ct.getSendMsg();
									sendMAPI(sendTypeStr);
								}
								
								sendMsg = String.format("%d %s %s %d %d %s00 %s ff", setIndex, enable, mac, eventType, eventCmprLt, tempLtStr, tempLtCheckStr);
								ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), sendMsg);
								if (usingLocal){
									ct.start();
								}else{
									String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString() +" " + ct.getSendMsg();
									sendMAPI(sendTypeStr);
								}


							}else if (usingTemp == 2){
								String irMsg = "'FFFFFFFFFFFF FFF1 FE0A01F0'";
								String irGeCheckStr;
								if (irGeCheck){
									irGeCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
								}else{
									irGeCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
								}
								String irLtCheckStr;
								if (irLtCheck){
									irLtCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
								}else{
									irLtCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
								}
								String enable;
								if (sensorDetectThTempSettingEnableToggleButton.isChecked()){
									enable = "1";
								}else{
									enable = "0";
								}
								int eventCmprGe = MyEventCfgEnum.getEventCmpr("ge");
								int eventCmprLt = MyEventCfgEnum.getEventCmpr("lt");
								int eventType = MyEventCfgEnum.getEventStatusType("tempCelsius");
							 
								// IR messages keep the same layout but end with the fixed irMsg
								// payload where the relay messages end with ff.
								String sendMsg = String.format("%d %s %s %d %d %s00 %s %s", setIndex, enable, mac, eventType, eventCmprGe, irGeStr, irGeCheckStr, irMsg);
								CloudPowerManagerTool ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), sendMsg);
								if (usingLocal){
									ct.start();
								}else{
									String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString() +" " + ct.getSendMsg();
									sendMAPI(sendTypeStr);
								}
								
								sendMsg = String.format("%d %s %s %d %d %s00 %s %s", setIndex, enable, mac, eventType, eventCmprLt, irLtStr, irLtCheckStr, irMsg);
								ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), sendMsg);
								if (usingLocal){
									ct.start();
								}else{
									String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString() +" " + ct.getSendMsg();
									sendMAPI(sendTypeStr);
								}

							}
							else if (usingTemp == 0){
							// clear both stored events
								CloudPowerManagerTool ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(), String.valueOf(clearIndex[0]));
								// A slot left at -1 by loading is skipped on both paths, so only
								// rules that were actually loaded get a clear command.
								if (usingLocal && clearIndex[0] >= 0){
									ct.start();
								}else if (!usingLocal && clearIndex[0] >= 0){
									String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString() +" " + ct.getSendMsg();
									sendMAPI(sendTypeStr);
								}
								
								ct = new CloudPowerManagerTool(ip,9999, CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(), String.valueOf(clearIndex[1]));
								if (usingLocal && clearIndex[1] >= 0){
									ct.start();
								}else if (!usingLocal && clearIndex[1] >= 0){
									String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString() +" " + ct.getSendMsg();
									sendMAPI(sendTypeStr);
								}
							}
							// The name is saved in every mode, including a clear. A failed save is
							// only left unlogged, and the screen closes either way.
							String ret = mhp.setBleDeviceInfo(serverWebPostUrl
									+ "CloudPowerHttpPostBleDeviceInfoSet.php", usrName, ssid, mac, name);
							if (ret != null && !ret.equals("fail")){
								System.out.println("set ret: " + ret);
							}
							goSensorDetectTempPage();
						}else{
							Toast.makeText(getApplicationContext(), R.string.please_input_complete_info, Toast.LENGTH_LONG).show();
						}
					}
				});
		sensorDetectThTempSettingTempGeEditText.setText(geTempStr);
		sensorDetectThTempSettingTempLtEditText.setText(ltTempStr);
		sensorDetectThTempSettingIrGeEditText.setText(geIrStr);
		sensorDetectThTempSettingIrLtEditText.setText(ltIrStr);
		// Run explicitly so the mode and enabled groups match the loaded text, including when
		// every field stays empty.
		thEditTextCheck();
	}

	/**
	 * Closing the screen is the only navigation; the back button, the send handler and the
	 * humidity and GasCo checks in onCreate all use it.
	 */
	public void goSensorDetectTempPage() {
		finish();
	}
	/**
	 * Picks the mode from which fields hold text. All four empty gives 0 with both groups enabled;
	 * any temperature text gives 1 with the IR group disabled. Typing 30 only into the IR ge field
	 * gives 2 with the temperature group disabled. Reaching the middle branch means at least one
	 * IR field has text, so its inner test always passes.
	 */
	public void thEditTextCheck(){
		String tempGeStr = sensorDetectThTempSettingTempGeEditText.getText().toString();
		String tempLtStr = sensorDetectThTempSettingTempLtEditText.getText().toString();
		String irGeStr = sensorDetectThTempSettingIrGeEditText.getText().toString();
		String irLtStr = sensorDetectThTempSettingIrLtEditText.getText().toString();
		if (tempGeStr.equals("") && tempLtStr.equals("") && irGeStr.equals("") && irLtStr.equals(""))
		{
			usingTemp = 0;
			setTempEnable(0, true);
			setTempEnable(1, true);
		} else if (tempGeStr.equals("") && tempLtStr.equals(""))
		{
			if (!irGeStr.equals("") || !irLtStr.equals(""))
			{
				usingTemp = 2;
				setTempEnable(0, false);
				setTempEnable(1, true);
			}
		}
		else {
			usingTemp = 1;
			setTempEnable(0, true);
			setTempEnable(1, false);
		}
		
	}
	/**
	 * A thValue of 0 acts on the temperature fields and toggles; any other value acts on the IR
	 * group.
	 */
	public void setTempEnable(int thValue, boolean enable){
		if (thValue == 0){
			sensorDetectThTempSettingTempGeEditText.setEnabled(enable);
			sensorDetectThTempSettingTempLtEditText.setEnabled(enable);
			sensorDetectThTempSettingTempGeToggleButton.setEnabled(enable);
			sensorDetectThTempSettingTempLtToggleButton.setEnabled(enable);
		}else{
			sensorDetectThTempSettingIrGeEditText.setEnabled(enable);
			sensorDetectThTempSettingIrLtEditText.setEnabled(enable);
			sensorDetectThTempSettingIrGeToggleButton.setEnabled(enable);
			sensorDetectThTempSettingIrLtToggleButton.setEnabled(enable);
		}
		
	}
	/**
	 * Mode 0 always passes, since it only clears. Modes 1 and 2 need both fields of their pair, so
	 * ge 30 with lt empty fails. Any other mode value returns false.
	 */
	public boolean checkDataComplete()
	{
		boolean isComplete = false;
		if (usingTemp == 0)
		{
			isComplete = true;
		} else if (usingTemp == 1)
		{
			String tempGeStr = sensorDetectThTempSettingTempGeEditText.getText().toString();
			String tempLtStr = sensorDetectThTempSettingTempLtEditText.getText().toString();
			if(!(tempGeStr.equals("")) && !tempLtStr.equals(""))
			{
				isComplete = true;
			}else
			{
				isComplete = false;
			}
		} else if (usingTemp == 2)
		{
			String irGeStr = sensorDetectThTempSettingIrGeEditText.getText().toString();
			String irLtStr = sensorDetectThTempSettingIrLtEditText.getText().toString();
			if(!(irGeStr.equals("")) && !irLtStr.equals(""))
			{
				isComplete = true;
			}else
			{
				isComplete = false;
			}
		}
		return isComplete;
	}
	/**
	 * Posts a command line to the MAPI endpoint together with the user name, ssid, serial number
	 * and type id loaded in onCreate.
	 */
	public void sendMAPI(String msg){
		mhp.CloudPowerHttpPostMAPI(serverWebPostUrl
				+ "CloudPowerHttpPostMAPI.php", usrName, ssid, devSerialNumber,
				equTypeId, msg);
	}
}
