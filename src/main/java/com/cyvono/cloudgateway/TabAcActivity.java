/*
 * Runs an air-conditioner remote screen. Each button turns a key from IrAcKeyMappingEnum into a
 * command built by irOperator. In Bluetooth mode the command goes out as raw bytes over an RFCOMM
 * socket. Otherwise it is queued as a hex string and written to a local device IP or through a
 * cloud HTTP API. Replies are parsed at fixed hex offsets to update the temperature label and the
 * three fan indicators. onCreate picks the transport once, onResume opens the socket and resends
 * the stored code, onPause closes it, and acCode, isSendSet and irOperator's last message tie
 * these paths together.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class TabAcActivity extends Activity {
	/**
	 * Request code for the code picker; onActivityResult acts only on this value.
	 */
	private final int EDIT = 1;
	private String macAddr;
	private TextView choiceTextView;
	private ImageView windImageViewH, windImageViewM, windImageViewL;
	private Button temperatureBtn;
	MyHttpPost mhp = new MyHttpPost();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
    /**
     * Base URL; each server call appends its script name to it.
     */
    String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
    
	int currentVersion;
	
	private MyGetDevIP myGetDevIP;
	private String settingIp, uuid;
	private static final String TAG = "Walter";
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket btSocket = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	int readBufferPosition;
	byte[] readBuffer;
	/**
	 * Number of 1 ms sleeps read() makes while waiting for the first reply byte.
	 */
	int holdMillSec = 1000;

	// Well known SPP UUID (will *probably* map to
	// RFCOMM channel 1 (default) if not in use).
	
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Insert your server's MAC address
	private static String address = "8C:DE:52:3B:5E:06";
	static boolean isSet = false;
	/**
	 * Set only in onCreate, when the shared offline-BLE flag is true; every send path branches on
	 * it.
	 */
	boolean usingBluetooth = false;
	/**
	 * True only after connect() succeeds in onResume and cleared on pause or on a failed connect.
	 * sendMsgToIrDevice2 writes and reads only while it is set.
	 */
	private boolean isConnToDev = false;
	public EquInfoShareObject equInfoShareObj;
	String usrName = new String(), ssid = new String();
	int equTypeId = 0, devSerial = 0;
	String acCode = new String();
	private boolean needWaitRec = true;
	OperationTimeout operationTimeout = new OperationTimeout();
	IrOperator irOperator = new IrOperator("AIR");
	private MyBleInfoObj myBleInfoObj;
	private MyBleInfoObj[] bleInfo;
	/**
	 * False when no device IP is known, which sends irHandlerSend through the cloud API instead of
	 * a direct write.
	 */
	private boolean usingLocal = true;
	/**
	 * Marks that a code or key command has been queued in this session. onPause clears it so that
	 * the next onResume resends the stored code once.
	 */
	boolean isSendSet = false;
	
	/**
	 * The helper is built in a field initializer with this activity as its context, before
	 * onCreate runs.
	 */
	MyDBHelper dbhelper = new MyDBHelper(this);
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_ac);
		currentVersion = android.os.Build.VERSION.SDK_INT;
		equInfoShareObj = new EquInfoShareObject();

		boolean setOfflineBle = equInfoShareObj.getOfflineBle();
		bleInfo = myDBOp.getBleInfo();

		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		devSerial = equInfoShareObj.getDevSerial();
		macAddr = equInfoShareObj.getSelectMac();
				
		// In offline mode the selected device MAC replaces the default Bluetooth target address.
		if (setOfflineBle == true) {
			address = equInfoShareObj.getSelectMac();
			usingBluetooth = true;
		}
		// Passed along with every local write and inside every cloud message in irHandlerSend.
		uuid = "FFF1";

		myGetDevIP = new MyGetDevIP();
		
		if (usingBluetooth == true) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available.",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// Both Bluetooth checks close the screen before any listener is attached.
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(this, "Please enable your BT and re-run this program.",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		// Decides the non-Bluetooth route once; reConnectIrDev can refresh settingIp later but
		// never changes this flag.
		if (myGetDevIP.getRecIp() == null) {
			usingLocal = false;
		} else {
			usingLocal = true;
			settingIp = myGetDevIP.getRecIp();
		}
		
		temperatureBtn = (Button) findViewById(R.id.tabAcTemperatureButton);
		// Placeholder shown until a device reply carries a real temperature.
		int tmpTemperature = 26;
		String tmpStr = String.valueOf(tmpTemperature);
		this.setTempButtonText(tmpStr);
				
		if (usingBluetooth == false) {
		    // Cloud mode loads the stored code from the server. A "fail" reply leaves acCode
		    // empty, so onResume has nothing to resend.
		    String tmpAcCode = mhp.CloudPowerHttpPostBleIrCodeGet(serverWebPostUrl + "CloudPowerHttpPostBleIrCodeGet.php", usrName, ssid, "AC", macAddr);
		    if (tmpAcCode.equals("fail") != true){
		       	acCode = tmpAcCode;
		    }else{
		       	Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		    }
		}

		Button powerBtn = (Button) findViewById(R.id.tabAcPowerButton);
		Button tmpUpBtn = (Button) findViewById(R.id.tabAcTmpUpButton);
		Button tmpDownBtn = (Button) findViewById(R.id.tabAcTmpDownButton);
		Button outputAirBtn = (Button) findViewById(R.id.tabAcOutputAirButton);
		Button windDireBtn = (Button) findViewById(R.id.tabAcWindDireButton);
		Button softBtn = (Button) findViewById(R.id.tabAcSoftButton);
		Button coolBtn = (Button) findViewById(R.id.tabAcCoolButton);
		Button freshBtn = (Button) findViewById(R.id.tabAcFreshButton);
		Button timerBtn = (Button) findViewById(R.id.tabAcTimerButton);

		Button codeChoiceBtn = (Button) findViewById(R.id.tabAcCodeChoiceButton);
		choiceTextView = (TextView) findViewById(R.id.tabAcTitleTextView);
		
		if (usingBluetooth == false) {
			if (acCode != null  && acCode.equals("") != true) {
				choiceTextView.setText(acCode);
				// Marking the code as already sent stops the first onResume from sending it
				// straight after creation.
				if (this.isSendSet == false) {
   			        this.isSendSet = true;  
				}
   			} 
		}else{
			// Bluetooth mode never fetches acCode from the server, so the label comes from the
			// local BLE table.
			this.checkCodeData();
		}
				
		codeChoiceBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectCode();
			}
		});
		powerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every key button follows the same steps: look up the key name, let irOperator
				// build the message, then either write its bytes synchronously on the UI thread
				// (Bluetooth) or queue the hex string for irHandlerSend.
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.POWER.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});

		tmpUpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.TMP_UP.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		tmpDownBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.TMP_DOWN.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		outputAirBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.OUTPUT_AIR.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		windDireBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.WIND_DIR.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		softBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.SOFT.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		coolBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.COOL.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		freshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.NEGATIVE.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});
		timerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyStr = IrAcKeyMappingEnum.ById(IrAcKeyMappingEnum.TIMER.Getid()).toString();
				irOperator.setSendMsgOfKey(keyStr);
				if (usingBluetooth == true)
					sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
				else
				    sendMsgToIrDevice(irOperator.getSendMsg());			
			}
		});

		choiceTextView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning false lets the long click also reach any other handling of the view.
				ShowAlertDialogAnd3Button();
				return false;
			}
		});

		windImageViewH = (ImageView) findViewById(R.id.windImageViewH);
		windImageViewM = (ImageView) findViewById(R.id.windImageViewM);
		windImageViewL = (ImageView) findViewById(R.id.windImageViewL);
		// Status 0 matches none of the 1–3 branches, so the indicators keep their layout
		// drawables.
		changeImage(0, 0);
	}
	
	public void selectCode() {
		// The picker returns its choice in the "Code" extra, handled in onActivityResult under
		// EDIT.
		Intent intent = new Intent(this, TvListActivity.class);
		intent.putExtra("TYPE", "AC");
		startActivityForResult(intent, EDIT);
	}

	public void finishPage() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT:
			String ret;
			// A cancelled pick returns no intent and changes nothing, like an empty code.
			if (data != null && data.getExtras().getString("Code").equals("") != true) {
				// Bluetooth mode saves the choice locally and sends it at once.
				if (usingBluetooth == true) {
				    acCode = data.getExtras().getString("Code");
				    choiceTextView.setText(acCode);
				    equInfoShareObj.setAcCode(acCode);
				    // myBleInfoObj is set only by checkCodeData when a stored BLE entry matches
				    // address. Without such an entry there is no row to update, and the code is
				    // only sent.
				    if (myBleInfoObj != null) myDBOp.updateBleCodeAc(myBleInfoObj.getId(), acCode);
				    setIrCode(acCode);
				}else{
					// Cloud mode stores the code on the server first. The label, shared object and
					// device are updated only when the call returns a non-null value.
					ret = mhp.CloudPowerHttpPostBleIrCodeSet(serverWebPostUrl + "CloudPowerHttpPostBleIrCodeSet.php", usrName,
							ssid, "AC", macAddr, data.getExtras().getString("Code"));
				    if (ret != null) {
				    	choiceTextView.setText(data.getExtras().getString("Code"));
					    equInfoShareObj.setAcCode(data.getExtras().getString("Code"));
					    setIrCode(data.getExtras().getString("Code"));
				        acCode = data.getExtras().getString("Code");
				    }
				}
			}
			break;
		default:
			break;
		}
	}

	private void bindData(boolean isStart) {
		double moneyOut = 110;
		// Worked example: 110 / 330 * 100 = 33.33, truncated to 33, so progress = 67, which
		// becomes the step count on a start.
		int progress = (100 - (int) (moneyOut / 330 * 100));
		if (isStart == true) {
			progressAdd = progress;
		} else {
			// Otherwise the step count is the distance from the last shown value to 5. For
			// example, progressOld 12 gives -7, so the bar steps down 7 times with actionType -1.
			progress = 5;
			progressAdd = progress - progressOld;
			if (progressAdd < 0) {
				actionType = -1;
				progressAdd = progressAdd * -1;

			}
		}
		// task is one TimerTask instance, and java.util.Timer accepts a given task only once.
		timer.schedule(task, 500);
	}

	private void setProgressDrawable(int id) {
		this.getResources().getDrawable(id);
	}

	/**
	 * Progress at or below this value counts as the warning range for the drawable switch.
	 */
	public static final int BATTERYWARN = 20;
	private ProgressBar pBar;
	SpannableString msp = null;
	private int progressAdd = 0;
	private int actionType = 1;
	private int progressOld = 0;
	// 时间类
	private Timer timer = new Timer();
	// 任务类
	private TimerTask task = new TimerTask() {
		// Kept across the loop and never reset, so it counts every step the task has taken.
		int add = 0;

		@Override
		public void run() {
			try {
				// Runs progressAdd steps, each moving the bar by actionType (+1 or -1). It sleeps
				// 500 ms between steps but not after the last one.
				while (add++ < progressAdd) {
					int t = pBar.getProgress() + actionType;
					// Holds the value before this step; bindData also reads it as the starting
					// point for the next delta.
					progressOld = t - actionType;
					// Example: stepping down from 21 gives t = 20 with progressOld 21, which
					// enters the warning range and triggers the drawable change once.
					if (t <= BATTERYWARN) {
						if (progressOld == 0 || progressOld > BATTERYWARN) {// 满柱到不足而警告时
							setProgressDrawable(R.drawable.main_progress_vertical_warn);

						}
					} else {
						if (progressOld > 0 && progressOld <= BATTERYWARN) {// 不足到满返回时
							setProgressDrawable(R.drawable.main_progress_vertical);

						}
					}
					pBar.setProgress(t);
					if (add < progressAdd) {
						Thread.sleep(500);
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	};

	private void ShowAlertDialogAnd3Button() {
		// 这里，this是指当前的acticity
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(R.string.clear_factory_code);
		MyAlertDialog.setMessage(R.string.clear_factory_code);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes clears only the label; acCode, the stored database row and the server value
				// stay as they were.
				choiceTextView.setText("");
			}
		};
		MyAlertDialog.setPositiveButton(R.string.yes, OkClick);

		// No has no listener, so it just dismisses the dialog.
		MyAlertDialog.setNegativeButton(R.string.no, null);

		MyAlertDialog.show();
	}

	/**
	 * With windCase 0, status 1, 2 or 3 lights L, M or H green and greys the other two. Any other
	 * status changes nothing.
	 */
	public void changeImage(int windCase, int windStatus) {
		// JELLY_BEAN and later set the image; older versions set the background instead.
		if (currentVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			if (windCase == 0) {
				Drawable statusQuestionDrawableGreen = getBaseContext().getResources().getDrawable(
						R.drawable.bullet_green);

				Drawable statusQuestionDrawableGrey = getBaseContext().getResources().getDrawable(
						R.drawable.bullet_grey);

				if (windStatus == 1) {
					windImageViewL.setImageDrawable(statusQuestionDrawableGreen);
					windImageViewM.setImageDrawable(statusQuestionDrawableGrey);
					windImageViewH.setImageDrawable(statusQuestionDrawableGrey);
				} else if (windStatus == 2) {
					windImageViewL.setImageDrawable(statusQuestionDrawableGrey);
					windImageViewM.setImageDrawable(statusQuestionDrawableGreen);
					windImageViewH.setImageDrawable(statusQuestionDrawableGrey);
				} else if (windStatus == 3) {
					windImageViewL.setImageDrawable(statusQuestionDrawableGrey);
					windImageViewM.setImageDrawable(statusQuestionDrawableGrey);
					windImageViewH.setImageDrawable(statusQuestionDrawableGreen);
				}

			} else {
				Drawable statusQuestionDrawable = getBaseContext().getResources().getDrawable(
						R.drawable.bullet_grey);

				windImageViewL.setImageDrawable(statusQuestionDrawable);
			}
		} else {
			if (windCase == 0) {
				Drawable statusQuestionDrawableGreen = getBaseContext().getResources().getDrawable(
						R.drawable.bullet_green);

				Drawable statusQuestionDrawableGrey = getBaseContext().getResources().getDrawable(
						R.drawable.bullet_grey);

				if (windStatus == 1) {
					windImageViewL.setBackgroundDrawable(statusQuestionDrawableGreen);
					windImageViewM.setBackgroundDrawable(statusQuestionDrawableGrey);
					windImageViewH.setBackgroundDrawable(statusQuestionDrawableGrey);
				} else if (windStatus == 2) {
					windImageViewL.setBackgroundDrawable(statusQuestionDrawableGrey);
					windImageViewM.setBackgroundDrawable(statusQuestionDrawableGreen);
					windImageViewH.setBackgroundDrawable(statusQuestionDrawableGrey);
				} else if (windStatus == 3) {
					windImageViewL.setBackgroundDrawable(statusQuestionDrawableGrey);
					windImageViewM.setBackgroundDrawable(statusQuestionDrawableGrey);
					windImageViewH.setBackgroundDrawable(statusQuestionDrawableGreen);
				}

			}
		}

	}

	/**
	 * Pads to at least two uppercase digits: 10 gives "a", then "0a", then "0A"; 255 gives "FF";
	 * -1 gives "FFFFFFFF".
	 */
	public String intToHex(int number) {
		String newStr;
		String hexString;
		newStr = Integer.toHexString(number);
		if (newStr.length() < 2) {
			hexString = "0" + newStr;
		} else {
			hexString = newStr;
		}

		return hexString.toUpperCase();
	}

	public String[] codeNumberSplit(int number) {
		// Zero-pads to four digits and splits them into pairs: 123 gives "0123", so {"01","23"}.
		// 12345 keeps only its first four digits, giving {"12","34"}.
		String tmpStr = String.format("%04d", number);
		String[] retStrArr = new String[2];
		retStrArr[0] = tmpStr.substring(0, 2);
		retStrArr[1] = tmpStr.substring(2, 4);

		return retStrArr;
	}

	public void setIrCode(String acCode) {
		// Expects text with a numeric part after the first '-'. For example, "AC-123" splits into
		// the number 123, which is sent as the pair "01","23".
		String[] codeArrTmp = acCode.split("-");
        if (codeArrTmp.length >= 2) {
		    // A non-numeric second part throws NumberFormatException here, and nothing catches it.
		    String[] recStrArr = codeNumberSplit(Integer.valueOf(codeArrTmp[1]));
		    irOperator.setSendMsgOfSet(recStrArr[0], recStrArr[1]);
		    if (usingBluetooth == true)
			    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
		    else
		        sendMsgToIrDevice(irOperator.getSendMsg());
        }else
        	Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
	}
	
	private int testSerial = 18;
	private String pSendMsg = new String();
	/**
	 * Created when the activity is constructed on the main thread, so irHandlerSend runs on the
	 * main thread.
	 */
	private Handler sendMsgToIrHandler = new Handler();
	private Runnable sendMsgToIrHandlerFun = new Runnable(){    
		public void run() {    
        irHandlerSend();
       }     
    };
    
	int sendCmdWaitTime = 500;
	public void sendMsgToIrDevice(String msg) {
		isSendSet = true;
		// Only the latest message is kept. Two quick calls post two runs, and both send whichever
		// message was stored last.
		pSendMsg = msg;
		// In Bluetooth mode this only records the message and the sent flag; sendMsgToIrDevice2
		// does the actual write.
		if (usingBluetooth == false)
			sendMsgToIrHandler.postDelayed(sendMsgToIrHandlerFun, 10);
	}
		
	public void sendMsgToIrDevice2(byte[] data) {
		
			try {
				if (outStream != null && isConnToDev == true) {		
				
				    // A failed write is only logged; the reply read below still runs.
				    outStream.write(data);				
				
				}
			} catch (IOException e) {
			    Log.e(TAG, "ON RESUME: Exception during write.", e);	
			}
			StringBuilder sf = new StringBuilder();
			try {
				if (isConnToDev) {
				    byte[] barr=read();
				    if (barr == null)
				    	return;
				    for (int i = 0; i < barr.length; i++){
				    	// Masking with 0xFF keeps negative bytes positive, so byte 0x0A becomes
				    	// "0a" after padding and "0A" after upper-casing.
				    	String tmpStr = Integer.toHexString(barr[i] & 0xFF);
				    	if (tmpStr.length() < 2)
				    		tmpStr = "0" + tmpStr;
				        sf.append(tmpStr);
				    }
				   
				    String ts = sf.toString().toUpperCase();
				    // At least 14 reply bytes are needed. Hex chars 16–19 (bytes 8 and 9) map to
				    // the two temperature digits, and char 20 (the high nibble of byte 10) gives
				    // the fan state.
				    if (ts.length() >= 28){					
					    String tmpHigh = irOperator.getNumberMapping(ts.substring(16,18));			
					    String tmpLow = irOperator.getNumberMapping(ts.substring(18, 20));
					    // The label changes only when a mapped digit is non-zero. A non-numeric
					    // mapping throws and is swallowed by the catch below.
					    if (Integer.valueOf(tmpHigh) > 0 || Integer.valueOf(tmpLow) > 0)
					       this.setTempButtonText(tmpHigh + tmpLow);
					    this.setWindStateImg(ts.substring(20, 21));
				    }
				}
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
	}

	public void irHandlerSend() {
			if (usingLocal == false) {
				// Cloud path: sends "mac uuid message 0" after the cloudTimerWriteBle command
				// name. No reply is read back.
				String sendMsg = String.format("%s %s %s %s", macAddr, uuid,
						pSendMsg, 0);
				String msg = CloudPowerManagerEnum
						.ById(CloudPowerManagerEnum.cloudTimerWriteBle
								.Getid()).toString()
						+ " " + sendMsg;
				sendMAPI(msg);
			} else {
				// Local path: writes directly to the device IP, then parses the text reply at the
				// same offsets as the Bluetooth bytes.
				irOperator.setRecvTime(1000);
				irOperator.irWrite(settingIp, macAddr, uuid, pSendMsg, needWaitRec);
	
				try {
						String ts = irOperator.irRead();
						if (ts != null) {					    
						System.out.println("irReadStr: "+ts + " len: " + ts.length());				                        
						if (ts.length() >= 28){		
						    String tmpHigh = irOperator.getNumberMapping(ts.substring(16,18));			
						    String tmpLow = irOperator.getNumberMapping(ts.substring(18, 20));
						    if (Integer.valueOf(tmpHigh) > 0 || Integer.valueOf(tmpLow) > 0)
						       this.setTempButtonText(tmpHigh + tmpLow);
						    this.setWindStateImg(ts.substring(20, 21));
						    }
					    }
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
	}

		@Override
	protected void onPause() {
		super.onPause();
		if (usingBluetooth == true) {
			// Flushes before closing so buffered bytes are not dropped with the socket.
			if (outStream != null && isConnToDev == true) {
				try {
					outStream.flush();
				} catch (IOException e) {
					Log.e(TAG, "ON PAUSE: Couldn't flush output stream.", e);
				}
			}
			try {
				if (btSocket != null) btSocket.close();
				// Cleared only when close() does not throw.
				isConnToDev = false;
			} catch (IOException e2) {
				Log.e(TAG, "ON PAUSE: Unable to close socket.", e2);
			}
		}
		// Clearing this makes the next onResume resend the stored code.
		this.isSendSet = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs before the socket is opened below, so in Bluetooth mode its write is skipped
		// while isConnToDev is false. The resend at the end of this method delivers the command
		// once connected.
		if (isSendSet == false && acCode.equals("") != true)
		    this.setIrCode(acCode);
		if (usingBluetooth == true) {
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Get a BluetoothSocket for a connection with the
		// given BluetoothDevice
		try {
			btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			Log.e(TAG, "ON RESUME: Socket creation failed.", e);
			return;
		}

		// Discovery is resource intensive. Make sure it isn't going on
		// when you attempt to connect and pass your message.
		mBluetoothAdapter.cancelDiscovery();

		// Establish the connection. This will block until it connects.
		try {
			btSocket.connect();
			isConnToDev = true;
			System.out.println("ON RESUME: BT connection established, data transfer link open.");
		} catch (IOException e) {
			try {
				btSocket.close();
				isConnToDev = false;
			} catch (IOException e2) {
				System.out.println("ON RESUME: Unable to close socket during connection failure");
			}
		}

		// Create a data stream so we can talk to server.
		try {
			outStream = btSocket.getOutputStream();
			inStream = btSocket.getInputStream();
		} catch (IOException e) {
			System.out.println("ON RESUME: Output stream creation failed.");
		}
		// Resends the last command irOperator built, which after a resume is the set command from
		// setIrCode.
		if (irOperator.getSendMsg() != null)
		    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg())); 
		}
	}

	public void reConnectIrDev() {
        equInfoShareObj.setEquTypeId(equTypeId);
		// Looks up the device IP again by type and serial. settingIp is replaced only when an
		// address is found.
		myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
		myGetDevIP.start();
		if (myGetDevIP.getRecIp() == null) {
			if (usingBluetooth == false) {
			}
		} else {
			settingIp = myGetDevIP.getRecIp();
		}

	}

	public void dbgMsg(String msg, boolean isPrintf) {
		// false shows a toast; true prints to standard output.
		if (isPrintf == false)
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		else
			System.out.println(msg);
	}

	public byte[] read() throws Exception {
		int treshHold = 0;
		if (btSocket != null) {
			// Waits up to holdMillSec iterations of a 1 ms sleep for the first byte, then reads
			// anyway.
			while ((btSocket.getInputStream().available() == 0) && (treshHold < holdMillSec)) {
				Thread.sleep(1);
				treshHold++;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			baos.reset();         
			// Drains one byte at a time with a 1 ms pause, and stops as soon as no byte is
			// available. Silence returns an empty array; only a missing socket returns null.
			while (btSocket.getInputStream().available() > 0) {  
				baos.write(btSocket.getInputStream().read());  
		    	Thread.sleep(1);
		    }
			
			return baos.toByteArray();

		}
		return null;
	}

	public void setTempButtonText(String text) {
		// For a two-digit temperature such as "26", index 2 is the degree sign, which is shrunk to
		// half size and raised. Shorter text moves the span onto other characters.
		msp = new SpannableString(text+"\u00b0C");
		msp.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new SuperscriptSpan(), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		temperatureBtn.setText(msp);
	}
	
	public void setWindStateImg(String data) {
		// Only states 1–3 change the indicators, as changeImage shows.
		int windState = irOperator.retWindState(data);
		this.changeImage(0, windState);
	}
	
	public void sendMAPI(String msg){
		// The device serial is sent as text, and the reply is ignored.
		mhp.CloudPowerHttpPostMAPI(serverWebPostUrl + "CloudPowerHttpPostMAPI.php", usrName,
    				ssid, String.valueOf(devSerial), equTypeId, msg);	
	}
	
	public void checkCodeData() {

		// Finds the stored BLE entry whose MAC equals the current Bluetooth address. A non-empty
		// acCode is written to that row; otherwise the row's stored code is shown.
		if (bleInfo != null) {
			for (int i = 0; i < bleInfo.length; i++) {
				MyBleInfoObj myBleInfoObj = bleInfo[i];
				if (myBleInfoObj != null) {
					if (myBleInfoObj.getBleMac().equals(address)) {
						if (acCode != null) {
							if (acCode.equals("") != true) {
							    myDBOp.updateBleCodeAc(myBleInfoObj.getId(), acCode);
							    choiceTextView.setText(acCode);
						    }else
						    	choiceTextView.setText(myBleInfoObj.getIrCode(1));
						    
						}else 
							choiceTextView.setText(myBleInfoObj.getIrCode(1));
						// Copies the matched entry into the field that onActivityResult uses for
						// later updates; with several matches, the last one wins.
						this.myBleInfoObj = new MyBleInfoObj(myBleInfoObj.getId(), myBleInfoObj.getBleType(),
								myBleInfoObj.getBleMac(), myBleInfoObj.getBleName(), myBleInfoObj.getIrCode(0), acCode);	
					}
				}
			}
		}
	}
	
	@Override
    public void onBackPressed() {
        // Ends the screen directly; onPause still runs and closes the socket.
        finish();
    }

}
