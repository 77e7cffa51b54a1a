/*
 * Shows and edits a device's humidity and infrared event rules, and sends new or cleared rules
 * either straight to the device or through the server. onCreate reads the stored BLE name from the
 * server. It then fetches the event configuration locally when MyGetDevIP reports an address, or
 * from the server otherwise. Humidity rows found for the selected MAC prefill the fields, while an
 * active temperature or Co rule closes the screen. A shared text watcher keeps the static
 * usingHumi mode and the enabled group current. The send button then checks completeness for that
 * mode, sends two set or two clear commands, saves the name and finishes.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Every value the screen needs is read in onCreate, and the send button is the only place that
 * writes to the device or server.
 */
public class SensorDetectTemperatureSettingHumiActivity extends Activity {
	public EquInfoShareObject equInfoShareObj;
	private Button sensorDetectThHumiSettingBackButton;
	private ToggleButton sensorDetectThHumiSettingEnableToggleButton;
	private EditText sensorDetectThHumiSettingNameEditText;			// 藍牙名稱
	private EditText sensorDetectThHumiSettingIrGeEditText;			// 紅外線大於時數值設定 edittext
	private ToggleButton sensorDetectThHumiSettingIrGeToggleButton;	// 紅外線大於時常開/常閉設定 togglebutton
	private EditText sensorDetectThHumiSettingIrLtEditText;			// 紅外線小於時數值設定 edittext
	private ToggleButton sensorDetectThHumiSettingIrLtToggleButton;	// 紅外線小於時常開/常閉設定 togglebutton
	private EditText sensorDetectThHumiSettingHumiGeEditText;		// 濕度大於時數值設定 edittext
	private ToggleButton sensorDetectThHumiSettingHumiGeToggleButton;	// 濕度大於時常開/常閉設定 togglebutton
	private EditText sensorDetectThHumiSettingHumiLtEditText;		// 濕度小於時數值設定 edittext
	private ToggleButton sensorDetectThHumiSettingHumiLtToggleButton;	// 濕度小於時常開/常閉設定 togglebutton
	private Button sensorDetectThHumiSettingSendButton;
	/**
	 * One helper instance serves every HTTP call here: BLE name get and set, event config get, and
	 * the MAPI relay.
	 */
	MyHttpPost mhp = new MyHttpPost();
	private MyGetDevIP myGetDevIP;
	/**
	 * Null selects the server path in onCreate. Any other value selects direct commands to the
	 * operation IP on port 9999.
	 */
	private String settingIp;
	private MyJsonParser myJsonParser;
	String usrName = new String();
	String ssid = new String();
	private String ip = new String();
	private String mac = new String();
	int equTypeId = 0;
	String devSerialNumber = new String();
	/**
	 * Loaded threshold strings, left empty when no matching row arrives, so the fields start
	 * blank.
	 */
	String geHumiStr = "";
	String ltHumiStr = "";
	String geIrStr = "";
	String ltIrStr = "";
	/**
	 * Relay-on/off states for the toggles. These defaults (ge on, lt off) stay in place when the
	 * device returns no matching row.
	 */
	boolean geHumiCheck = true;
	boolean ltHumiCheck = false;
	boolean geIrCheck = true;
	boolean ltIrCheck = false;
	/**
	 * Decided once in onCreate and reused by the send button for every command, so set and clear
	 * follow the same path.
	 */
	private boolean usingLocal = true;
	
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
    /**
     * Base URL for all posts. Each call appends a php script name to it.
     */
    String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");

	/**
	 * Only 1 keeps the screen open. 0 or 3 comes from an active temperature or Co rule and makes
	 * onCreate finish.
	 */
	private int inSettingMode = 1; // 0:溫，1:濕，3:Co
	
	/**
	 * Shared by all four threshold fields, so each keystroke in any of them re-runs
	 * thEditTextCheck and may switch the mode and the enabled group.
	 */
	private TextWatcher textWatcher = new TextWatcher(){
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			thEditTextCheck();
		}
	};

	/**
	 * Static, so the value outlives this activity and is shared by every instance until
	 * thEditTextCheck next rewrites it.
	 */
	static int usingHumi = 0; 	// 0:都沒用 1:使用濕度 2:使用紅外線
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 取消 title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設定為垂直螢幕
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The window feature request and orientation must come before super.onCreate and
		// setContentView for the title removal to take effect.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_detect_temperature_setting_humi);
		sensorDetectThHumiSettingBackButton = (Button)findViewById(R.id.sensorDetectThHumiSettingBackButton);
		sensorDetectThHumiSettingNameEditText = (EditText)findViewById(R.id.sensorDetectThHumiSettingNameEditText);
		sensorDetectThHumiSettingIrGeEditText = (EditText)findViewById(R.id.sensorDetectThHumiSettingIrGeEditText);
		sensorDetectThHumiSettingIrGeToggleButton = (ToggleButton)findViewById(R.id.sensorDetectThHumiSettingIrGeToggleButton);
		sensorDetectThHumiSettingIrLtEditText = (EditText)findViewById(R.id.sensorDetectThHumiSettingIrLtEditText);
		sensorDetectThHumiSettingIrLtToggleButton = (ToggleButton)findViewById(R.id.sensorDetectThHumiSettingIrLtToggleButton);
		sensorDetectThHumiSettingHumiGeEditText = (EditText)findViewById(R.id.sensorDetectThHumiSettingHumiGeEditText);
		sensorDetectThHumiSettingHumiGeToggleButton = (ToggleButton)findViewById(R.id.sensorDetectThHumiSettingHumiGeToggleButton);
		sensorDetectThHumiSettingHumiLtEditText = (EditText)findViewById(R.id.sensorDetectThHumiSettingHumiLtEditText);
		sensorDetectThHumiSettingHumiLtToggleButton = (ToggleButton)findViewById(R.id.sensorDetectThHumiSettingHumiLtToggleButton);
		sensorDetectThHumiSettingSendButton = (Button)findViewById(R.id.sensorDetectThHumiSettingSendButton);
		sensorDetectThHumiSettingEnableToggleButton = (ToggleButton)findViewById(R.id.sensorDetectThHumiSettingEnableToggleButton);
		// Copies the user, network, device type, serial, MAC and operation IP from the shared
		// equipment object. Every later command is addressed with these.
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		devSerialNumber = equInfoShareObj.getDevSerialStr();
		mac = equInfoShareObj.getSelectMac();
		ip = equInfoShareObj.getOperationIp();
		myGetDevIP = new MyGetDevIP();
		settingIp = myGetDevIP.getRecIp();
		String ret = null;
		String bleName = mhp.getBleDeviceInfo(serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoGet.php", usrName, ssid, mac);
		if(!bleName.equals("fail")) {
			System.out.println("get ret: " + bleName);
		} else {
			bleName = "";
		}
		// 決定要使用本地端發設定或是透過server發送設定 
		if(settingIp != null) {
			usingLocal = true;		// 代表要使用本地端發設定
			// 意思是說現在app有跟設備在同一個WiFi裡面，可以直接執行設定
			CloudPowerManagerTool ct = new CloudPowerManagerTool(
					ip,
					9999,
					CloudPowerManagerEnum.cloudTimerGetEventCfg.Getid(),
					mac);
			ct.start();
			try {
				// Blocks until the tool has its reply or its receive timeout passed, at most 2 s; the reply is read only after that.
				ct.join(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// May be null or empty if no reply came within the wait. Both cases then show the
			// error toast below.
			ret = ct.getRecMsg();
		} else {
			usingLocal = false;		// 代表要使用透過server發送設定
			// 意思是說現在app沒跟設備在同一個WiFi裡面，必須透過server發送設定
			ret = mhp.CloudPowerHttpPostBLEEventConfigGet(
					serverWebPostUrl + "CloudPowerHttpPostBLEEventConfigGet.php",
					usrName,
					ssid,
					devSerialNumber,
					equTypeId);
		}
		myJsonParser = new MyJsonParser();
		// On a null or empty reply, every field keeps its default and only the error toast is
		// shown.
		if(ret != null) {
			if(!ret.equals("")) {
				// Only rows for this MAC come back. A null result simply leaves the defaults in
				// place.
				MyEventConfigObject[] myEventConfigObject = myJsonParser.getEventConfigToEventObjectByMac(ret, mac);
				if(myEventConfigObject != null) {
					// The enable toggle is set from each row in turn, so the last row visited
					// decides its state.
					for(int i=0; i<myEventConfigObject.length; i++) {
						// 取得enable中斷狀況
						if(myEventConfigObject[i].getEnabled() == 1) {
							sensorDetectThHumiSettingEnableToggleButton.setChecked(true);
						} else {
							sensorDetectThHumiSettingEnableToggleButton.setChecked(false);
						}
						// 拿出濕度設定
						if(myEventConfigObject[i].getEventType() == MyEventCfgEnum.getEventStatusType("humidity")) {
							// For a ge humidity row, the action type decides whether the value
							// fills the humidity or the infrared side. The row index is kept for
							// clearing whatever the action. Example: ge, setRelayOff, value 70,
							// index 2 gives geHumiCheck false, geHumiStr "70" and clearIndex[0] 2.
							if(myEventConfigObject[i].getEventCmpr() == MyEventCfgEnum.getEventCmpr("ge")) {
								if(myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOn")) {
									geHumiCheck = true;
									geHumiStr = String.valueOf(myEventConfigObject[i].getEventValue());
								} else if(myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOff")) {
									geHumiCheck = false;
									geHumiStr = String.valueOf(myEventConfigObject[i].getEventValue());
								} else if(myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("IR_noWait")) {
									geIrCheck = true;
									geIrStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}
								clearIndex[0] = myEventConfigObject[i].getIndex();
							} else if(myEventConfigObject[i].getEventCmpr() == MyEventCfgEnum.getEventCmpr("lt")) {
								if(myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOn")) {
									ltHumiCheck = true;
									ltHumiStr = String.valueOf(myEventConfigObject[i].getEventValue());
								} else if(myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("setRelayOff")) {
									ltHumiCheck = false;
									ltHumiStr = String.valueOf(myEventConfigObject[i].getEventValue());
								} else if(myEventConfigObject[i].getActType() == MyEventCfgEnum.getActType("IR_noWait")) {
									ltIrCheck = true;
									ltIrStr = String.valueOf(myEventConfigObject[i].getEventValue());
								}
								clearIndex[1] = myEventConfigObject[i].getIndex();
							}
						// 檢查之前是否已經有開啟溫度設定
						} else if(myEventConfigObject[i].getEventType() == MyEventCfgEnum.getEventStatusType("tempCelsius")) {
							// Only action types 3, 4 and 5 count as an active temperature rule.
							// The break stops the scan, so rows after it are never read.
							if(myEventConfigObject[i].getActType() > 2 && myEventConfigObject[i].getActType() < 6) {
								inSettingMode = 0;
								break;
							}
						// 檢查之前是否已經有開啟Co設定
						} else if(myEventConfigObject[i].getEventType() == MyEventCfgEnum.getEventStatusType("GasCo")) {
							if(myEventConfigObject[i].getActType() > 2 && myEventConfigObject[i].getActType() < 6) {
								inSettingMode = 3;
								break;
							}
						}
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		}
		// finish only schedules closing, so the rest of onCreate still runs after this call.
		if(inSettingMode == 0) {
			Toast.makeText(getApplicationContext(), R.string.after_clear_temp_to_setting_humi, Toast.LENGTH_SHORT).show();
			goSensorDetectTempPage();
		} else if(inSettingMode == 3) {
			Toast.makeText(getApplicationContext(), R.string.after_clear_co_to_setting, Toast.LENGTH_SHORT).show();
			goSensorDetectTempPage();
		}
		sensorDetectThHumiSettingBackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goSensorDetectTempPage();
			}
		});
		// With no stored name, the field shows the default device name.
		if(bleName.equals("")) {
			sensorDetectThHumiSettingNameEditText.setText("AW-2001");
		} else {
			sensorDetectThHumiSettingNameEditText.setText(bleName);
		}
		sensorDetectThHumiSettingIrGeEditText.addTextChangedListener(textWatcher);
		sensorDetectThHumiSettingIrLtEditText.addTextChangedListener(textWatcher);
		sensorDetectThHumiSettingHumiGeEditText.addTextChangedListener(textWatcher);
		sensorDetectThHumiSettingHumiLtEditText.addTextChangedListener(textWatcher);
		sensorDetectThHumiSettingSendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Completeness is judged against the current usingHumi, so only the fields of the
				// active group must be filled.
				if(checkDataComplete()) {
					String name = sensorDetectThHumiSettingNameEditText.getText().toString();
					String irGeStr = sensorDetectThHumiSettingIrGeEditText.getText().toString();
					String irLtStr = sensorDetectThHumiSettingIrLtEditText.getText().toString();
					String humiGeStr = sensorDetectThHumiSettingHumiGeEditText.getText().toString();
					String humiLtStr = sensorDetectThHumiSettingHumiLtEditText.getText().toString();
					boolean irGeCheck = sensorDetectThHumiSettingIrGeToggleButton.isChecked();
					boolean irLtCheck = sensorDetectThHumiSettingIrLtToggleButton.isChecked();
					boolean humiGeCheck = sensorDetectThHumiSettingHumiGeToggleButton.isChecked();
					boolean humiLtCheck = sensorDetectThHumiSettingHumiLtToggleButton.isChecked();
					// Humidity mode sends two set commands, first ge and then lt. Each command has
					// its own value and relay action, and both share the enable flag and setIndex.
					if(usingHumi == 1) {
						// 設定濕度
						String humiGeCheckStr = "";
						if(humiGeCheck) {
							humiGeCheckStr = MyEventCfgEnum.getActTypeString("setRelayOn");
						} else {
							humiGeCheckStr = MyEventCfgEnum.getActTypeString("setRelayOff");
						}
						String humiLtCheckStr = "";
						if(humiLtCheck) {
							humiLtCheckStr = MyEventCfgEnum.getActTypeString("setRelayOn");
						} else {
							humiLtCheckStr = MyEventCfgEnum.getActTypeString("setRelayOff");
						}
						String enable = "";
						if(sensorDetectThHumiSettingEnableToggleButton.isChecked()) {
							enable = "1";
						} else {
							enable = "0";
						}
						String msg = "";
						int eventCmprGe = MyEventCfgEnum.getEventCmpr("ge");
						int eventCmprLt = MyEventCfgEnum.getEventCmpr("lt");
						int eventType = MyEventCfgEnum.getEventStatusType("humidity");
						// The fields are setIndex, enable flag, MAC, event type, comparison, the
						// typed value with "00" appended, the action type and "ff". Example: value
						// "70" is sent as "7000".
						msg = String.format("%d %s %s %d %d %s00 %s ff", setIndex, enable, mac, eventType, eventCmprGe, humiGeStr, humiGeCheckStr);
						CloudPowerManagerTool ct = new CloudPowerManagerTool(
								ip,
								9999,
								CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(),
								msg);
						// The local path starts the tool thread without waiting. The server path
						// prefixes the tool's message with the command name and relays it through
						// sendMAPI.
						if(usingLocal) {
							ct.start();
						} else {
							String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString();
							msg = sendTypeStr + " " + ct.getSendMsg();
							sendMAPI(msg);
						}
						// Same layout as the ge message, with the lt comparison, lt value and lt
						// relay action.
						msg = String.format("%d %s %s %d %d %s00 %s ff", setIndex, enable, mac, eventType, eventCmprLt, humiLtStr, humiLtCheckStr);
						ct = new CloudPowerManagerTool(
								ip,
								9999,
								CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(),
								msg);
						if(usingLocal) {
							ct.start();
						} else {
							String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString();
							msg = sendTypeStr + " " + ct.getSendMsg();
							sendMAPI(msg);
						}
					} else if(usingHumi == 2) {
						// 設定紅外線
						String irMsg = "'FFFFFFFFFFFF FFF1 FE0A01F0'";
						String irGeCheckStr = "";
						if(irGeCheck) {
							irGeCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
						} else {
							irGeCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
						}
						String irLtCheckStr = "";
						if(irLtCheck) {
							irLtCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
						} else {
							irLtCheckStr = MyEventCfgEnum.getActTypeString("IR_noWait");
						}
						String enable = "";
						if(sensorDetectThHumiSettingEnableToggleButton.isChecked()) {
							enable = "1";
						} else {
							enable = "0";
						}
						String msg = "";
						int eventCmprGe = MyEventCfgEnum.getEventCmpr("ge");
						int eventCmprLt = MyEventCfgEnum.getEventCmpr("lt");
						int eventType = MyEventCfgEnum.getEventStatusType("humidity");
						// The layout matches the humidity message up to the action type, then ends
						// with irMsg.
						msg = String.format("%d %s %s %d %d %s00 %s %s", setIndex, enable, mac, eventType, eventCmprGe, irGeStr, irGeCheckStr, irMsg);
						CloudPowerManagerTool ct = new CloudPowerManagerTool(
								ip,
								9999,
								CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(),
								msg);
						if(usingLocal) {
							ct.start();
						} else {
							String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString();
							msg = sendTypeStr + " " + ct.getSendMsg();
							sendMAPI(msg);
						}
						msg = String.format("%d %s %s %d %d %s00 %s %s", setIndex, enable, mac, eventType, eventCmprLt, irLtStr, irLtCheckStr, irMsg);
						ct = new CloudPowerManagerTool(
								ip,
								9999,
								CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(),
								msg);
						if(usingLocal) {
							ct.start();
						} else {
							String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid()).toString();
							msg = sendTypeStr + " " + ct.getSendMsg();
							sendMAPI(msg);
						}
					} else if(usingHumi == 0) {
						CloudPowerManagerTool ct = new CloudPowerManagerTool(
								ip,
								9999,
								CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(),
								String.valueOf(clearIndex[0]));
						if(usingLocal && clearIndex[0] >= 0) {
							ct.start();
						} else if(!usingLocal && clearIndex[0] >= 0) {
							String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString();
							String msg = sendTypeStr + " " + ct.getSendMsg();
							sendMAPI(msg);
						}
						ct = new CloudPowerManagerTool(
								ip,
								9999,
								CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(),
								String.valueOf(clearIndex[1]));
						if(usingLocal && clearIndex[1] >= 0) {
							ct.start();
						} else if(!usingLocal && clearIndex[1] >= 0) {
							String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString();
							String msg = sendTypeStr + " " + ct.getSendMsg();
							sendMAPI(msg);
						}
					}
					// The name is saved through the server on every send, local or not. The reply
					// is only logged.
					String ret = mhp.setBleDeviceInfo(serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoSet.php",
							usrName, ssid, mac, name);
					if(ret != null) {
						if(!ret.equals("fail")) {
							System.out.println("set ret: " + ret);
						}
					}
					// The activity closes right after sending. Local command threads were started
					// but never joined, so they may still be running.
					goSensorDetectTempPage();
				} else {
					// One of the active group's two fields is still empty, so nothing is sent.
					Toast.makeText(getApplicationContext(), R.string.please_input_complete_info, Toast.LENGTH_LONG).show();
				}
			}
		});
		sensorDetectThHumiSettingIrGeToggleButton.setChecked(geIrCheck);
		sensorDetectThHumiSettingIrLtToggleButton.setChecked(ltIrCheck);
		sensorDetectThHumiSettingHumiGeToggleButton.setChecked(geHumiCheck);
		sensorDetectThHumiSettingHumiLtToggleButton.setChecked(ltHumiCheck);
		sensorDetectThHumiSettingIrGeEditText.setText(geIrStr);
		sensorDetectThHumiSettingIrLtEditText.setText(ltIrStr);
		sensorDetectThHumiSettingHumiGeEditText.setText(geHumiStr);
		sensorDetectThHumiSettingHumiLtEditText.setText(ltHumiStr);
		thEditTextCheck();
	}
	
	/**
	 * Closes this activity. It is used by the back button, after a send, and when a temperature or
	 * Co rule blocks humidity setup.
	 */
	public void goSensorDetectTempPage() {
		finish();
	}
	
	/**
	 * Humidity text takes priority. If either humidity field has text, the mode is humidity and
	 * the infrared group is disabled. If only infrared has text, the humidity group is disabled.
	 * If all four are empty, both groups are enabled. Example: humidity ge "60" and infrared ge
	 * "5" gives usingHumi 1.
	 */
	public void thEditTextCheck() {
		String irGeStr = sensorDetectThHumiSettingIrGeEditText.getText().toString();
		String irLtStr = sensorDetectThHumiSettingIrLtEditText.getText().toString();
		String humiGeStr = sensorDetectThHumiSettingHumiGeEditText.getText().toString();
		String humiLtStr = sensorDetectThHumiSettingHumiLtEditText.getText().toString();
		// 都是空的
		if(	humiGeStr.equals("") &&
			humiLtStr.equals("") &&
			irGeStr.equals("") &&
			irLtStr.equals("")) {
			usingHumi = 0;
			setThEnable(0, true);
			setThEnable(1, true);
		}
		// 濕度是空的，只有紅外線有值
		else if(	humiGeStr.equals("") &&
					humiLtStr.equals("")) {
			if(	!irGeStr.equals("") ||
				!irLtStr.equals("")) {
				usingHumi = 2; 		// 使用紅外線
				setThEnable(0, false);	// 濕度設定除能
				setThEnable(1, true);	// 紅外線設定致能
			}
		}
		// 濕度有被使用
		else {
			usingHumi = 1;
			setThEnable(0, true);
			setThEnable(1, false);
		}
	}
	
	/**
	 * Group 0 is the humidity fields and toggles, and any other value selects the infrared group.
	 */
	public void setThEnable(int thValue, boolean enable) {
		if(thValue == 0) {
			sensorDetectThHumiSettingHumiGeEditText.setEnabled(enable);
			sensorDetectThHumiSettingHumiLtEditText.setEnabled(enable);
			sensorDetectThHumiSettingHumiGeToggleButton.setEnabled(enable);
			sensorDetectThHumiSettingHumiLtToggleButton.setEnabled(enable);
		} else {
			sensorDetectThHumiSettingIrGeEditText.setEnabled(enable);
			sensorDetectThHumiSettingIrLtEditText.setEnabled(enable);
			sensorDetectThHumiSettingIrGeToggleButton.setEnabled(enable);
			sensorDetectThHumiSettingIrLtToggleButton.setEnabled(enable);
		}
	}
	
	/**
	 * Mode 0 is always complete, since it only clears rules. Modes 1 and 2 need both the ge and lt
	 * fields of their group. Any other value returns false.
	 */
	public boolean checkDataComplete() {
		boolean isComplete = false;
		if(usingHumi == 0) {
			isComplete = true;
		} else if(usingHumi == 1) {
			String humiGeStr = sensorDetectThHumiSettingHumiGeEditText.getText().toString();
			String humiLtStr = sensorDetectThHumiSettingHumiLtEditText.getText().toString();
			if(	!humiGeStr.equals("") &&
				!humiLtStr.equals("")) {
				isComplete = true;
			} else {
				isComplete = false;
			}
		} else if(usingHumi == 2) {
			String irGeStr = sensorDetectThHumiSettingIrGeEditText.getText().toString();
			String irLtStr = sensorDetectThHumiSettingIrLtEditText.getText().toString();
			if(	!irGeStr.equals("") &&
				!irLtStr.equals("")) {
				isComplete = true;
			} else {
				isComplete = false;
			}
		}
		return isComplete;
	}
	
	/**
	 * Passed unchanged as the first field of every set message.
	 */
	int setIndex = -4; 							// 想要存在哪個index中
	/**
	 * Slot 0 holds the index of the last ge humidity row read at load, slot 1 the lt one; a slot
	 * stays -1 if no such row came back, and the clear branch skips it.
	 */
	private int [] clearIndex = {-1, -1}; 			// 要清除的index
	
	/**
	 * Relays a command-prefixed message through the server's MAPI script, addressed by user,
	 * network, serial and equipment type. The reply is discarded.
	 */
	public void sendMAPI(String msg) {
		mhp.CloudPowerHttpPostMAPI(
				serverWebPostUrl + "CloudPowerHttpPostMAPI.php",
				usrName,
				ssid,
				devSerialNumber,
				equTypeId,
				msg);
	}
}
