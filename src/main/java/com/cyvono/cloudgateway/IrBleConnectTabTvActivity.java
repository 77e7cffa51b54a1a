/*
 * Shows a TV remote screen that sends infrared key commands to a device chosen earlier, over a
 * Bluetooth RFCOMM link while usingBluetooth is set (its initial value). onCreate reads the user,
 * network, device type, serial and MAC from EquInfoShareObject, fetches the saved factory codes
 * from the web server, and wires each key button to build a message with IrOperator. With
 * Bluetooth, messages are hex-decoded and written to the socket that onResume opens and onPause
 * closes. Otherwise they are kept in pSendMsg and posted to irHandlerSend, which sends them to a
 * local IP or through a server MAPI call. A new TV code is picked in TvListActivity, saved on the
 * server in onActivityResult and pushed to the device.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class IrBleConnectTabTvActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult in selectCode and matched in onActivityResult.
	 */
	private final int EDIT = 1;
	
	private EditText tabTvEquNameEditText;
	
	MyHttpPost mhp = new MyHttpPost();
	public EquInfoShareObject equInfoShareObj;
	// CloudPower Factory Code info
	String usrName = new String();
	String ssid = new String();
	/**
	 * Type id and serial go, as strings, with every server request here and with each MyGetDevIP
	 * lookup.
	 */
	int equTypeId = 0;
	int devSerial = 0;
	/**
	 * Code in use for the TV, empty until the server reply or a pick supplies one; onResume
	 * resends the set-code message only when this is non-empty.
	 */
	String tvCode = new String();
	
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Base prefix that each PHP endpoint name is appended to.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");

	// get target ip
	private MyGetDevIP myGetDevIP;

	// IR operators
	OperationTimeout operationTimeout = new OperationTimeout();
	IrOperator irOperator = new IrOperator("TV");
	/**
	 * Whether a set-code message has gone out since the page became visible. onPause clears it and
	 * onResume checks it. onCreate sets it when a saved code exists, so the first onResume does
	 * not resend, but later resumes do.
	 */
	boolean isSendSet = false;
	/**
	 * False makes dbgMsg show a Toast instead of printing.
	 */
	private static final boolean dbgFlag = false;
	private static final boolean dbgFlag2 = false;
	/**
	 * Last message given to sendMsgToIrDevice; irHandlerSend sends it and onResume compares it
	 * with irOperator's current message.
	 */
	private String pSendMsg = new String();
	private Handler sendMsgToIrHandler = new Handler();
	private Runnable sendMsgToIrHandlerFun = new Runnable() {
		@Override
		public void run() {
			irHandlerSend();
		}
	};
	int sendCmdWaitTime = 500;
	private TextView choiceTextView;

	// for bluetooth
	private int testSerial = 18;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket btSocket = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	/**
	 * Overwritten in onCreate with the selected MAC; onResume looks up the remote Bluetooth device
	 * by this value.
	 */
	private static String address = "B4:99:4C:89:CB:24";
	private String macAddr;
	/**
	 * Set in onCreate and sent with macAddr in both irHandlerSend paths.
	 */
	private String uuid;
	/**
	 * Device IP from MyGetDevIP, used only on the local path of irHandlerSend.
	 */
	private String settingIp;
	/**
	 * Number of 1 ms polls read() makes while waiting for the first reply byte, so about one
	 * second.
	 */
	int holdMillSec = 1000;
	boolean usingBluetooth = true;
	/**
	 * Set only after btSocket.connect() succeeds; it guards both the write and the read in
	 * sendMsgToIrDevice2.
	 */
	private boolean isConnToDev = false;
	/**
	 * When false, irHandlerSend skips the 500 ms wait and the irRead call after a local write.
	 */
	private boolean needWaitRec = false;
	byte[] readBuffer;
	int readBufferPosition;
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TAG = "THINBTCLIENT";
	/**
	 * True when MyGetDevIP had an IP; irHandlerSend then writes to that IP instead of going
	 * through the server.
	 */
	private boolean usingLocal = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ir_ble_connect_tab_tv);
		
		// The adapter checks come first; finish plus return stops the rest of setup when Bluetooth
		// is missing or off.
		if (usingBluetooth) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(this, "Please enable your BT and re-run this program.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		// Get MAC address for bluetooth
		equInfoShareObj = new EquInfoShareObject();
		// These identity fields feed every server call made below and in the click handlers.
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		devSerial = equInfoShareObj.getDevSerial();
		macAddr = equInfoShareObj.getSelectMac();
		address = equInfoShareObj.getSelectMac();
		uuid = "FFF1";
		
		myGetDevIP = new MyGetDevIP();
		
		
		// The name field starts with the MAC. The watcher is added after setText, so this first
		// text does not trigger a server update.
		String bleName = address;
		tabTvEquNameEditText = (EditText) findViewById(R.id.irBleConnectTabTvEquNameEditText);
		tabTvEquNameEditText.setText(bleName);
		tabTvEquNameEditText.addTextChangedListener(textWatcher);
		// A null IP switches irHandlerSend to the server path.
		if(myGetDevIP.getRecIp() == null){
			usingLocal = false;
		}else{
			usingLocal = true;
			settingIp = myGetDevIP.getRecIp();
		}
		
		// CloudPower Factory Code info
		String tmpRet = null;
		// A synchronous server request; a null reply is handled below as a failure.
		tmpRet = mhp.getCloudPowerFactoryCodeInfoSetting(
				serverWebPostUrl + "CloudPowerHttpPostIRFactoryCodeSettingInfoGet.php",
				usrName, ssid, String.valueOf(equTypeId), String.valueOf(devSerial));
		
		if(tmpRet != null){
			// get the code from data payload
			String[] codeArr = tmpRet.split(",");
			
			// Any field equal to "0" becomes empty, so a stored zero means "no code". For example,
			// "0,AC-3,0,0" leaves tvCode empty.
			for(int i = 0 ; i < codeArr.length ; i++){
				if(codeArr[i].equals("0")){
					codeArr[i] = "";
				}
			}
			
			// The server reply holds the TV code, the AC code, then learn codes 1 and 2, in that
			// order. A first field of "fail" skips all four setters and leaves tvCode empty. With
			// fewer than four fields the index exception is swallowed, but setters already run keep
			// their values. For example, "TV-12,AC-3" stores both codes and no learn codes.
			try{
				if(!codeArr[0].equals("fail")){
					tvCode = codeArr[0];
					equInfoShareObj.setTvCode(codeArr[0]);
					equInfoShareObj.setAcCode(codeArr[1]);
					equInfoShareObj.setLearnCode(1, codeArr[2]);
					equInfoShareObj.setLearnCode(2, codeArr[3]);
				}
			} catch (Exception e){
				
			}
		}else{
			// When the fetch fails, an error is shown and a fresh MyGetDevIP for this type and
			// serial replaces the one made above and is started.
			Toast.makeText(getApplicationContext(),
					R.string.update_data_error,
					Toast.LENGTH_SHORT).show();
			
			equInfoShareObj.setEquTypeId(equTypeId);
			myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
			myGetDevIP.start();
		}
		

		// button initial
		Button powerBtn = (Button) findViewById(R.id.irBleConnectTabTvPowerButton);
		Button volHighBtn = (Button) findViewById(R.id.irBleConnectTabTvVolHighButton);
		Button volLowBtn = (Button) findViewById(R.id.irBleConnectTabTvVolLowButton);
		Button chUpBtn = (Button) findViewById(R.id.irBleConnectTabTvChUpButton);
		Button chDownBtn = (Button) findViewById(R.id.irBleConnectTabTvChDownButton);
		Button okBtn = (Button) findViewById(R.id.irBleConnectTabTvOkButton);
		Button upBtn = (Button) findViewById(R.id.irBleConnectTabTvUpButton);
		Button leftBtn = (Button) findViewById(R.id.irBleConnectTabTvLeftButton);
		Button rightBtn = (Button) findViewById(R.id.irBleConnectTabTvRightButton);
		Button downBtn = (Button) findViewById(R.id.irBleConnectTabTvDownButton);
		Button n1Btn = (Button) findViewById(R.id.irBleConnectTabTvN1Button);
		Button n2Btn = (Button) findViewById(R.id.irBleConnectTabTvN2Button);
		Button n3Btn = (Button) findViewById(R.id.irBleConnectTabTvN3Button);
		Button n4Btn = (Button) findViewById(R.id.irBleConnectTabTvN4Button);
		Button n5Btn = (Button) findViewById(R.id.irBleConnectTabTvN5Button);
		Button n6Btn = (Button) findViewById(R.id.irBleConnectTabTvN6Button);
		Button n7Btn = (Button) findViewById(R.id.irBleConnectTabTvN7Button);
		Button n8Btn = (Button) findViewById(R.id.irBleConnectTabTvN8Button);
		Button n9Btn = (Button) findViewById(R.id.irBleConnectTabTvN9Button);
		Button n0Btn = (Button) findViewById(R.id.irBleConnectTabTvN0Button);
		Button retBtn = (Button) findViewById(R.id.irBleConnectTabTvRetButton);
		Button muteBtn = (Button) findViewById(R.id.irBleConnectTabTvMuteButton);
		Button codeChoiceBtn = (Button) findViewById(R.id.irBleConnectTabTvCodeChoiceButton);
		Button backBtn = (Button) findViewById(R.id.irBleConnectTabTvBackButton);
		choiceTextView = (TextView) findViewById(R.id.irBleConnectTabTvTitleTextView);
		
		// The title shows the code only when one is set. isSendSet is raised so the first onResume
		// does not send it again.
		if(tvCode!= null){
			if(!tvCode.equals("")){
				choiceTextView.setText(tvCode);
				if(!isSendSet){
					isSendSet = true;
				}
			}
		}

		// set listener of button
		// power on/off
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every key handler follows this path: map the enum id back to its key name, have
				// irOperator build the message for that key, then either write it hex-decoded over
				// Bluetooth or queue the string.
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.POWER.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// volume high
		volHighBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.VOL_HIGH.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// volume low
		volLowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.VOL_LOW.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// channel up
		chUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.CH_UP.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// channel down
		chDownBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.CH_DOWN.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// OK
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.OK.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// up
		upBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow buttons reuse media keys: up sends PLAY, left REW, right F_F and down
				// STOP.
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.PLAY.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// left
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.REW.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// right
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.F_F.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// down
		downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.STOP.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		// 1
		n1Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.ONE.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 2
		n2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.TWO.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 3
		n3Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.THREE.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 4
		n4Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.FOUR.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 5
		n5Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.FIVE.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 6
		n6Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.SIX.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 7
		n7Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.SEVEN.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 8
		n8Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.EIGHT.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 9
		n9Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.NINE.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// 0
		n0Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.ZERO.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The return button sends the RET key.
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.RET.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);

				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// code choice
		codeChoiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked code comes back in onActivityResult.
				selectCode();
			}
		});

		// mute
		muteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.MUTE.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				
				if (usingBluetooth) {
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
				} else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});

		// back
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPage();
			}
		});
		
		// long click choiceTextView to clear code
		choiceTextView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed.
				ShowAlertDialogAnd3Button();
				
				return false;
			}
		});
	}

	public void selectCode() {
		// TYPE=TV is passed to the list screen. The pick returns under request code EDIT, with the
		// chosen value in the "Code" extra.
		Intent intent = new Intent(this, TvListActivity.class);
		intent.putExtra("TYPE", "TV");
		startActivityForResult(intent, EDIT);
	}

	public void finishPage() {
		finish();
	}

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);

	 	switch (requestCode) {
	 	case (EDIT):
		 	// The server is updated first. Only when it returns a non-null reply are the title,
		 	// the shared object, the device and tvCode changed. An empty code or a cancelled pick
		 	// (no result intent) changes nothing.
		 	if (data != null && !data.getExtras().getString("Code").equals("")){
				// send to server
				String ret = mhp.setCloudPowerFactoryCodeInfoSetting(
						serverWebPostUrl + "CloudPowerHttpPostIRFactoryCodeSettingInfoSet.php",
						usrName, ssid, String.valueOf(equTypeId), String.valueOf(devSerial),
						"TV", data.getExtras().getString("Code"));
				// A null reply means the save failed, so the local state stays on the old code.
				if (ret != null){
					choiceTextView.setText(data.getExtras().getString("Code"));
					equInfoShareObj.setTvCode(data.getExtras().getString("Code"));
					// Pushes the matching set-code message to the device; see setIrCode for how it
					// is built.
					setIrCode(data.getExtras().getString("Code"));
					
					tvCode = data.getExtras().getString("Code");
				}
		 	}
		 	
		 	break;

	 	default:
	 		break;
	 	}
	 }
	 
	 /**
	  * Asks for confirmation before clearing. Yes only blanks choiceTextView and leaves tvCode,
	  * the shared object and the server entry as they were; no just dismisses.
	  */
	 private void ShowAlertDialogAnd3Button(){
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
			MyAlertDialog.setTitle(R.string.clear_factory_code);
			MyAlertDialog.setMessage(R.string.clear_factory_code);
			MyAlertDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					choiceTextView.setText("");
				}
	            
	        });
			MyAlertDialog.setNegativeButton(R.string.no, null);
			MyAlertDialog.show();
		}

	/**
	 * Two-digit uppercase hex for small values: 5 gives "05", 23 gives "17", 255 gives "FF". The
	 * callers here pass values from 0 to 99, which come from codeNumberSplit.
	 */
	public String intToHex(int number) {
		String newStr = Integer.toHexString(number);
		if (newStr.length() < 2) {
			newStr = "0" + newStr;
		}

		return newStr.toUpperCase();
	}

	/**
	 * Zero-pads to four digits and splits the result into two two-digit halves. For example, 123
	 * becomes "0123", giving {"01","23"}; 12345 gives {"12","34"}, and its fifth digit is dropped.
	 */
	public String[] codeNumberSplit(int number) {
		String tmpStr = String.format("%04d", number);

		String[] retStrArr = { tmpStr.substring(0, 2), tmpStr.substring(2, 4) };

		return retStrArr;
	}
	
	/**
	 * Expects "name-number" and uses only the part after the first dash. For example, "TV-123"
	 * gives {"01","23"}, and then bytes "01" and "17". A non-numeric second part makes
	 * Integer.valueOf throw NumberFormatException out of this method.
	 */
	public void setIrCode(String tvCode) {
		// send the command of setting code as below.
		 String codeArrTmp[] = tvCode.split("-");
		 if(codeArrTmp.length >= 2){
		 String recStrArr[] = codeNumberSplit(Integer.valueOf(codeArrTmp[1]));
		 
		 // use codeArray to get the right code and then send the
		 // code to device to set its code
		 irOperator.setSendMsgOfSet(intToHex(Integer.valueOf(recStrArr[0])), intToHex(Integer
		 .valueOf(recStrArr[1])));
		 // With Bluetooth on, this only records the message in pSendMsg. The write happens in
		 // onResume once the socket is open, and that runs after both onActivityResult and the
		 // setIrCode call at the top of onResume.
		 sendMsgToIrDevice(irOperator.getSendMsg());
		 }else{
			 Toast.makeText(getApplicationContext(),
						R.string.update_data_error,
						Toast.LENGTH_SHORT).show();
		 }
	}

	/**
	 * Records the message for later sending instead of sending it directly; with Bluetooth on,
	 * nothing is posted here.
	 */
	public void sendMsgToIrDevice(String msg) {
		// if it is the first time entry this page, set the code first
		isSendSet = true;

		pSendMsg = msg;
		if (!usingBluetooth) {
			// Sends after 10 ms on this activity's handler. irHandlerSend reads pSendMsg only at
			// that point, so a second call inside the delay makes both runs send the newer
			// message.
			sendMsgToIrHandler.postDelayed(sendMsgToIrHandlerFun, 10);
		}
		waittingFun();
	}
	

	/**
	 * Writes the raw bytes when connected, then waits for a reply through read() and turns each
	 * byte into two hex digits.
	 */
	public void sendMsgToIrDevice2(byte[] data) {
		waittingFun();
		
		// send data to device
		try {
			if((outStream != null) && isConnToDev){
				outStream.write(data);
			}else{
				// With dbgFlag false, dbgMsg shows this as a Toast.
				dbgMsg(getResources().getString(R.string.cant_connect_device),
						dbgFlag);	
			}
		} catch (IOException e) {
			Log.e(TAG, "ON RESUME: Exception during write.", e);
		}
		
		// try to receive the data
		StringBuilder sf = new StringBuilder();
		try {
			if(isConnToDev){
				byte[] barr = read();
				
				if(barr != null){
					for (int i = 0; i < barr.length; i++) {
						// Masking with 0xFF reads the byte as unsigned: -1 gives "ff", and 10
						// gives "a", which is then padded to "0a".
						String tmpStr = Integer.toHexString(barr[i] & 0xFF);
		
						if (tmpStr.length() < 2) {
							tmpStr = "0" + tmpStr;
						}
		
						sf.append(tmpStr);
					}
					return;
				}
			}else{
				dbgMsg(getResources().getString(R.string.cant_connect_device), dbgFlag);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void irHandlerSend() {
		if (!usingLocal) {
			// Builds "mac uuid payload 0" and puts the cloudTimerWriteBle command name in front,
			// so the server passes the write on to the BLE device.
			String sendMsg = String.format("%s %s %s %s", macAddr, uuid,
					pSendMsg, 0);
			String msg = CloudPowerManagerEnum.ById(
					CloudPowerManagerEnum.cloudTimerWriteBle.Getid())
					.toString()
					+ " " + sendMsg;

			sendMAPI(msg);
		} else {
			// Local path: writes straight to the device at settingIp. With needWaitRec set, it
			// waits 500 ms and then reads the reply.
			irOperator.irWrite(settingIp, macAddr, uuid, pSendMsg,
					needWaitRec);

			if (needWaitRec) {
				try {
					Thread.sleep(500);
					irOperator.irRead();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The stream is flushed before the socket is closed; because it is closed here, onResume
		// builds a new socket on every resume.
		if (usingBluetooth) {
			if (outStream != null && isConnToDev) {
				try {
					outStream.flush();
				} catch (IOException e) {
					Log.e(TAG, "ON PAUSE: Couldn't flush output stream.", e);
				}
			}

			try {
				if (btSocket != null) btSocket.close();
			} catch (IOException e2) {
				Log.e(TAG, "ON PAUSE: Unable to close socket.", e2);
			}
		}

		// exit this page, it will need to set the code at the next time
		isSendSet = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// if it is the first time entry this page, set the code first
		if (!isSendSet && !tvCode.equals("")) {
			setIrCode(tvCode);
		}
		
		if (usingBluetooth) {
			// create the socket object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			try {
				btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "ON RESUME: Socket creation failed.", e);
				return;
			}

			// Discovery is resource intensive. Lets turn it off
			mBluetoothAdapter.cancelDiscovery();

			// Establish socket connection
			try {
				// connect() blocks until it succeeds or fails. On failure the socket is closed and
				// isConnToDev stays as it was.
				btSocket.connect();
				isConnToDev = true;
				
				System.out
						.println("ON RESUME: BT connection established, data transfer link open.");
			} catch (IOException e) {
				try {
					btSocket.close();
				} catch (IOException e2) {
					System.out
							.println("ON RESUME: Unable to close socket during connection failure");
				}
			}

			// create output stream
			try {
				// The streams are requested even after a failed connect. sendMsgToIrDevice2 writes
				// only when outStream is non-null and isConnToDev is set.
				outStream = btSocket.getOutputStream();
				inStream = btSocket.getInputStream();
			} catch (IOException e) {
				System.out.println("ON RESUME: Output stream creation failed.");
			}

			// send the pending code-set message (built by setIrCode) over the new connection
			if (irOperator.getSendMsg() != null && irOperator.getSendMsg().equals(pSendMsg)) {
				sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
			}

		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void waittingFun() {
	}

	/**
	 * Starts a new IP lookup for this type and serial and reads the IP at once. A null result
	 * keeps the previous settingIp and, without Bluetooth, shows an error.
	 */
	public void reConnectIrDev() {
		equInfoShareObj.setEquTypeId(equTypeId);
		myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
		myGetDevIP.start();
		waittingFun();

		if (myGetDevIP.getRecIp() == null) {
			if (!usingBluetooth)
				dbgMsg(getResources().getString(R.string.cant_connect_device),
						dbgFlag);
		} else {
			settingIp = myGetDevIP.getRecIp();
		}
	}

	/**
	 * False shows a short Toast; true prints to standard output.
	 */
	public void dbgMsg(String msg, boolean isPrintf) {
		if (!isPrintf) {
			Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT).show();
		} else {
			System.out.println(msg);
		}
	}
	
	/**
	 * Returns null only when there is no socket. If no byte arrives within about holdMillSec
	 * polls, it returns an empty array.
	 */
	public byte[] read() throws Exception {
		int treshHold = 0;

		if (btSocket != null) {
			// wait up to holdMillSec milliseconds for data to arrive
			while (btSocket.getInputStream().available() == 0) {
				if (treshHold++ < holdMillSec) {
					Thread.sleep(1);
				} else {
					break;
				}
			}

			// Drains the bytes while any are available, sleeping 1 ms between them so trailing
			// bytes of the same reply can arrive.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.reset();

			while (btSocket.getInputStream().available() > 0) {
				// read() returns a value from 0 to 255, and write keeps that low byte.
				int read = btSocket.getInputStream().read();
				baos.write(read);
				Thread.sleep(1);
			}

			return baos.toByteArray();
		}

		return null;
	}
	
	/**
	 * Sends the command to the server MAPI endpoint together with the user, network, serial (as a
	 * string) and type id.
	 */
	public void sendMAPI(String msg) {
		// send the msg to http server
		
		mhp.CloudPowerHttpPostMAPI(serverWebPostUrl + "CloudPowerHttpPostMAPI.php",
				usrName, ssid,
				String.valueOf(devSerial),
				equTypeId, msg);
	}
	
	/**
	 * Saves the current text as the name for macAddr on the server. A non-fail reply is printed,
	 * and a null or "fail" reply is ignored.
	 */
	public void thEditTextCheck(){
		String name= tabTvEquNameEditText.getText().toString();
		
		String ret = null;
		ret = mhp.setBleDeviceInfo(serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoSet.php",
				usrName, ssid, macAddr, name);

		if(ret != null){
			if(!ret.equals("fail")){
				System.out.println("set ret: " + ret);
			}
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() { 
	    @Override 
	    public void onTextChanged(CharSequence s, int start, int before,int count) {
	    	// Runs on every change to the field, so each keystroke sends one request with the
	    	// whole current name.
	    	thEditTextCheck();
	    } 
	 
	    @Override 
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    } 
	 
	    @Override 
	    public void afterTextChanged(Editable s) { 
	    } 
	}; 
}
