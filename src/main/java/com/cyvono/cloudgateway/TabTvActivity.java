/*
 * Drives a TV remote-control screen: each key button has irOperator build an IR message for that
 * key and sends it by one of two routes. When the shared EquInfoShareObject flags offline BLE, the
 * activity opens an RFCOMM socket to the selected MAC in onResume, writes raw bytes and reads the
 * reply, and keeps device names and codes in the local database. Otherwise it posts the hex
 * message to a Handler, whose runnable writes to a device IP found by MyGetDevIP or, with no IP,
 * sends a command through the server's HTTP API. The TV code, picked in TvListActivity or fetched
 * from the server, becomes a set command in setIrCode, and isSendSet with onResume and onPause
 * decides when that command is sent again. Name edits are saved only on back press.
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

public class TabTvActivity extends Activity
{
    /**
     * Log tag used for the Bluetooth write, flush and close errors.
     */
    private static final String TAG = "TabTv";

    private static final boolean dbgFlag  = false;
    private static final boolean dbgFlag2 = false;

    /**
     * Built at instance creation with the activity passed in. Field initializers run in
     * declaration order, so this helper exists before myDBOp wraps it on the next line.
     */
    MyDBHelper dbhelper = new MyDBHelper(this);
    MyDBOperation myDBOp = new MyDBOperation(dbhelper);
    /**
     * Request code passed by selectCode and matched in onActivityResult.
     */
    private final int EDIT = 1;

    MyHttpPost mhp = new MyHttpPost();
    private String macAddr;
    String usrName = new String();
    String ssid = new String();
    int equTypeId  = 0;
    int devSerial  = 0;
    String tvCode  = new String();
    CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
    /**
     * Resolved during field initialization, which works because cloudPowerServerInfo is declared
     * just above. Every server endpoint used here is this base plus a PHP file name.
     */
    String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
    OperationTimeout operationTimeout = new OperationTimeout();
    /**
     * Holds the most recently built IR message. Key handlers, setIrCode and onResume all read it
     * back through getSendMsg, so it is the shared "last command" for both routes.
     */
    IrOperator irOperator = new IrOperator("TV");
    /**
     * True once a send or set has gone out since the last onPause. onResume re-sends the TV code
     * only while it is false.
     */
    boolean isSendSet = false;
    /**
     * Hand-off from sendMsgToIrDevice to the delayed runnable. The runnable reads it when it runs,
     * not when it was posted, so the latest value wins.
     */
    private String pSendMsg = new String();
    /**
     * Created during construction, so its runnables run on the looper of the thread that built the
     * activity, which for an activity is the main thread.
     */
    private Handler sendMsgToIrHandler = new Handler();
    /**
     * Delayed entry point for the non-Bluetooth route; only sendMsgToIrDevice posts it.
     */
    private Runnable sendMsgToIrHandlerFun = new Runnable() {
        @Override public void run() {
            irHandlerSend();
        }
    };
    int sendCmdWaitTime = 500;
    private int testSerial = 18;
    private final String CYVONO_IR_NAME = "AIFA BTRC-02";
    /**
     * Set only in Bluetooth mode. onResume uses it without a null check, which holds because
     * onCreate finishes the activity when it is null or disabled.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Opened in onResume and closed in onPause; read() also polls its input stream directly.
     */
    private BluetoothSocket btSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Standard Serial Port Profile UUID, used to create the RFCOMM socket in onResume.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Upper bound for read()'s wait loop, counted in 1 ms sleeps, so roughly one second before an
     * absent reply is given up on.
     */
    int holdMillSec = 1000;
    /**
     * Chooses the route for every send. Set in onCreate from the shared offline-BLE flag and not
     * changed afterwards.
     */
    boolean usingBluetooth = false;
    /**
     * Default socket target. onCreate overwrites it with the selected MAC when offline BLE is set,
     * and checkCodeData matches database rows against it.
     */
    private static String address = "B4:99:4C:89:CB:24"; // BT module's MAC address
    /**
     * Set only after btSocket.connect() succeeds. sendMsgToIrDevice2 writes and reads only while
     * it is true.
     */
    private boolean isConnToDev = false;
    /**
     * Passed to irWrite; when true, irHandlerSend also waits 500 ms and calls irRead.
     */
    private boolean needWaitRec = false;
    /**
     * True when MyGetDevIP reports a device IP, so writes go straight to settingIp; false routes
     * them through the server API instead.
     */
    private boolean usingLocal = true;
    private EditText tabTvEquNameEditText;
    /**
     * Every callback is empty; the edited name is read only in thEditTextCheck, which runs on back
     * press.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    };
    private TextView choiceTextView;
    private final String CYVONO_IR_NAME_NOW = "AW-2005";
    private String settingIp;
    private MyGetDevIP myGetDevIP;
    /**
     * Local database rows, loaded in onCreate and reloaded by checkCodeData. getBleNameByMacAddr
     * scans this array.
     */
    private MyBleInfoObj[] bleInfo;
    /**
     * Row for the current device, set by checkCodeData in Bluetooth mode. onActivityResult and
     * thEditTextCheck use its id to update the database.
     */
    private MyBleInfoObj myBleInfoObj;
    private int firstIn = 1;
    /**
     * Service identifier sent with every non-Bluetooth write; fixed in onCreate.
     */
    private String uuid;
    /**
     * Source of user, network, type, serial and selected MAC for this screen; it also receives the
     * chosen TV code.
     */
    public EquInfoShareObject equInfoShareObj;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        // set _view
        setContentView(R.layout.activity_tab_tv);

        equInfoShareObj = new EquInfoShareObject();
        // This flag alone selects Bluetooth mode for the life of the activity.
        boolean setOfflineBle = equInfoShareObj.getOfflineBle();
        // Loaded before getBleNameByMacAddr reads it further down.
        bleInfo = myDBOp.getBleInfo();
        usrName    = equInfoShareObj.getUserName();
        ssid       = equInfoShareObj.getSsid();
        equTypeId  = equInfoShareObj.getEquTypeId();
        devSerial = equInfoShareObj.getDevSerial();
        macAddr = equInfoShareObj.getSelectMac();
        if (setOfflineBle)
        {
            // In Bluetooth mode the socket target becomes the selected device instead of the
            // built-in default.
            address = equInfoShareObj.getSelectMac();
            usingBluetooth = true;
        }
        uuid = "FFF1";  // hard-coded, only FFF1 is supported
        myGetDevIP = new MyGetDevIP();

        //Bluetooth Capability check
        if (usingBluetooth)
        {
            // Each failure returns right after finish(), so no views or listeners are set up and
            // onResume never needs a null adapter check.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null)
            {
                Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (!mBluetoothAdapter.isEnabled())
            {
                Toast.makeText(this, "Please enable your BT and re-run this program.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // get data from server web
        String bleName = null;
        // Network mode asks the server for the name. A reply of "fail" or an empty string falls
        // back to the MAC address, any other text becomes the name, and a null reply leaves
        // bleName null, which leaves the field with no text. Example: server returns "" → the MAC
        // address is shown. Bluetooth mode takes the name from the local rows instead.
        if (!usingBluetooth)
        {
            String tmpTvTypeCode = mhp.getBleDeviceInfo(serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoGet.php", usrName, ssid, macAddr);
            if (tmpTvTypeCode != null)
            {
                if (!tmpTvTypeCode.equals("fail"))
                {
                    if (tmpTvTypeCode.equals("")) bleName = macAddr;
                    else                          bleName = tmpTvTypeCode;
                    System.out.println("get ret: " + bleName);
                }
                else
                {
                    bleName = macAddr;
                }
            }
        } else bleName = getBleNameByMacAddr(macAddr);

        tabTvEquNameEditText = (EditText)findViewById(R.id.tabTvEquNameEditText);
        tabTvEquNameEditText.setText(bleName);
        tabTvEquNameEditText.addTextChangedListener(textWatcher);

        // This MyGetDevIP is built with no arguments and not started. Only a non-null IP turns on
        // the local route and fills settingIp.
        if (myGetDevIP.getRecIp() == null)
        {
            usingLocal = false;
        }
        else
        {
            usingLocal = true;
            settingIp = myGetDevIP.getRecIp();
        }
        // tvCode comes from the server only in network mode. In Bluetooth mode it stays empty
        // here, and checkCodeData shows the stored code instead.
        if (!usingBluetooth)
        {
            // get tv code
            String tmpTvCode = mhp.CloudPowerHttpPostBleIrCodeGet(serverWebPostUrl + "CloudPowerHttpPostBleIrCodeGet.php", usrName, ssid, "TV", macAddr);
            if (tmpTvCode != null)
            {
                try
                {
                    tvCode = tmpTvCode;
                    // A "fail" reply is neither shared nor kept: tvCode goes back to empty, so no
                    // code is shown or sent.
                    if (!tvCode.equals("fail")) equInfoShareObj.setTvCode(tvCode);
                    else tvCode = "";
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // On a null reply the user is told, and a MyGetDevIP for this type and serial is
                // started. usingLocal and settingIp keep the values chosen above.
                Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
                equInfoShareObj.setEquTypeId(equTypeId);
                myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
                myGetDevIP.start();
            }
        }

        // rebuild gui
        Button      powerBtn = (Button     ) findViewById(R.id.tabTvPowerButton    ); // power
        Button    volHighBtn = (Button     ) findViewById(R.id.tabTvVolHighButton  ); // volume up
        Button     volLowBtn = (Button     ) findViewById(R.id.tabTvVolLowButton   ); // volume down
        Button      chUpBtn = (Button       ) findViewById(R.id.tabTvChUpButton     ); // channel up
        Button    chDownBtn = (Button     ) findViewById(R.id.tabTvChDownButton   ); // channel down
        Button   okBtn = (Button     ) findViewById(R.id.tabTvOkButton  ); // ok
        Button     upBtn = (Button     ) findViewById(R.id.tabTvUpButton  ); // play
        Button      leftBtn = (Button     ) findViewById(R.id.tabTvLeftButton   ); // rewind
        Button     rightBtn = (Button     ) findViewById(R.id.tabTvRightButton  ); // fast forward
        Button     downBtn = (Button     ) findViewById(R.id.tabTvDownButton   ); // stop
        Button     n1Btn  = (Button     ) findViewById(R.id.tabTvN1Button ); // 1
        Button     n2Btn  = (Button     ) findViewById(R.id.tabTvN2Button ); // 2
        Button     n3Btn  = (Button     ) findViewById(R.id.tabTvN3Button ); // 3
        Button     n4Btn  = (Button     ) findViewById(R.id.tabTvN4Button ); // 4
        Button     n5Btn  = (Button     ) findViewById(R.id.tabTvN5Button ); // 5
        Button     n6Btn  = (Button     ) findViewById(R.id.tabTvN6Button ); // 6
        Button     n7Btn  = (Button     ) findViewById(R.id.tabTvN7Button ); // 7
        Button     n8Btn  = (Button     ) findViewById(R.id.tabTvN8Button ); // 8
        Button     n9Btn  = (Button     ) findViewById(R.id.tabTvN9Button ); // 9
        Button     n0Btn  = (Button     ) findViewById(R.id.tabTvN0Button ); // 0
        Button   retBtn   = (Button     ) findViewById(R.id.tabTvRetButton   ); // return
        Button   muteBtn   = (Button     ) findViewById(R.id.tabTvMuteButton   ); // mute
        Button codeChoiceBtn = (Button ) findViewById(R.id.tabTvCodeChoiceButton  ); // code choice
        choiceTextView = (TextView) findViewById(R.id.tabTvTitleTextView);
        if (!usingBluetooth)
        {
            if ((tvCode != null) && !tvCode.equals(""))
            {
                choiceTextView.setText(tvCode);
                // Marking the set as already sent keeps the first onResume from sending the set
                // command for a code that just came from the server. onPause clears the flag, so a
                // later resume does send it.
                if (!isSendSet)
                {
                    isSendSet = true;
                }
            }
        }

        // Every key handler follows the same steps: look up the key name by the enum's id, let
        // irOperator build the message, then send it as bytes over the socket in Bluetooth mode or
        // hand the hex string to the delayed handler otherwise. Only this handler also prints the
        // message.
        powerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.POWER.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    System.out.println("send: " + irOperator.getSendMsg());
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        volHighBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.VOL_HIGH.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        volLowBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.VOL_LOW.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        chUpBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.CH_UP.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        chDownBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.CH_DOWN.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.OK.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        upBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.PLAY.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.REW.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.F_F.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        downBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.STOP.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n1Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.ONE.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n2Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.TWO.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n3Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.THREE.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n4Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.FOUR.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n5Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.FIVE.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n6Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.SIX.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n7Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.SEVEN.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n8Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.EIGHT.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n9Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.NINE.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        n0Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.ZERO.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        retBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.RET.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        // Opens the code list; the chosen code comes back through onActivityResult.
        codeChoiceBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                selectCode();
            }
        });

        muteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String keyStr = IrKeyMappingEnum.ById(IrKeyMappingEnum.MUTE.Getid()).toString();
                // Set Ir Send String
                irOperator.setSendMsgOfKey(keyStr);
                if (usingBluetooth)
                {
                    sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
                }
                else
                {
                    sendMsgToIrDevice(irOperator.getSendMsg());
                }
            }
        });

        // Runs only after both views are found, because checkCodeData writes to the name field and
        // choiceTextView. It also sets myBleInfoObj, which onActivityResult and thEditTextCheck
        // need in Bluetooth mode.
        if (usingBluetooth)
        {
            checkCodeData();
        }

        // Long-pressing the code title offers to clear it. Returning false reports the long press
        // as not consumed.
        choiceTextView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override public boolean onLongClick(View v)
            {
                ShowAlertDialogAnd3Button();

                return false;
            }
        });

    } // protected void onCreate(Bundle savedInstanceState) {
    
    /**
     * Opens TvListActivity with TYPE "TV"; the picked code returns as the "Code" extra.
     */
    public void selectCode()
    {
        // call TvListActivity
        Intent intent = new Intent(this, TvListActivity.class);
        intent.putExtra("TYPE", "TV");
        // The request code must match the case handled in onActivityResult.
        startActivityForResult(intent, EDIT);
    }

    /**
     * Closes the screen without calling thEditTextCheck, so unlike onBackPressed it does not save
     * the edited name.
     */
    public void finishPage()
    {
        this.finish();
    }

    /**
     * Bluetooth mode applies a picked code locally at once: field, display, shared object,
     * database row and then the set command. Network mode first stores it on the server and
     * applies it only when the post returns non-null; a null reply leaves the old code shown. The
     * result intent is expected to carry extras with a "Code" string.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // according to request code, result code and data, do something
        switch (requestCode)
        {
            // EDIT comes only from selectCode. An empty "Code" extra, or a cancelled pick with no
            // result intent, changes nothing.
            case EDIT:
                if (data != null && !data.getExtras().getString("Code").equals(""))
                {
                    if (usingBluetooth)
                    {
                        // set result code
                        tvCode = data.getExtras().getString("Code");
                        choiceTextView.setText(tvCode);
                        equInfoShareObj.setTvCode(tvCode);
                        // Depends on checkCodeData having set myBleInfoObj during onCreate.
                        myDBOp.updateBleCodeTv(myBleInfoObj.getId(), tvCode);
                        setIrCode(tvCode);
                    }
                    else
                    {
                        // Each use of the extra reads it again from the intent; tvCode is assigned
                        // only after the display, shared object and set command are done.
                        String ret = mhp.CloudPowerHttpPostBleIrCodeSet(serverWebPostUrl + "CloudPowerHttpPostBleIrCodeSet.php", usrName, ssid, "TV", macAddr, data.getExtras().getString("Code"));
                        if (ret != null)
                        {
                            choiceTextView.setText(data.getExtras().getString("Code"));
                            equInfoShareObj.setTvCode(data.getExtras().getString("Code"));
                            setIrCode(data.getExtras().getString("Code"));
                            tvCode = data.getExtras().getString("Code");
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Confirmation dialog whose yes button blanks choiceTextView only. tvCode, the shared object,
     * the database and the device keep the old code, and "no" just closes the dialog.
     */
    private void ShowAlertDialogAnd3Button()
    {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
        MyAlertDialog.setTitle(R.string.clear_factory_code);
        MyAlertDialog.setMessage(R.string.clear_factory_code);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                choiceTextView.setText("");

            }
        };
        MyAlertDialog.setPositiveButton(R.string.yes, OkClick);
        MyAlertDialog.setNegativeButton(R.string.no, null);
        MyAlertDialog.show();

    }

    /**
     * Convert Int to Hex
     */

    public String intToHex(int number)
    {
        // Number to Hex String
        String newStr = Integer.toHexString(number);

        // Pad to two digits
        if (newStr.length() < 2) newStr = "0" + newStr;

        // Return hex String
        return newStr.toUpperCase();
    }

    /**
     * Split String
     */
    public String[] codeNumberSplit(int number)
    {
        // Format code number
        String tmpStr = String.format("%04d", number);

        // Split to two part
        String[] retStrArr =
         { tmpStr.substring(0, 2), tmpStr.substring(2, 4) };

        // Return split string
        return retStrArr;
    }

    /**
     * Builds the set command from the number after the first dash. Example: "X-123" splits to
     * ["X","123"], codeNumberSplit(123) formats "0123" into "01" and "23", intToHex turns these
     * into "01" and "17", and setSendMsgOfSet gets ("01","17"). Numbers above 9999 keep only their
     * first four digits, a non-numeric part throws NumberFormatException, and a code with no dash
     * only shows the update-error toast.
     */
    public void setIrCode(String tvCode)
    {
        // Get code string
        String[] codeArrTmp = tvCode.split("-");

        // If include code number
        if (codeArrTmp.length >= 2)
        {
            // set IR code
            String[] recStrArr = codeNumberSplit(Integer.valueOf(codeArrTmp[1]));

            // Send Msg
            irOperator.setSendMsgOfSet(intToHex(Integer.valueOf(recStrArr[0])), intToHex(Integer.valueOf(recStrArr[1])));

            // In Bluetooth mode the write happens only while connected; otherwise the set message
            // waits in irOperator until onResume sends it.
            if (usingBluetooth)
            {
                sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
            }
            else
                sendMsgToIrDevice(irOperator.getSendMsg());
        }
        else
            Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Records the message and marks isSendSet, then in network mode posts the runnable after 10
     * ms. In Bluetooth mode it only records. Two taps within 10 ms post two runs that both send
     * the latest message.
     */
    public void sendMsgToIrDevice(String msg)
    {
        isSendSet = true;
        pSendMsg = msg;
        if (!usingBluetooth) sendMsgToIrHandler.postDelayed(sendMsgToIrHandlerFun, 10);
    }

    /**
     * Writes the bytes and then waits for a reply, all on the caller's thread; from a click
     * handler the main thread waits up to about holdMillSec ms inside read().
     */
    public void sendMsgToIrDevice2(byte[] data)
    {
        // send data
        try 
        {
            // Nothing is written before onResume has connected. An IOException is only logged, and
            // the read below still runs.
            if (outStream != null)
            {
                if (isConnToDev)
                {
                    outStream.write(data);

                    for (int i = 0; i < data.length; i++)
                    {
                        System.out.println("b: " + data[i]);
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "ON RESUME: Exception during write.", e);
        } 
        
        // Receive IR remote response
        StringBuilder sf = new StringBuilder();
        // collect received bytes as hex
        try
        {
            // Reads only while connected; a null from read() means there is no socket, so nothing
            // is collected.
            if (isConnToDev == true)
            {
                byte[] barr = read();
                if (barr == null) return;
                String tmpStr;
                for (int i = 0; i < barr.length; i++)
                {
                    // Masking with 0xFF makes bytes unsigned and short results get a leading zero:
                    // bytes -1 and 10 become "ff" and "0a", giving "ff0a".
                    tmpStr = Integer.toHexString(barr[i] & 0xFF);
                    if (tmpStr.length() < 2) tmpStr = "0" + tmpStr;
                    sf.append(tmpStr);
                }
            }
        }
        catch (Exception e)     { e.printStackTrace(); }
    }

    /**
     * Runs on the handler's thread after the 10 ms delay and sends pSendMsg by whichever route
     * usingLocal selects.
     */
    public void irHandlerSend()
    {
        if (!usingLocal)
        {
            // Remote command text is the enum's command name, a space, then "mac uuid message 0".
            // Example: MAC "M", uuid "FFF1", message "H" give the tail "M FFF1 H 0".
            String sendStr = String.format("%s %s %s %s", macAddr, uuid, pSendMsg, 0);
            String msg = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerWriteBle.Getid()).toString() + " ";
            msg = msg + sendStr;
            sendMAPI(msg);
        }
        else
        {
            irOperator.irWrite(settingIp, macAddr, uuid, pSendMsg, needWaitRec);
            if (needWaitRec)
            {
                try
                {
                    // Waits 500 ms on the handler's thread before asking irOperator for the reply.
                    Thread.sleep(500);
                    irOperator.irRead();
                }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }
    
    /**
     * Releases the Bluetooth link whenever the screen leaves the foreground; onResume opens a
     * fresh socket each time.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (usingBluetooth)
        {
            if (outStream != null)
            {
                if (isConnToDev)
                {
                    try
                    {
                        outStream.flush();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "ON PAUSE: Couldn't flush output stream.", e);
                    }
                }
            }

            try
            {
                if (btSocket != null) btSocket.close();
                // Cleared only when close() returns normally or there is no socket.
                isConnToDev = false;
            }
            catch (IOException e2)
            {
                Log.e(TAG, "ON PAUSE: Unable to close socket.", e2);
            }
        }
        // Reset so the next onResume sends the current TV code again.
        isSendSet = false;
    }

    /**
     * Re-applies the TV code if needed, then in Bluetooth mode reconnects and re-sends the last
     * message built by irOperator.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // In Bluetooth mode the socket is not connected yet at this point, so this only loads the
        // set message into irOperator; the write at the end of this method actually sends it.
        if ((!isSendSet) && !tvCode.equals("")) setIrCode(tvCode);        
        if (usingBluetooth)
        {
            // Uses address, which onCreate may have replaced with the selected MAC.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            
            try 
            {
                btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            }
            catch (IOException e)
            {
                Log.e(TAG, "ON RESUME: Socket creation failed.", e);
                return;
            }

            // Discovery is cancelled before connecting, as a running discovery slows the
            // connection.
            mBluetoothAdapter.cancelDiscovery();
            
            // Establish the connection.  This will block until it connects.
            try 
            {
                // Blocks the main thread until the link is up or fails. On failure the socket is
                // closed and isConnToDev stays false, so later sends skip the socket.
                btSocket.connect();
                isConnToDev = true;
                System.out.println("ON RESUME: BT connection established, data transfer link open.");
            }
            catch (IOException e)
            {
                try
                {
                    btSocket.close();
                }
                catch (IOException e2)
                {
                    System.out.println("ON RESUME: Unable to close socket during connection failure");
                }
            }
            
            // Create a data stream so we can talk to server.
            try
            {
                // Streams are requested even after a failed connect; an IOException there is only
                // printed.
                outStream = btSocket.getOutputStream();
                inStream = btSocket.getInputStream();
            }
            catch (IOException e)
            {
                System.out.println("ON RESUME: Output stream creation failed.");
            }

            // send bit message to IR device
            if (irOperator.getSendMsg() != null)
            {
                sendMsgToIrDevice2(irOperator.hexStringToByteArray(irOperator.getSendMsg()));
            }
        } // if (usingBluetooth)
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Starts a MyGetDevIP for this type and serial and reads its IP right after start(); settingIp
     * changes only when an IP is already available.
     */
    public void reConnectIrDev()
    {
        equInfoShareObj.setEquTypeId(equTypeId);
        myGetDevIP = new MyGetDevIP(equTypeId, devSerial);
        myGetDevIP.start();
        if (myGetDevIP.getRecIp() == null)
        {
            // The cant_connect toast appears only in network mode.
            if (!usingBluetooth) dbgMsg(getResources().getString(R.string.cant_connect_device), false);
        }
        else settingIp = myGetDevIP.getRecIp();
    }

    // Show Debug Messages ..
    public void dbgMsg(String msg, boolean isPrintf)
    {
        // false shows a short toast, true prints to standard output.
        if (!isPrintf) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        else           System.out.println(msg);
    }

    // Read data from the Bluetooth socket
    public byte[] read() throws Exception
    {
        // Analyzing bytes received
        int treshHold = 0;

        // Returns null when there is no socket, an empty array when nothing arrives in time,
        // otherwise the bytes that arrived.
        if (btSocket != null)
        {
            // Polls once per millisecond until a byte is available or holdMillSec ticks pass.
            while ((btSocket.getInputStream().available() == 0) && (treshHold < holdMillSec))
            {
                Thread.sleep(1);
                treshHold++;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.reset();

            // Drains until available() reports 0. The 1 ms pause between bytes lets the rest of a
            // reply arrive, but a gap longer than that ends the read early.
            while (btSocket.getInputStream().available() > 0)
            {
                baos.write(btSocket.getInputStream().read());
                Thread.sleep(1);
            }

            return baos.toByteArray();
        }
        else return null;
    }
    
    // Send messages to server web
    public void sendMAPI(String msg)
    {
        // Posts the command through the server API, with the device serial sent as a string.
        mhp.CloudPowerHttpPostMAPI(serverWebPostUrl + "CloudPowerHttpPostMAPI.php", usrName, ssid, String.valueOf(devSerial), equTypeId, msg);
    }

    /**
     * Saves the name typed in the field: to the local database in Bluetooth mode, to the server
     * otherwise.
     */
    public void thEditTextCheck()
    {
        String ret;
        String name = new String();
        name = tabTvEquNameEditText.getText().toString();
        if (usingBluetooth)
        {
            if ((name != null))
            {
                if (myBleInfoObj != null)
                {
                    System.out.println("name: " + name);
                    // Only a row with a non-zero id is updated, both in the database and in the
                    // cached object.
                    if (myBleInfoObj.getId() != 0) 
                    {
                        myDBOp.updateBleName(myBleInfoObj.getId(), name);
                        myBleInfoObj.setBleName(name);   
                    }
                }
            }
        }
        else
        {
            // The server reply is only printed; a failure leaves the local field unchanged.
            ret = mhp.setBleDeviceInfo(serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoSet.php", usrName, ssid, macAddr, name);
            if (ret != null)
            {
                if (!ret.equals("fail"))
                {
                    System.out.println("set ret: " + ret);
                }
                else
                {
                    System.out.println("set ret: " + ret);
                }
            }
        }
    }

    /**
     * Finds the database row whose MAC equals address, shows its name and code, and copies it into
     * myBleInfoObj. When no row matches, or there are no rows, it inserts one with type "3", the
     * default name and the current tvCode.
     */
    public void checkCodeData()
    {
        bleInfo = myDBOp.getBleInfo();
        if (bleInfo != null)
        {
            boolean bFindBleDev = false;
            int idx = 0;
            MyBleInfoObj myBleInfoObjTmp = null;
            for (MyBleInfoObj myBleInfoObjTmp1 : bleInfo)
            {
                myBleInfoObjTmp = myBleInfoObjTmp1;
                {
                    // Null array entries are skipped.
                    if (myBleInfoObjTmp != null)
                    {
                        if (myBleInfoObjTmp.getBleMac().equals(address) ) 
                        {
                            System.out.println("Ble Mac: " + myBleInfoObjTmp.getBleMac());          
                            System.out.println("Ble Type: " + myBleInfoObjTmp.getBleType());
                            System.out.println("Ble Name: " + myBleInfoObjTmp.getBleName());
                            System.out.println("irCode: " + myBleInfoObjTmp.getIrCode(idx));
                            // A missing name or the default name both show the default text.
                            if ((myBleInfoObjTmp.getBleName() == null) || myBleInfoObjTmp.getBleName().equals("AW-2005"))
                            {
                                tabTvEquNameEditText.setText("AW-2005");
                            }
                            else { tabTvEquNameEditText.setText(myBleInfoObjTmp.getBleName()); }
                            // When called from onCreate in Bluetooth mode tvCode is still empty,
                            // so the stored code is shown; a non-empty tvCode overwrites the
                            // stored code instead.
                            if (!tvCode.equals(""))
                            {
                                myDBOp.updateBleCodeTv(myBleInfoObjTmp.getId(), tvCode);
                                choiceTextView.setText(tvCode);
                            }
                            else choiceTextView.setText(myBleInfoObjTmp.getIrCode(idx));
                            bFindBleDev = true;
                            
                            // idx stays 0, so code slot 0 is read; the last field starts empty.
                            myBleInfoObj = new MyBleInfoObj(myBleInfoObjTmp.getId(), myBleInfoObjTmp.getBleType(), 
                                    myBleInfoObjTmp.getBleMac(), myBleInfoObjTmp.getBleName(), myBleInfoObjTmp.getIrCode(idx), new String(""));
                            break;
                        }
                    }
                } // for (MyBleInfoObj myBleInfoObjTmp1 : bleInfo) 
            }
            if (!bFindBleDev) // If the BLE device isn't stored in DB, store it now.
            {
                // Inserts a new row and keeps its returned id, so later name and code updates
                // target it.
                long id = myDBOp.addBleInfo("3", address, "AW-2005", tvCode, "");
                myBleInfoObj = new MyBleInfoObj(id, "3", address, "AW-2005", tvCode, new String(""));
                tabTvEquNameEditText.setText("AW-2005");          
            }              
        } // if (bleInfo != null)  
        else
        {
            // Same insert as above, for when the database returned no rows at all.
            long id = myDBOp.addBleInfo("3", address, "AW-2005", tvCode, "");
            myBleInfoObj = new MyBleInfoObj(id, "3", address, "AW-2005", tvCode, new String(""));
            tabTvEquNameEditText.setText("AW-2005");  
        }                       
    }

    @Override
    public void onBackPressed()
    {
        // The name is saved before finish(), so a back press keeps an edited name.
        thEditTextCheck();
        finish();
    }

    /**
     * get ble device name according to mac address
     */
    public String getBleNameByMacAddr(String macAddr)
    {
        // Returns the stored name for macAddr, or the default name when no row matches or the
        // stored name is empty or the default.
        String name = new String("AW-2005");
        // Any exception in the scan, such as from a null bleInfo or a row with a null MAC or name,
        // is caught and the default name returned.
        if ((bleInfo != null) || (macAddr != null)) 
        {
            try
            {
                for (int i = 0; i < bleInfo.length; i++) {
                    MyBleInfoObj bleInfoObj = bleInfo[i];
                    // The first row with a matching MAC decides the result.
                    if (bleInfoObj.getBleMac().equals(macAddr)) 
                    {
                        // empty or default name keeps the default
                        if (bleInfoObj.getBleName().equals("") || bleInfoObj.getBleName().equals("AW-2005"))
                        {
                            name = new String("AW-2005");
                        }
                        else name = bleInfoObj.getBleName();
                        break;
                    }
                }
                return name;
            }
            catch (Exception ex)
            {
                System.out.println("ex in (getBleNameByMacAddr-TabTvActivity): " + ex);
            }
        }
        return name;
    } 
}
