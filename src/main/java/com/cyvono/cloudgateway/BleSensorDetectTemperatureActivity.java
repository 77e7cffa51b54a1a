/*
 * Shows live temperature and humidity for one BLE sensor. The sensor is picked by the MAC passed
 * in the launching Intent, and its readings come from its scan advertisements. onCreate loads the
 * stored sensor records, turns the adapter on and starts a repeating refresh. Each refresh runs a
 * 2-second LE scan, and onLeScan decodes the matching device's manufacturer-specific data into the
 * shared tInt/hInt/tStr/hStr fields, which the next refresh pushes to the two circular gauges.
 * checkCodeData fills the name field from the local BLE table or adds a row there, backPage writes
 * the edited name back on leaving, and a GATT callback that enables notifications on a fixed
 * service and logs replies is also defined.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleSensorDetectTemperatureActivity extends Activity implements BluetoothAdapter.LeScanCallback {

    /**
     * The only message code myHandler acts on; it ignores any other code.
     */
    private static final int DO_UPDATE_TEXT = 0x00;
    private MyBleInfoObj[] bleInfo;
    private BluetoothAdapter btAdapter;
    private BluetoothManager bluetoothManager;
    private List<BluetoothGattService> serviceList;
    private BluetoothGatt gatt;
    private List<BluetoothGattCharacteristic> characterList;
    private MyBleInfoObj myBleInfoObj;
    static String thShareStr = new String();
    /**
     * Built while the Activity is constructed on the main thread, so it runs on the main looper.
     * On DO_UPDATE_TEXT it copies the last decoded readings into both gauges.
     */
    private final Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case DO_UPDATE_TEXT: {
                    doUpdateTemperature(tInt, tStr);
                    doUpdateHumidity(hInt, hStr);
                }
                break;
                default:
                    break;
            }
        }
    };
    private Handler refreshPageHandler = new Handler();
    /**
     * Body of the polling loop: each run calls doUpdateTH, which posts this runnable again. The
     * loop goes on until stopRefreshPage removes it.
     */
    private Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            doUpdateTH();
        }
    };
    /**
     * Delay in ms before the first refresh after onCreate or onResume. Later refreshes use
     * refreshPageTime (2000 ms), the same length as the scan window in onStartScan.
     */
    int refreshPageTimeFirst = 100;
    int refreshPageTime = 2000;
    int loadingSleepTime = 300;
    int readBleTimeout = 10000;
    int readBleSleep = 100;
    CircleProgressBar progressBar;
    CircleProgressBarHumidity progressBar2;
    EditText bleSensorDetectThName;
    /**
     * Last decoded readings in hundredths, and their text forms. onLeScan writes them and
     * myHandler reads them. They start at 0 and empty, so the gauges show zero until a matching
     * advertisement is decoded.
     */
    int tInt = 0;
    int hInt = 0;
    String tStr = "";
    String hStr = "";
    boolean isFirst = true;
    private String strBLERESP = "";
    private final String TAG = "Morgan";
    /**
     * AD type byte that onLeScan looks for in the raw scan record.
     */
    private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xFF;
    ArrayList<MyBleBeaconData> myBleBeaconDataArrayList = new ArrayList<MyBleBeaconData>();
    /**
     * Payload layout after the AD type byte: idLens ID bytes, then bleTypeLens type bytes, then
     * the sensor data.
     */
    private final int idLens = 2;
    private final int bleTypeLens = 2;
    /**
     * Offset subtracted from the raw 16-bit temperature before convertTemp divides it by 100.
     */
    final int baseTemp = 27315;
    MyJsonParser myJsonParser = new MyJsonParser();
    MyHttpPost mhp = new MyHttpPost();
    CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
    String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
    int equTypeId = 0;
    String devSerialNumber = new String();
    String usrName = new String();
    String ssid = new String();
    String mac = "";
    /**
     * Name a scan result must advertise before its MAC is compared. It is also the default name
     * stored and shown for a sensor that has no custom name.
     */
    private final String CYVONO_TH_NAME = "AW-2001";
    GetSensorThread getSensorThread;
    MyDBHelper dbhelper = new MyDBHelper(this);
    MyDBOperation myDBOp = new MyDBOperation(dbhelper);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 設定 Activity無標題
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 設定 Activity強制畫面基本方向(縱-直向)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_sensor_detect_temperature);

        // 取得MAC值
        Intent intent = getIntent();
        // Identifies the one sensor this screen follows; onLeScan and checkCodeData both match
        // against it.
        mac = intent.getStringExtra("mac");
        System.out.println("mac: " + mac);

        bleSensorDetectThName = (EditText) findViewById(R.id.bleSensorDetectThNameEditText);

        bleInfo = myDBOp.getBleInfo();

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();
        // enable() returns before the radio is on; the first scan is posted with a 100 ms delay.
        if (!btAdapter.isEnabled()) {
            btAdapter.enable();
        }

        progressBar = (CircleProgressBar) this.findViewById(R.id.circleProgressbar);
        progressBar2 = (CircleProgressBarHumidity) this.findViewById(R.id.circleProgressbar2);
        // Polling starts here, and onResume, which follows onCreate, posts the same runnable
        // again. The first run's stopRefreshPage drops the extra queued copy.
        startRefreshPage(refreshPageTimeFirst);
        checkCodeData();
    }

    /**
     * Stops polling first so no refresh runs after finish, then saves the edited name before
     * closing.
     */
    public void backPage() {
        this.stopRefreshPage();
        thEditTextCheck();
        finish();
    }

    /**
     * The update message goes out right after the scan starts, so the gauges show values from
     * earlier scans; this scan's result appears on the next tick 2 s later. Removing pending runs
     * first keeps a single copy of the loop scheduled.
     */
    private void doUpdateTH() {
        //設定進度條
        this.stopRefreshPage();
        this.onStartScan();
        myHandler.sendEmptyMessage(DO_UPDATE_TEXT);
        this.startRefreshPage(refreshPageTime);
    }

    private void doUpdateTemperature(int progress, String tStr) {
        progressBar.setProgressNotInUiThread(progress);
        progressBar.setProgressStr(tStr);
    }

    private void doUpdateHumidity(int progress, String hStr) {
        progressBar2.setProgressNotInUiThread(progress);
        progressBar2.setProgressStr(hStr);
    }

    /**
     * postDelayed does not replace an earlier post, so two calls queue two runs; doUpdateTH clears
     * the duplicate.
     */
    public void startRefreshPage(int refresTime) {
        refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);
    }

    public void stopRefreshPage() {
        refreshPageHandler.removeCallbacks(refreshPageRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause...");
        // Pausing ends polling; a scan already running is still stopped by its own 2-second timer
        // or by onStop.
        this.stopRefreshPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume...");
        this.startRefreshPage(refreshPageTimeFirst);
    }

    @Override
    public void onBackPressed() {
        backPage();
    }

    /**
     * Divides hundredths by 100 and keeps at most one decimal. For example, 2216 becomes 22.16 and
     * then "22.2", while 2500 becomes "25" because "#.#" drops a zero decimal.
     */
    public String convertTemp(int temp) {
        DecimalFormat df = new DecimalFormat("#.#");
        double d = (double) temp / 100;
        return df.format(d);
    }

    /**
     * Same formatting as convertTemp with no offset: a raw 6000 becomes "60".
     */
    public String convertHumi(int humi) {
        DecimalFormat df = new DecimalFormat("#.#");
        double d = (double) humi / 100;
        return df.format(d);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // onStartScan's timer ends each 2 s scan window itself; this stops a scan still running.
        btAdapter.stopLeScan(this);
        super.onStop();
    }

    /**
     * Each call posts its own stop 2 s later on handler, before startLeScan, so overlapping calls
     * each get their own stop.
     */
    public void onStartScan() {
        Log.d(TAG, "Start Scan...");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btAdapter.stopLeScan(BleSensorDetectTemperatureActivity.this);
            }
        }, 2000);
        if (btAdapter != null) {
            btAdapter.startLeScan(this);
        } else {
            btAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Only a result whose name equals CYVONO_TH_NAME and whose address equals mac is decoded, and
     * the scan stops at that first match. Every other result is only logged.
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Beacon Mode
        if (CYVONO_TH_NAME.equals(bluetoothDevice.getName())) {
            if (mac.equals(bluetoothDevice.getAddress())) {
                btAdapter.stopLeScan(this);
                boolean getData = false;
                // Walks the raw advertisement looking for the manufacturer-specific byte. The
                // checks require a length byte before it, room for the two ID and two type bytes,
                // a payload size of len - 5 that is not negative, and a payload ending inside the
                // array. getData then limits decoding to the first match that passes.
                for (int i = 0; i < scanRecord.length; i++) {
                    String.format("scanRecord[%d]: %x", i, scanRecord[i]);
                    if (scanRecord[i] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC) {
                        if (getData == false && i >= 1 && i + idLens + bleTypeLens < scanRecord.length
                                && scanRecord[i - 1] - 1 - idLens - bleTypeLens >= 0
                                && i + idLens + bleTypeLens + (scanRecord[i - 1] - 1 - idLens - bleTypeLens) < scanRecord.length) {
                            getData = true;

                            // Example: with len 9 at i-1 and 0xFF at i, the IDs are at i+1 and
                            // i+2, the types at i+3 and i+4, and a 4-byte payload is copied from
                            // i+5 to i+8.
                            byte len = scanRecord[i - 1];
                            byte type = scanRecord[i];
                            byte id1 = scanRecord[i + idLens - 1];
                            byte id2 = scanRecord[i + idLens];
                            byte bleType1 = scanRecord[i + idLens + bleTypeLens - 1];
                            byte bleType2 = scanRecord[i + idLens + bleTypeLens];

                            byte[] tmpDataArr = new byte[len - 1 - idLens - bleTypeLens];
                            for (int j = 0; j < tmpDataArr.length; j++) {
                                tmpDataArr[j] = scanRecord[i + j + idLens + bleTypeLens + 1];
                            }

                            MyBleBeaconData myBleBeaconData = new MyBleBeaconData(len, id1, id2, type, bleType1, bleType2, tmpDataArr);
                            byte[] tArr = myBleBeaconData.getData();
                            // If getData yields fewer than four bytes, both readings cannot be
                            // read, so the record is skipped and the shown values stay as they
                            // were.
                            if (tArr == null || tArr.length < 4) {
                                continue;
                            }

                            // Each reading is two big-endian bytes, and %02x prints a negative
                            // byte as its two unsigned hex digits. Example: bytes 0x73,0x5B give
                            // "735b" = 29531, minus 27315 = 2216, shown as "22.2"; humidity bytes
                            // 0x17,0x70 give 6000, shown as "60". The locals shadow the fields,
                            // which are set through this.
                            String tStr = String.format("%02x%02x", tArr[0], tArr[1]);
                            String hStr = String.format("%02x%02x", tArr[2], tArr[3]);
                            tInt = Integer.parseInt(tStr, 16) - baseTemp;
                            hInt = Integer.parseInt(hStr, 16);
                            this.tStr = convertTemp(tInt);
                            this.hStr = convertHumi(hInt);
                        }
                    }
                }
            }
            Log.d(TAG, "(match)Device Name:" + bluetoothDevice.getName());
        } else {
            Log.d(TAG, "Device Name:" + bluetoothDevice.getName());
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending scan-stop timers posted by onStartScan.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * ************取得BleName s********************
     */
    //從BleInfo中取得BleName
    public String getBleNameByMacAddr(String macAddr) {
        String name = CYVONO_TH_NAME;
        if (bleInfo != null || macAddr != null) {
            try {
                for (int i = 0; i < bleInfo.length; i++) {
                    if (bleInfo[i].getBleMac().equals(macAddr)) {
                        if (bleInfo[i].getBleName().equals("") || bleInfo[i].getBleName().equals(CYVONO_TH_NAME)) {
                            name = CYVONO_TH_NAME;
                        } else {
                            name = bleInfo[i].getBleName();
                        }
                        break;
                    }
                }
            } catch (Exception ex) {
                System.out.println("ex in (getBleNameByMacAddr-TabTvActivity): " + ex);
            }
        }
        return name;
    }

    /**
     * Writes the field's text to myBleInfoObj's database row and mirrors it in that object.
     * Nothing is written before checkCodeData sets myBleInfoObj or when its id is 0, and an empty
     * field is saved as an empty name.
     */
    public void thEditTextCheck() {
        String name = bleSensorDetectThName.getText().toString();
        if (name != null && myBleInfoObj != null) {
            System.out.println("name: " + name);
            if (myBleInfoObj.getId() != 0) {
                myDBOp.updateBleName(myBleInfoObj.getId(), name);
                myBleInfoObj.setBleName(name);
            }
        }
    }

    //檢查BleMac
    public void checkCodeData() {
        // Reloads the table so a row added since onCreate is seen. The first row whose MAC equals
        // mac fills the name field and myBleInfoObj.
        bleInfo = myDBOp.getBleInfo();
        boolean findDev = false;
        if (bleInfo != null) {
            for (int i = 0; i < bleInfo.length; i++) {
                if (bleInfo[i] != null && bleInfo[i].getBleMac().equals(mac)) {
                    System.out.println("Ble Mac: " + bleInfo[i].getBleMac());
                    System.out.println("Ble Type: " + bleInfo[i].getBleType());
                    System.out.println("Ble Name: " + bleInfo[i].getBleName());
                    System.out.println("irCode: " + bleInfo[i].getIrCode(0));
                    // A null or default stored name shows the default; an empty stored name is
                    // shown as empty.
                    if (bleInfo[i].getBleName() == null || bleInfo[i].getBleName().equals(CYVONO_TH_NAME)) {
                        bleSensorDetectThName.setText(CYVONO_TH_NAME);
                    } else {
                        bleSensorDetectThName.setText(bleInfo[i].getBleName());
                    }
                    findDev = true;
                    myBleInfoObj = new MyBleInfoObj(bleInfo[i].getId(), bleInfo[i].getBleType(),
                            bleInfo[i].getBleMac(), bleInfo[i].getBleName(), bleInfo[i].getIrCode(0), "");
                    break;
                }
            }
        }
        //新增到BleInfo
        if (findDev == false) {
            // When no row matches, a row is inserted with type "4", this MAC and the default name.
            // The returned id is kept so thEditTextCheck can later update that row.
            long id = myDBOp.addBleInfo("4", mac, CYVONO_TH_NAME, "", "");
            myBleInfoObj = new MyBleInfoObj(id, "4", mac, CYVONO_TH_NAME, "", "");
            bleSensorDetectThName.setText(CYVONO_TH_NAME);
        }
    }


    /******************* BLE API ******************************/
    Handler handler = new Handler();

    /**
     * GATT event handler: connecting triggers service discovery, and discovery drives the
     * notification setup below. Each override ends by calling the superclass.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange");
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "STATE_DISCONNECTED");
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.d(TAG, "STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "STATE_CONNECTED");
                    // Services are only discovered once connected; onServicesDiscovered carries on
                    // from there.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d(TAG, "STATE_DISCONNECTING");
                    break;
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                serviceList = gatt.getServices();
                for (int i = 0; i < serviceList.size(); i++) {
                    BluetoothGattService theService = serviceList.get(i);
                    Log.d(TAG, "ServiceName:" + theService.getUuid());

                    characterList = theService.getCharacteristics();
                    for (int j = 0; j < characterList.size(); j++) {
                        Log.d(TAG, "---CharacterName:" + characterList.get(j).getUuid());
                    }

                    // Only the FULL_PROFILE_SERVICE_UUID service is set up, and only when its
                    // first characteristic is FULL_SWSTATUS_UUID. The second characteristic is
                    // then the one written to.
                    if (BleServiceUuidDefine.FULL_PROFILE_SERVICE_UUID.toString().equals(theService.getUuid().toString())) {
                        if (BleServiceUuidDefine.FULL_SWSTATUS_UUID.toString().equals(characterList.get(0).getUuid().toString())) {
                            Log.d(TAG, "---CharacterName:" + characterList.get(0).getUuid());
                            gatt.setCharacteristicNotification(characterList.get(0), true);
                            // 0x2902 is the standard Client Characteristic Configuration
                            // descriptor. Writing ENABLE_NOTIFICATION_VALUE to it, along with
                            // setCharacteristicNotification, makes the peripheral send changes
                            // that arrive in onCharacteristicChanged.
                            BluetoothGattDescriptor descriptor =
                                    characterList.get(0).getDescriptor(
                                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                            // Writes a fixed two-byte command to the second characteristic.
                            characterList.get(1).setValue(new byte[]{0x21, 'C'});
                            gatt.writeCharacteristic(characterList.get(1));
                        }
                    }

                }
            }
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] val = characteristic.getValue();
                // Integer.toHexString sign-extends bytes, so 0x9B logs as ffffff9b while 0x21 logs
                // as 21.
                String val0 = Integer.toHexString(val[0]);
                String val1 = Integer.toHexString(val[1]);
                Log.d(TAG, "onCharRead " + gatt.getDevice().getName()
                        + " read "
                        + characteristic.getUuid().toString()
                        + " -> "
                        + val0 + ","
                        + val1);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite");
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] val = characteristic.getValue();
            String val0 = Integer.toHexString(val[0]);
            String val1 = Integer.toHexString(val[1]);

            Log.d(TAG, "onCharacteristicChanged " + gatt.getDevice().getName()
                    + " read "
                    + characteristic.getUuid().toString()
                    + " -> "
                    + val0 + ","
                    + val1);
            // Each notification overwrites this with its first two bytes in hex.
            strBLERESP = "BLE Resp:" + val0 + "," + val1;

            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onReliableWriteCompleted");
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "onReadRemoteRssi");
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };
}
