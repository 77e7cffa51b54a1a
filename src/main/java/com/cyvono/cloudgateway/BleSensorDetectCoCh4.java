/*
 * Activity that follows one sensor, picked by the MAC address passed in its intent, by scanning
 * for advertisements from a device named "AW-2003" and showing two readings, with a status string
 * for each, on two circular progress bars. A repeating runnable on refreshPageHandler starts a
 * 2-second scan, asks myHandler to draw the values currently stored, then reschedules itself every
 * 2000 ms. onLeScan runs separately and overwrites coInt, ch4Int, coStatus and ch4Status, so each
 * draw shows the values stored by the most recent earlier scan result. A database record for the
 * MAC is loaded or created at start, and the name edited on screen is written back to it when
 * leaving through backPage.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the scan callback itself, so startLeScan and stopLeScan are both given this instance.
 */
public class BleSensorDetectCoCh4 extends Activity implements BluetoothAdapter.LeScanCallback{
    private static final int DO_UPDATE_TEXT = 0;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter btAdapter;
    private List<BluetoothGattService> serviceList;
    private List<BluetoothGattCharacteristic> characterList;
    private BluetoothGatt gatt;

    CircleProgressBarCO progressBar;
    CircleProgressBarCH4 progressBar2;

    int coInt = 0;
    int ch4Int = 0;

    /**
     * Rows read from the database, reloaded by checkCodeData; getBleNameByMacAddr searches this
     * array.
     */
    private MyBleInfoObj[] bleInfo;
    protected static final int Msg_ShowText = 1;
    /**
     * Copy of the database record for this page's MAC; checkCodeData always sets it during
     * onCreate, and thEditTextCheck uses its id to save the name.
     */
    private MyBleInfoObj myBleInfoObj;
    @SuppressWarnings("deprecation")
    private final Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DO_UPDATE_TEXT:
                    doUpdateCO(coInt);
                    doUpdateCH4(ch4Int);
                    break;
            }
        }
    };

    private Handler refreshPageHandler = new Handler();
    /**
     * Runs on the main thread through refreshPageHandler; each run reschedules itself from
     * doUpdateCoCh4.
     */
    private Runnable refreshPageRunnable = new Runnable() {
        public void run() {
            doUpdateCoCh4();
        }
    };
    /**
     * Delay in ms before the first refresh after onCreate or onResume; refreshPageTime is the
     * period between later refreshes.
     */
    int refreshPageTimeFirst = 100;
    int refreshPageTime = 2000;
    int loadingSleepTime = 300;

    int readBleTimeout = 8000;
    int readBleSleep = 100;

    MyJsonParser myJsonParser = new MyJsonParser();
    int holdMillSec = 1000;
    int waitMillSec = 12000;

    private String strBLERESP = "";

    private final String TAG = "Kestrel";


    private final String CYVONO_CO_CH4_NAME = "AW-2003";

    // 自定義數據類型。
    private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xff;

    EditText bleSensorDetectCoCh4Name;

    ArrayList<MyBleBeaconData> myBleBeaconDataArrayList = new ArrayList<MyBleBeaconData>();

    Handler handler = new Handler();

    //蓝牙数据的长度
    private final int idLens = 2;
    private final int bleTypeLens = 2;

    byte readBuffer[];
    int readBufferPosition;

    //CO數據值
    private final int CO_NUM_WARNING = 70;
    private final int CO_NUM_WARNING_HIGH = 150;
    private final int CO_NUM_DANGER = 400;

    //CH4數據值
    private final int CH4_NUM_WARNING = 1000;
    private final int CH4_NUM_DANGER = 3000;

    //目前CO,CH4狀態
    String coStatus = "";
    String ch4Status = "";

    String safety = "";
    String warning = "";
    String warning_high = "";
    String danger = "";

    /**
     * Filled from the "mac" intent extra and compared with each scanned device's address.
     */
    String mac = "";
    final static double baseTemp = 273.15;

    MyDBHelper dbhelper = new MyDBHelper(this);
    MyDBOperation myDBOp = new MyDBOperation(dbhelper);

    private boolean debug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_sensor_detect_co_ch4);

        Intent intent = this.getIntent();
        mac = intent.getStringExtra("mac");

        bleSensorDetectCoCh4Name = (EditText) this.findViewById(R.id.bleSensorDetectCoCh4NameEditText);

        bleInfo = myDBOp.getBleInfo();

        safety = getResources().getString(R.string.status_safety);
        warning = getResources().getString(R.string.status_warning);
        warning_high = getResources().getString(R.string.status_warning_high);
        danger = getResources().getString(R.string.status_danger);

        // Both bars show the safety status until the first matching advertisement is parsed.
        coStatus = safety;
        ch4Status = safety;

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();

        if (!btAdapter.isEnabled()) btAdapter.enable();

        progressBar = (CircleProgressBarCO) findViewById(R.id.circleProgressbarCO);
        progressBar2 = (CircleProgressBarCH4) findViewById(R.id.circleProgressbarCh4);

        // onResume also posts the refresh runnable 100 ms after this, so two copies are queued;
        // the first to run removes the other through stopRefreshPage in doUpdateCoCh4.
        startRefreshPage(refreshPageTimeFirst);
        checkCodeData();
    }
    //返回鍵事件
    public void backPage(){
        stopRefreshPage();
        thEditTextCheck();
        finish();
    }
    //全部資料更新
    private void doUpdateCoCh4(){
        // Removes any other pending copy of the runnable, such as one posted by onResume, so only
        // one refresh chain stays alive.
        stopRefreshPage();

        onStartScan();
        // Sent right after the scan starts, before any result can arrive, so it draws the values
        // stored by the previous scan.
        myHandler.sendEmptyMessage(DO_UPDATE_TEXT);

        startRefreshPage(refreshPageTime);
    }

    /**
     * Draws the CO reading and the status chosen for it in onLeScan.
     */
    private void doUpdateCO(int _co){
        progressBar.setProgressNotInUiThread(_co);
        progressBar.setState(coStatus);
    }

    private void doUpdateCH4(int _ch4){
        progressBar2.setProgressNotInUiThread(_ch4);
        progressBar2.setState(ch4Status);
    }

    //啟動更新頁面
    public void startRefreshPage(int refresTime){
        refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);
    }
    //停止更新頁面
    public void stopRefreshPage(){
        refreshPageHandler.removeCallbacks(refreshPageRunnable);
    }

    @Override
    // 當程式失去focus時，會觸發onPause()事件，停止更新頁面，
    // 這樣myHandler就不會一直讀取了。
    protected void onPause() {
        super.onPause();
        System.out.println("onPause...");
        stopRefreshPage();
    }

    // 使程式一進入onCreate()之後，會立刻執行onResume()
    // 當程式失去focus時，會觸發onPause()事件，
    // 當程式再度取得focus時，會觸發onResume()，而在此事件中，
    // 我們可以重新觸發myHandler，重新讀取資料。
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume...");
        startRefreshPage(refreshPageTimeFirst);
    }

    //系統返回鍵事件
    @Override
    public void onBackPressed() {
        backPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        // Stops any running scan when the page is no longer visible. onStartScan's timer ends
        // each 2-second scan itself.
        btAdapter.stopLeScan(this);

        super.onStop();
    }

    /**
     * Each call posts its own stop 2 seconds later on handler; onLeScan may stop the scan sooner
     * once the target device is seen.
     */
    public void onStartScan() {
        Log.d(TAG, "Start Scan...");
        // 2秒後停止掃描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btAdapter.stopLeScan(BleSensorDetectCoCh4.this);
            }
        }, 2000);
        if (btAdapter != null) {

            btAdapter.startLeScan(this);

        } else {
            btAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (CYVONO_CO_CH4_NAME.equals(device.getName())) {
            if(mac.equals(device.getAddress())){
                // Stops scanning as soon as the target is seen, so the remaining part of the
                // 2-second window sends no more callbacks.
                btAdapter.stopLeScan(this);
                int getData = 0;
                byte[] tmpDataArr;
                for (int i = 0; i < scanRecord.length; i++) {
                    String tmpStr = String.format("scanRecord[%d]: %x", i, scanRecord[i]);

                    // getData makes only the first acceptable manufacturer-specific block in the
                    // record get parsed.
                    if ((scanRecord[i] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC) && (getData == 0)) {
                        // The byte before the type byte is the block length, which counts the type
                        // byte, two id bytes, two type bytes and the data. Example: a length of 9
                        // gives dataLen 9 - 1 - 2 - 2 = 4. At i == 0 there is no length byte, so
                        // -1 makes the check below skip it.
                        int dataLen = (i > 0) ? scanRecord[i - 1] - 1 - idLens - bleTypeLens : -1;
                        // At least 4 data bytes are needed for the two readings. The last data
                        // byte is at i + 4 + dataLen, which must be inside the record. A length
                        // byte above 127 reads as negative, so it is also skipped.
                        if (dataLen < 4 || i + idLens + bleTypeLens + dataLen >= scanRecord.length) {
                            continue;
                        }
                        getData = 1;
                        // 获取蓝牙的长度
                        byte len = scanRecord[i - 1];
                        // 获取蓝牙的类型
                        byte type = scanRecord[i];
                        // 获取ID
                        byte id_1 = scanRecord[i + idLens - 1];
                        byte id_2 = scanRecord[i + idLens];
                        byte bleType1 = scanRecord[i + idLens + bleTypeLens - 1];
                        byte bleType2 = scanRecord[i + idLens + bleTypeLens];
                        // 获取数据
                        tmpDataArr = new byte[len - 1 - idLens - bleTypeLens];
                        for (int j = 0; j < tmpDataArr.length; j++) {
                            tmpDataArr[j] = scanRecord[i + j + idLens + bleTypeLens + 1];
                        }
                        MyBleBeaconData tmpMyBleBeaconData = new MyBleBeaconData(len, id_1, id_2, type, bleType1, bleType2, tmpDataArr);
                        byte tmpType1 = tmpMyBleBeaconData.getBleType1();
                        byte tmpType2 = tmpMyBleBeaconData.getBleType2();
                        byte[] tArr = tmpMyBleBeaconData.getData();
                        String bleType = String.format("type: %x%x", tmpType1,
                                tmpType2);
                        System.out.println(bleType);
                        for (int j = 0; j < tArr.length; j++) {
                            String tmpTxt = String.format("%x", tArr[j]);
                            System.out.print(tmpTxt);
                        }
                        System.out.println();


                        // Each reading is two bytes, high byte first. Example: tArr[0]=0x01,
                        // tArr[1]=0x2C gives "012c", which parses to 300. %02x prints a negative
                        // byte as its unsigned value, so results range from 0 to 65535.
                        String s_co = String.format("%02x%02x", tArr[0], tArr[1]);
                        String s_ch4 = String.format("%02x%02x", tArr[2], tArr[3]);
                        int coInt = Integer.parseInt(s_co, 16);
                        int ch4Int = Integer.parseInt(s_ch4, 16);
                        // The local values are copied into the fields that myHandler draws on its
                        // next refresh.
                        this.coInt = coInt;
                        this.ch4Int = ch4Int;

                        tmpMyBleBeaconData.setReadableDataCoCh4(CYVONO_CO_CH4_NAME, device.getAddress(), coInt, ch4Int);

                        //顯示CO數據字串
                        if((coInt >= CO_NUM_DANGER)){
                            coStatus = danger;
                        }else if((coInt >= CO_NUM_WARNING_HIGH) && (coInt < CO_NUM_DANGER)){
                            coStatus = warning_high;
                        }else if((coInt >= CO_NUM_WARNING) && (coInt < CO_NUM_WARNING_HIGH)){
                            coStatus = warning;
                        }else{
                            coStatus = safety;
                        }

                        //顯示CH4數據字串
                        if(ch4Int >= CH4_NUM_DANGER){
                            ch4Status = danger;
                        }else if(ch4Int > CH4_NUM_WARNING){
                            ch4Status = warning;
                        }else{
                            ch4Status = safety;
                        }

                        if (debug) {
                            String showStr = String.format("CO: %d CH4: %d", coInt, ch4Int);
                            Toast.makeText(getApplicationContext(), showStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            Log.d(TAG, "(match)Device Name:" + device.getName());
        }else{
            Log.d(TAG, "Device Name:" + device.getName());
        }
    }

    protected void onDestroy() {
        // Drops pending stop-scan runnables posted by onStartScan, so none run after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }
    //取出儲存的名字
    public String getBleNameByMacAddr(String macAddr){
        String getName = "AW-2003";
        try{	//在這裡需要先讀取儲存的名字，在畫面設定讀取
            if(bleInfo != null || macAddr != null){
                for (int i = 0; i < bleInfo.length; i++) {
                    MyBleInfoObj info = bleInfo[i];
                    if( info.getBleMac().equals(macAddr)){
                        if(info.getBleName().equals("") || info.getBleName().equals("AW-2003")){
                            getName = "AW-2003";
                        }else{
                            getName = info.getBleName();
                        }
                        break;
                    }
                }
            }
        }catch (Exception ex){	//錯誤接收
            System.out.println("ex in (getBleNameByMacAddr-TabTvActivity): " + ex);
        }
        return getName;
    }

    /**
     * Saves the edited name to the database and to the cached record only when that record has a
     * nonzero id. backPage calls this before finish.
     */
    public void thEditTextCheck(){
        String name = bleSensorDetectCoCh4Name.getText().toString();
        if(name != null && myBleInfoObj != null){
            System.out.println("name: " + name);
            if(myBleInfoObj.getId() != 0L){
                myDBOp.updateBleName(myBleInfoObj.getId() , name);
                myBleInfoObj.setBleName(name);
            }
        }
    }


    /**
     * Reloads the database rows and takes the first non-null entry whose MAC matches. It copies
     * that entry into myBleInfoObj with only its first ir code and an empty last field. The
     * on-screen name falls back to "AW-2003" when the stored name is null or equal to it.
     */
    public void checkCodeData() {
        bleInfo = myDBOp.getBleInfo();

        boolean find = false;

        if (bleInfo != null) {
            for (int i = 0; i < bleInfo.length; i++) {
                MyBleInfoObj info = bleInfo[i];
                if ((info != null) && (info.getBleMac().equals(mac))) {
                    System.out.println("Ble Mac: " + info.getBleMac());
                    System.out.println("Ble Type: " + info.getBleType());
                    System.out.println("Ble Name: " + info.getBleName());
                    System.out.println("irCode: " + info.getIrCode(0));
                    if(info.getBleName() == null || info.getBleName().equals("AW-2003")){
                        bleSensorDetectCoCh4Name.setText("AW-2003");
                    }else{
                        bleSensorDetectCoCh4Name.setText(info.getBleName());
                    }
                    find = true;
                    myBleInfoObj = new MyBleInfoObj(info.getId(), info.getBleType(), info.getBleMac(), info.getBleName(), info.getIrCode(0),"");
                    break;

                }
            }
        }
        //沒有符合的device code ，在DB中新增並且顯示名稱「AW-2003」
        if (!find) {
            // No stored entry matched, so a row is inserted with the sensor type and default name.
            // The id returned by addBleInfo lets thEditTextCheck update this new row later.
            long bleId = myDBOp.addBleInfo(String.valueOf(CyvonoBleNameDefine.CYVONO_CO_CH4_TYPE), mac, "AW-2003", "", "");
            myBleInfoObj  = new MyBleInfoObj(bleId, String.valueOf(CyvonoBleNameDefine.CYVONO_CO_CH4_TYPE), mac, "AW-2003", "", "");
            bleSensorDetectCoCh4Name.setText("AW-2003");
        }
    }

}
