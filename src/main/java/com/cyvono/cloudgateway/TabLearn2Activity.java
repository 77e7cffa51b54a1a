/*
 * Drives an infrared key-learning screen. Each key button has IrOperator build a learn-key
 * message, then sends it one of two ways: as raw bytes over a Bluetooth RFCOMM socket, or as a hex
 * string posted to a handler, which writes it to a local device IP or relays it through a cloud
 * HTTP API. onCreate picks the transport from the shared equipment info and from whether a local
 * IP is known. onResume opens the socket and its streams, and onPause flushes and closes them. The
 * learn button toggles a start or stop message and a countdown, with isStop, inLearnMode and
 * isConnToDev shared by the click handlers, the timer and the lifecycle callbacks.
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

public class TabLearn2Activity extends Activity {
	private TextView learnModeTitleTextView;
	/**
	 * Runs timerRun on the main thread; setTimerText reposts it every second, so removing its
	 * callbacks in resetValue is what stops the countdown.
	 */
	private Handler timeHandler = new Handler();
	/**
	 * True while no countdown is running; the learn button reads it to choose between starting and
	 * stopping.
	 */
	private boolean isStop = true;
	private Button learnCodeBtn = null;
	private int showTime;
	final int timeLimit = 10;
	private final Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			setTimerText();
		}
	};
	
	MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String ssid = new String();
	int equTypeId = 0;
	int devSerial = 0;
	private String macAddr;
	String acCode = new String();
	private String uuid;
	
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Read once when the activity is constructed; sendMAPI appends the script name directly to it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	private MyGetDevIP myGetDevIP;
	
	OperationTimeout operationTimeout = new OperationTimeout();
	IrOperator irOperator = new IrOperator("AIR");
	
	boolean isSendSet = false;
	/**
	 * Holds the hex message that irHandlerSend sends; it is read when the runnable runs, not when
	 * it is posted, so a newer click before the delay ends replaces it.
	 */
	private String pSendMsg = new String();
	private Handler sendMsgToIrHandler = new Handler();
	private Runnable sendMsgToIrHandlerFun = new Runnable() {
		@Override
		public void run() {
			irHandlerSend();
		}
	};
	private String settingIp;
	
	int sendCmdWaitTime = 500;
	/**
	 * Passed to irWrite and decides whether irRead follows it; nothing in this class sets it to
	 * true.
	 */
	private boolean needWaitRec = false;
	
	static boolean isSet = false;
	public EquInfoShareObject equInfoShareObj;
    /**
     * Static, so a MAC copied here in onCreate stays for later instances of this activity too.
     */
    private static String address = "00:11:22:33:44:55";
    /**
     * The standard Bluetooth Serial Port Profile UUID used for the RFCOMM connection.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    byte[] readBuffer;
	int readBufferPosition;
	private static final boolean dbgFlag = false;
	private static final boolean dbgFlag2 = false;
	private static final String TAG = "THINBTCLIENT";
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket btSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Number of 1 ms sleeps read() allows for the first reply byte, so it waits at least about one
     * second.
     */
    int holdMillSec = 1000;
	
    boolean usingBluetooth = false;
    private boolean inLearnMode = false;
    private boolean isConnToDev = false;
	private boolean usingLocal = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_learn2);
		
		equInfoShareObj = new EquInfoShareObject();
		boolean setOfflineBle = equInfoShareObj.getOfflineBle();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		devSerial = equInfoShareObj.getDevSerial();
		macAddr = equInfoShareObj.getSelectMac();
		// Bluetooth is used only when the offline flag is set, and then the selected MAC becomes
		// the socket address.
		if (setOfflineBle) {
	        address = equInfoShareObj.getSelectMac();
	        usingBluetooth = true;
	    }
	    
		// Sent as the characteristic field in both the cloud message and irWrite.
		uuid = "FFF1";
		myGetDevIP = new MyGetDevIP();
		
		learnModeTitleTextView = (TextView) findViewById(R.id.tabLearn2ModeTitleTextView);
		
			if (usingBluetooth) {
		        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		        if (mBluetoothAdapter == null) {
		            Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
		            this.finish();
		            return;
		        }
		        if (!mBluetoothAdapter.isEnabled()) {
		            Toast.makeText(this, "Please enable your BT and re-run this program.", Toast.LENGTH_LONG).show();
		            this.finish();
		            return;
		        }
			}
	        // A missing IP makes irHandlerSend use the cloud API instead of writing to the device
	        // directly.
	        if (myGetDevIP.getRecIp() == null) {
	        	usingLocal = false;
	        } else {
	        	usingLocal = true;
	        	settingIp = myGetDevIP.getRecIp();
	        }
	        
			Button powerButton = (Button) findViewById(R.id.tabLearn2PowerButton);
			Button upButton = (Button) findViewById(R.id.tabLearn2UpButton);
			Button chNextButton = (Button) findViewById(R.id.tabLearn2ChNextButton);
			Button leftButton = (Button) findViewById(R.id.tabLearn2LeftButton);
			Button okButton = (Button) findViewById(R.id.tabLearn2OkButton);
			Button rightButton = (Button) findViewById(R.id.tabLearn2RightButton);
			Button downButton = (Button) findViewById(R.id.tabLearn2DownButton);
			Button chPrevButton = (Button) findViewById(R.id.tabLearn2ChPrevButton);
			Button stopButton = (Button) findViewById(R.id.tabLearn2StopButton);
	        
			// Every key button follows this pattern: look up the key string, build the learn-key
			// message, then either convert the hex to bytes and send it over Bluetooth
			// (withoutRead false, so the reply is read) or queue it for irHandlerSend.
			powerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.POWER_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
			
			upButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.UP_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        
	        chNextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.CH_UP_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        
	        leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.LEFT_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        
	        okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.OK_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        
	        rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.RIGHT_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        
	        downButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.DOWN_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        
	        chPrevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.CH_DOWN_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String keyStr = IrLearnKeyMappingEnum.ById(IrLearnKeyMappingEnum.STOP_2.Getid()).toString();
					irOperator.setSendMsgOfLearnKey(1, keyStr);
					if (usingBluetooth) {
						sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), false);
					} else {
						sendMsgToIrDevice(irOperator.getSendMsg());
					}
				}
			});
	        // Sends the start or stop message first and only then updates the mode flag and the
	        // countdown; stopping also clears the timer through resetValue.
	        learnCodeBtn = (Button)findViewById(R.id.tabLearn2StartLearnButton);
	        learnCodeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						if (isStop) {
							sendStartLearnToIr();
							inLearnMode = true;
							startValue();
						}else {
							sendStopLearnToIr();
							inLearnMode = false;
							resetValue();
						}
				}
			});
	}
	
	
	/**
	 * The first tick comes after 100 ms and drops showTime from 10 to 9, so the label starts at "9
	 * sec".
	 */
	public void startValue() {
		showTime = timeLimit;
		learnCodeBtn.setText(R.string.stop_learning);
		timeHandler.postDelayed(timerRun, 100);
		isStop = false;
	}

	/**
	 * Also clears inLearnMode, so a countdown that expires leaves the activity out of learn mode
	 * without sending a stop message to the device.
	 */
	public void resetValue() {
		timeHandler.removeCallbacks(timerRun);
		learnModeTitleTextView.setText("");
		learnCodeBtn.setText(R.string.start_learning);
		showTime = timeLimit;
		isStop = true;
		inLearnMode = false;
		
	}

	/**
	 * Trace: the ticks show 9, 8, and so on down to 0 sec; the next tick takes showTime to -1 and
	 * calls resetValue, so the countdown ends about ten seconds after it started.
	 */
	public void setTimerText() {
		showTime--;
		if (showTime < 0) {
			resetValue();
		} else {
			learnModeTitleTextView.setText((new StringBuilder(String.valueOf(showTime))).append(" sec").toString());
			timeHandler.postDelayed(timerRun, 1000);
		}
	}
	
	/**
	 * Clears pending timer callbacks before the activity finishes.
	 */
	public void finishPage() {
		resetValue();
		finish();
	}

	/**
	 * Pads to at least two digits and upper-cases: 10 gives "a", then "0a", then "0A", while 255
	 * gives "FF"; values above 255 keep all their digits, and -1 gives "FFFFFFFF".
	 */
	public String intToHex(int number) {
		String newStr = Integer.toHexString(number);
		if(newStr.length()<2) {
			newStr = "0"+newStr;
		} 
		return newStr.toUpperCase();
	}

	/**
	 * Zero-pads to four characters and splits them into two pairs: 123 gives "0123", then
	 * {"01","23"}; 12345 gives {"12","34"}, dropping the last digit, and -5 formats as "-005",
	 * giving {"-0","05"}.
	 */
	public String[] codeNumberSplit(int number) {
		String tmpStr = String.format("%04d", number);
		String[] retStrArr = {
				tmpStr.substring(0,2),
				tmpStr.substring(2,4)
		};
		return retStrArr;
	}
	
	/**
	 * On Bluetooth, withoutRead is true, so no reply is read for the start or stop message.
	 */
	public void sendStartLearnToIr() {
		irOperator.setSendMsgOfStartLearnSet(1);
		if (usingBluetooth) {
			sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), true);
		} else {
			sendMsgToIrDevice(irOperator.getSendMsg());
		}
	}
	
	public void sendStopLearnToIr() {
		irOperator.setSendMsgOfStopLearnSet(1);
		if (usingBluetooth) {
			sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()), true);
		} else {
			sendMsgToIrDevice(irOperator.getSendMsg());
		}
	}
	
	/**
	 * Only the non-Bluetooth path posts the runnable; isSendSet stays true until onPause clears
	 * it.
	 */
	public void sendMsgToIrDevice(String msg) {
		isSendSet = true;
		pSendMsg = msg;
		if(! usingBluetooth) {
			sendMsgToIrHandler.postDelayed(sendMsgToIrHandlerFun, 10);
		}
	}
	
	public void sendMsgToIrDevice2(byte[] data, boolean withoutRead) {
		try {
			// Writes only after onResume has connected the socket; otherwise a toast is shown, and
			// for read requests the read branch shows a second one.
			if (outStream != null && isConnToDev) {
				outStream.write(data);
			} else {
				dbgMsg(getResources().getString(R.string.cant_connect_device), false);
			}
		} catch (IOException e) {
			Log.e(TAG, "ON RESUME: Exception during write.", e);
		}
		StringBuilder sf = new StringBuilder();
		if (!withoutRead) {
			try {
				if (isConnToDev) {
					// Reply bytes as an upper-case hex string
					byte[] barr = read();
					if (barr != null) {
						for (int i = 0; i < barr.length; i++) {
							// Masking with 0xFF turns the signed byte into 0 to 255: (byte)0xA5 is
							// -91, becomes 165 and gives "a5", while 0x07 gives "7" and is padded
							// to "07".
							String tmpStr = Integer.toHexString(barr[i] & 0xFF);
							if(tmpStr.length()<2) {
								tmpStr = "0" + tmpStr;
							} 
							sf.append(tmpStr);
						}
						sf.toString().toUpperCase();
					}
				} else {
					dbgMsg(getResources().getString(R.string.cant_connect_device), false);
				}
            }
            catch (Exception e) {
            	e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the main thread 10 ms after sendMsgToIrDevice posts it.
	 */
	public void irHandlerSend() {
		if (! usingLocal) {
			// Builds "mac uuid message 0", and the next line prefixes it with the enum's string
			// and a space.
			String sendMsg = String.format("%s %s %s %s", macAddr, uuid, pSendMsg, 0);
			String msg = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerWriteBle.Getid()).toString()
						+" "+sendMsg;
			sendMAPI(msg);
			
		} else {
			irOperator.irWrite(settingIp, macAddr, uuid, pSendMsg, needWaitRec);
			if(needWaitRec) irOperator.irRead();
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Flushes only a connected stream, then closes the socket; onResume creates a new socket
		// and new streams.
		if (usingBluetooth) {
			if(outStream != null && isConnToDev) {
				try {
					outStream.flush();
				} catch (IOException e2) {
					Log.e(TAG, "ON PAUSE: Couldn't flush output stream.", e2);
				}
			}
			try {
				if (btSocket != null) btSocket.close();
			} catch (IOException e2) {
				Log.e(TAG, "ON PAUSE: Unable to close socket.", e2);
			}
		}

		isSendSet = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (usingBluetooth) {
			// A new socket is created on each resume, because onPause closed the previous one.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	
			try {
				btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "ON RESUME: Socket creation failed.", e);
			}
			
			// Discovery is cancelled before connect(), since an ongoing discovery slows down
			// RFCOMM connections.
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
			} 
			catch (Exception ex) {      
				dbgMsg("e04.Exception: "+ex, true);   
			}
			
			try {  
				// The streams are taken even when connect failed; isConnToDev stays false in that
				// case, which keeps sendMsgToIrDevice2 from using them.
				if (btSocket != null) {
					outStream = btSocket.getOutputStream(); 
					inStream = btSocket.getInputStream();
				}       
			} catch (IOException e) {
				System.out.println("ON RESUME: Output stream creation failed.");
			}
		}
	}

	/**
	 * Stores the equipment type and starts an IP lookup for that type and serial; settingIp
	 * changes only when an IP is returned, and the failure toast is skipped on Bluetooth.
	 */
	public void reConnectIrDev() {
		
		equInfoShareObj.setEquTypeId(equTypeId);
		myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
		myGetDevIP.start();
		if(myGetDevIP.getRecIp() == null) {
			if(!usingBluetooth) dbgMsg(getResources().getString(R.string.cant_connect_device), false);
		} else {
			settingIp = myGetDevIP.getRecIp();
			dbgMsg("Serial: "+devSerial+" IP: "+myGetDevIP.getRecIp(), false);
		}
	}
	
	/**
	 * True prints to standard output; false shows a short toast using the application context.
	 */
	public void dbgMsg(String msg, boolean isPrintf) {
		if (isPrintf) {
			System.out.println(msg);
		} else {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Polls available() with 1 ms sleeps until a byte arrives or holdMillSec polls pass. It then
	 * drains one byte at a time while more are available, sleeping 1 ms so trailing bytes can
	 * arrive. It returns an empty array when nothing came and null without a socket. It sleeps on
	 * the caller's thread, which for the key buttons is the UI thread.
	 */
	public byte[] read() throws Exception {
	    int treshHold = 0;
	    if (null != btSocket) {
	        while (btSocket.getInputStream().available() == 0 && treshHold < holdMillSec) {
	            Thread.sleep(1);
	            treshHold++;
	        }

	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        baos.reset();
	        while (btSocket.getInputStream().available() > 0) {
	            baos.write(btSocket.getInputStream().read());
	            Thread.sleep(1);
	        }
	        return baos.toByteArray();
	    }
	    return null;
	}

	/**
	 * Posts the message with the user name, SSID, serial (as text) and equipment type to the cloud
	 * script.
	 */
	public void sendMAPI(String msg) {
		mhp.CloudPowerHttpPostMAPI(
				serverWebPostUrl+"CloudPowerHttpPostMAPI.php", 
				usrName,
				ssid,
				String.valueOf(devSerial),
				equTypeId,
				msg);

	}	
	
	/**
	 * Finishes directly rather than through finishPage; for Bluetooth, onPause still closes the
	 * socket as the activity leaves the foreground.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
