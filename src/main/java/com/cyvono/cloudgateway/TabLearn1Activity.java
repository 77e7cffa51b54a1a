/*
 * Sends key and learn-mode commands to an infrared device from a screen of remote-control buttons.
 * The command goes over a Bluetooth RFCOMM serial socket when the shared equipment info has the
 * offline BLE flag set. Otherwise it goes through a short handler delay, either straight to a
 * device IP found by MyGetDevIP or to the cloud HTTP endpoint when no IP is known. onResume opens
 * the socket and onPause closes it, so Bluetooth writes succeed only between those two calls. The
 * learn button toggles a countdown in which timeHandler re-posts timerRun every second until it
 * runs out or is stopped.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class TabLearn1Activity extends Activity{
	private static final String TAG = "THINBTCLIENT";
    private static final boolean dbgFlag = false;
    private static final boolean dbgFlag2 = false;
    
    // Serial Port Profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so a MAC assigned in onCreate stays in place for later instances of this activity in
     * the same process; onResume connects to whatever value it holds then.
     */
    private static String address = "8C:DE:52:3B:5E:06";// <==== HARDCODED HERE!
    
    static boolean isSet = false;
    
	public EquInfoShareObject equInfoShareObj;
	
	/**
	 * Created during field initialisation on the thread that builds the activity, so timerRun runs
	 * on that thread and may update views directly.
	 */
	private Handler timeHandler = new Handler();
	private TextView learnModeTitleTextView;
	private boolean isStop = true;
	private Button learnCodeBtn = null;
	/**
	 * With 10, the first tick shows "9 sec" and each later tick counts down to "0 sec"; the tick
	 * after that drops showTime to -1 and resets, about 10.1 seconds after the start.
	 */
	final int timeLimit = 10;
	private int showTime;
    private final Runnable timerRun = new Runnable() {
        public void run() {
        	setTimerText();
        }
    };
    
    /**
     * uuid is fixed to "FFF1" in onCreate and sent alongside macAddr on both the cloud and local
     * IP paths.
     */
    private String macAddr, settingIp, uuid;
    private MyGetDevIP myGetDevIP;
    
    MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String ssid = new String();
	int equTypeId=0;
	int devSerial=0;
	String acCode = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Read once when the activity is constructed; sendMAPI appends the PHP script name directly to
	 * it, so it acts as a URL prefix.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl"); 
	OperationTimeout operationTimeout = new OperationTimeout();
    /**
     * irOperator holds the last built message: each setSendMsgOf* call overwrites it and
     * getSendMsg reads it back, so building and sending must happen together on the UI thread.
     */
    IrOperator irOperator = new IrOperator("AIR");
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_learn1);		
		
		equInfoShareObj = new EquInfoShareObject();
		boolean setOfflineBle = equInfoShareObj.getOfflineBle();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		devSerial = equInfoShareObj.getDevSerial();
		macAddr = equInfoShareObj.getSelectMac();
		
		// The offline BLE flag switches the transport to Bluetooth and aims the socket at the
		// selected MAC instead of the default address.
		if (setOfflineBle) {
			address = equInfoShareObj.getSelectMac();
			usingBluetooth = true;
		}
		
		uuid = "FFF1";
		myGetDevIP = new MyGetDevIP();
		
		learnModeTitleTextView = (TextView) findViewById(R.id.tabLearnModeTitleTextView);
		
		// On a missing or disabled adapter the activity closes and returns before any button
		// listener is attached.
		if (usingBluetooth) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		     if(mBluetoothAdapter == null) {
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
		
		// The cloud or local choice is made once here; a null IP sends later commands through
		// sendMAPI instead of irOperator.irWrite.
		if (myGetDevIP.getRecIp() == null) {
			usingLocal = false;
		}
		else {
			usingLocal = true;
			settingIp = myGetDevIP.getRecIp();
		}
		
		Button powerButton = (Button) findViewById(R.id.tabLearnPowerButton);
		Button upButton = (Button) findViewById(R.id.tabLearnUpButton);
		Button chNextButton = (Button) findViewById(R.id.tabLearnChNextButton);
		Button leftButton = (Button) findViewById(R.id.tabLearnLeftButton);
		Button okButton = (Button) findViewById(R.id.tabLearnOkButton);
		Button rightButton = (Button) findViewById(R.id.tabLearnRightButton);
		Button downButton = (Button) findViewById(R.id.tabLearnDownButton);
		Button chPrevButton = (Button) findViewById(R.id.tabLearnChPrevButton);
		Button stopButton = (Button) findViewById(R.id.tabLearnStopButton);
		
		// Every key button follows this pattern: look up the key name for its enum id, build the
		// learn-key message, then send. In Bluetooth mode the hex string is converted to bytes and
		// a reply is read; otherwise the message is queued for irHandlerSend.
		powerButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.POWER.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		upButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.UP.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		chNextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.CH_UP.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		leftButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.LEFT.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		okButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.OK.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		rightButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.RIGHT.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		downButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.DOWN.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		chPrevButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.CH_DOWN.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		stopButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.STOP.Getid()).toString();
				irOperator.setSendMsgOfLearnKey(1, keyStr);
				if (usingBluetooth) {
		    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
		    		sendMsgToIrDevice2(sendArr, false);
		    	}
				else {
					sendMsgToIrDevice(irOperator.getSendMsg());
				}
			}
		});
		
		learnCodeBtn = (Button) findViewById(R.id.tabLearnStartLearnButton);
		learnCodeBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isStop chooses the action: while idle a click sends start-learn and begins the
				// countdown, and while counting it sends stop-learn. When the countdown expires on
				// its own, resetValue restores the button without sending a stop command.
				if (isStop == true) {
					sendStartLearnToIr();
					inLearnMode = true;
					startValue();
				} 
				else {
					sendStopLearnToIr();
					inLearnMode = false;
					resetValue();				
				}
			}
		});
	}	
	
	public void startValue() {
		showTime = timeLimit;
		learnCodeBtn.setText(R.string.stop_learning);
		// The first tick comes after only 100 ms, so the label appears almost at once; later ticks
		// are 1000 ms apart.
		timeHandler.postDelayed(timerRun, 100);
		isStop = false;
	}
	
	public void resetValue() {
		// Removing the pending tick first keeps a queued timerRun from decrementing showTime again
		// after the reset.
		timeHandler.removeCallbacks(timerRun);
		learnModeTitleTextView.setText("");
		learnCodeBtn.setText(R.string.start_learning);
		showTime = timeLimit;
		isStop = true;
		inLearnMode = false;
	}
	
	/**
	 * Decrements before it checks, e.g. showTime 1 becomes 0 and shows "0 sec", and the next call
	 * makes it -1 and resets. It re-posts itself only while the value is still 0 or more.
	 */
	public void setTimerText() {
		--showTime;
		if (showTime < 0) {
			resetValue();
		}
		else {
			learnModeTitleTextView.setText(new StringBuilder(String.valueOf(showTime)).append(" sec"));
			timeHandler.postDelayed(timerRun, 1000);
		}
	}
	
	public void finishPage() {
		// Stops the countdown before closing so no tick runs against the finished activity.
		resetValue();
		finish();
	}

	/**
	 * Pads to at least two upper-case hex digits, e.g. 10 becomes "a", then "0a", then "0A", and
	 * 255 becomes "FF". A negative int yields eight digits, e.g. -1 becomes "FFFFFFFF".
	 */
	public String intToHex(int number) {
		String newStr = Integer.toHexString(number);
		if (newStr.length() < 2)
			newStr = "0" + newStr;
		return newStr.toUpperCase();
	}
	
	/**
	 * Zero-pads to four decimal digits and splits them into two pairs, e.g. 123 becomes "0123",
	 * giving "01" and "23". A value above 9999 keeps only its first four characters, e.g. 12345
	 * gives "12" and "34".
	 */
	public String[] codeNumberSplit(int number) {
		String tmpStr = String.format("%04d", number);
		String retStrArr []= new String[2];
		retStrArr[0] = tmpStr.substring(0, 2);
		retStrArr[1] = tmpStr.substring(2, 4);
		return retStrArr;
	}
	
	public void sendStartLearnToIr() {
		irOperator.setSendMsgOfStartLearnSet(1);
		if (usingBluetooth) {
    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
    		// Start-learn and stop-learn pass withoutRead true, so no reply is awaited on the
    		// Bluetooth path.
    		sendMsgToIrDevice2(sendArr, true);
    	}
		else {
			sendMsgToIrDevice(irOperator.getSendMsg());
		}
	}
	
	public void sendStopLearnToIr() {
		irOperator.setSendMsgOfStopLearnSet(1);
		if (usingBluetooth) {
    		byte [] sendArr = irOperator.hexStringToByteArray(irOperator.getSendMsg());
    		sendMsgToIrDevice2(sendArr, true);
    	}
		else {
			sendMsgToIrDevice(irOperator.getSendMsg());
		}
	}
	
    boolean isSendSet=false;
    private String pSendMsg = new String();
    private Handler sendMsgToIrHandler = new Handler();
    private Runnable sendMsgToIrHandlerFun = new Runnable() {
		public void run() {
			irHandlerSend();
		}
	};
	int sendCmdWaitTime = 500;
    
    /**
     * Only stores the message in Bluetooth mode; otherwise irHandlerSend runs 10 ms later. Two
     * calls within that window post two runs, and both read the latest pSendMsg.
     */
    public void sendMsgToIrDevice(String msg) {
    	isSendSet=true;
    	pSendMsg = msg;
    	if (!usingBluetooth) sendMsgToIrHandler.postDelayed(sendMsgToIrHandlerFun, 10);
    }
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket btSocket = null;
    private OutputStream outStream = null;
    private InputStream  inStream  = null;
    
    /**
     * Bounds the wait loop in read to about this many 1 ms sleeps, so an idle device blocks the
     * caller for at least about a second.
     */
    int holdMillSec = 1000;
    
    byte[] readBuffer;
    int readBufferPosition;
    
    boolean usingBluetooth = false;
    
    /**
     * Writes only when the socket connected in onResume; otherwise a toast is shown and nothing is
     * sent. A failed write shows the same toast and reads no reply.
     */
    public void sendMsgToIrDevice2(byte []data, boolean withoutRead) {
		try {
			if (outStream!=null && isConnToDev) {
				outStream.write(data);
	        }
			else {
				dbgMsg(getResources().getString(R.string.cant_connect_device), false);
			}
		} catch (IOException e) {
			Log.e(TAG, "ON RESUME: Exception during write.", e);
			dbgMsg(getResources().getString(R.string.cant_connect_device), false);
			return;
		}
		
		// Reply bytes become two-digit lowercase hex; masking with 0xff keeps a byte such as -1 as
		// "ff" instead of a sign-extended "ffffffff".
		StringBuilder sf = new StringBuilder();
		if (!withoutRead) {
		    try {
		    	if (isConnToDev) {
		    		// read runs on the calling UI thread and sleeps there while it waits for the
		    		// device.
		    		byte [] barr = this.read();
					if (barr != null) {
						for (int i=0; i<barr.length; i++) {
							String tmpStr = Integer.toHexString(barr[i]&0xff);
							if (tmpStr.length()<2) {
								tmpStr = "0" + tmpStr;
							}
							sf.append(tmpStr);
						}
					}
					else return;
		    	}
				else {
					dbgMsg(getResources().getString(R.string.cant_connect_device), false);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return;
		}
	}
    
    /**
     * On the cloud path the text posted is the command name, a space, then "mac uuid message 0".
     * On the local path it writes straight to settingIp and reads a reply only when needWaitRec is
     * set.
     */
    public void irHandlerSend() {
		if (!usingLocal) { 
			String sendMsg = String.format("%s %s %s %s", macAddr, uuid, pSendMsg, 0);
			String msg = new StringBuilder().append(CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerWriteBle.Getid()).toString()).append(" ").append(sendMsg).toString();
			sendMAPI(msg);
		}
		else {	
			irOperator.irWrite(settingIp, macAddr, uuid, pSendMsg, needWaitRec);
			if (needWaitRec) irOperator.irRead();
		}
	}
    
    /**
     * Set only by onResume, to true after a successful connect and false after a failed one; every
     * Bluetooth write checks it.
     */
    private boolean isConnToDev=false;
    private boolean needWaitRec=false;
    private boolean usingLocal=true;

    
    @Override
	protected void onPause() {
		super.onPause();
		
		if (usingBluetooth) {
			// Flushes only a connected stream, then closes the socket whatever the flush result,
			// so each onResume has to build a new connection.
			if (outStream!=null && isConnToDev) {
				try {
					outStream.flush();
				} catch (IOException e) {
					Log.e(TAG, "ON PAUSE: Couldn't flush output stream.", e);
				}
			}
			
			try     {
				if (btSocket != null) btSocket.close();
			} catch (IOException e2) {
				Log.e(TAG, "ON PAUSE: Unable to close socket.", e2);
			}
		}
		
		isSendSet=false;
	}
	
	private boolean inLearnMode = false;

	@Override
	protected void onResume() {
		super.onResume();
		
		if (usingBluetooth) {
			// Each resume creates a fresh RFCOMM socket to the SPP UUID for the current address.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			try {
				btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "ON RESUME: Socket creation failed.", e);
			} 
		      
			// Discovery is cancelled because an ongoing scan slows down or breaks an RFCOMM
			// connect. connect blocks this thread until it succeeds or fails.
			mBluetoothAdapter.cancelDiscovery();
		      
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
			} catch (Exception ex) {
				dbgMsg("e04." + "Exception: " + ex, true);
			}
			
			// The streams are fetched even after a failed connect; writes stay blocked because
			// isConnToDev is false in that case.
			try {
				if (btSocket!=null) {
					outStream = btSocket.getOutputStream();
					inStream = btSocket.getInputStream();
				}
			} catch (IOException e) {
				System.out.println("ON RESUME: Output stream creation failed.");
			}
		}
	}
	
	/**
	 * Writes equTypeId back to the shared object, starts a new MyGetDevIP lookup for the type and
	 * serial, and replaces settingIp only when an IP comes back. A missing IP is reported by toast
	 * only when Bluetooth is not in use.
	 */
	public void reConnectIrDev() {
		equInfoShareObj.setEquTypeId(equTypeId);
		myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
		myGetDevIP.start();
		
		if (myGetDevIP.getRecIp() == null) {
			if (!usingBluetooth) dbgMsg(getResources().getString(R.string.cant_connect_device), false);
		}
		else {
			settingIp = myGetDevIP.getRecIp();
			dbgMsg("Serial: " + devSerial + " IP: " + myGetDevIP.getRecIp(), false);
		}
	}
	
	/**
	 * false shows a short toast, and true prints to standard output without showing anything on
	 * screen.
	 */
	public void dbgMsg(String msg, boolean isPrintf) {
		if (!isPrintf) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		else System.out.println(msg);
	}
	
	/**
	 * Waits for the first byte, then reads one byte at a time while available() still reports
	 * data, sleeping 1 ms between reads. The reply therefore ends at the first moment no byte is
	 * pending. Returns null with no socket and an empty array when nothing arrived.
	 */
	public byte[] read() throws Exception {
		if(btSocket!=null){
			int treshHold = 0;
			// wait up to holdMillSec ms for the first byte
	        while (btSocket.getInputStream().available() == 0 && treshHold<holdMillSec){
	                Thread.sleep(1);
	                treshHold = treshHold + 1;
	        }
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        baos.reset();

	        while(btSocket.getInputStream().available() > 0){
	                baos.write(btSocket.getInputStream().read());
	                Thread.sleep(1);
	        }
	        
	        byte[] output = baos.toByteArray();
	        return(output);
		}
		else return(null);
	}
	
	public void sendMAPI(String msg) {
    	// Posts the user name, SSID, serial and type id together with the command text, with the
    	// serial sent as a decimal string.
    	mhp.CloudPowerHttpPostMAPI(serverWebPostUrl+"CloudPowerHttpPostMAPI.php", usrName, ssid, String.valueOf(devSerial), equTypeId, msg);
    }
	
	@Override
	public void onBackPressed() {		
		// Closes the activity directly; onPause still runs as it finishes, so the socket is closed
		// there.
		finish();
	}
}
