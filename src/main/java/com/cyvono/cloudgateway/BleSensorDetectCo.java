/*
 * Shows the carbon monoxide reading of one BLE sensor, chosen by the "mac" intent extra, on a
 * circular progress bar. A repeating runnable starts a BLE scan every cycle and stops it 2 s
 * later. onLeScan takes the advertisement from the device named AW-2002 with that address, reads a
 * two-byte value from its manufacturer-specific field, and stores it in coInt with a status label
 * in coStatus. A handler message then pushes both to the bar. At start the device's database
 * record is found or created to fill the name field, and backPage writes an edited name back to
 * that record.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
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
 * The activity is its own LeScanCallback, so `this` is the object passed to both startLeScan and
 * stopLeScan.
 */
public class BleSensorDetectCo extends Activity implements BluetoothAdapter.LeScanCallback {

    private static final int DO_UPDATE_TEXT = 0;
    protected static final int Msg_ShowText = 1;

    EditText bleSensorDetectCoName;
    private MyBleInfoObj myBleInfoObj ;
    private MyBleInfoObj[] bleInfo;

    private BluetoothAdapter btAdapter;
    private BluetoothManager bluetoothManager;
    private List<BluetoothGattService> serviceList;
    private List<BluetoothGattCharacteristic> characterList;
    private BluetoothGatt gatt;
    byte[] readBuffer;
    int readBufferPosition;


    CircleProgressBarCO progressBar;

    static final double baseTemp = 273.15;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there; only DO_UPDATE_TEXT does any work.
     */
    private final Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Msg_ShowText:
                    break;

                case DO_UPDATE_TEXT:
                    // only update text
                    doUpdateCO(coInt);
                    break;

            }
        }
    };


    private Handler refreshPageHandler = new Handler();
    /**
     * Each run calls doUpdateCo, which posts this runnable again, so the refresh keeps looping
     * until stopRefreshPage removes it.
     */
    private Runnable refreshPageRunnable = new Runnable() {
        public void run() {
            doUpdateCo();
        }
    };

    int refreshPageTimeFirst = 100;
    int refreshPageTime = 2000;
    int loadingSleepTime = 300;
    int readBleTimeout = 8000; // Unit: ms
    int readBleSleep = 100; // Unit: ms
    MyJsonParser myJsonParser = new MyJsonParser();

    int holdMillSec = 1000;
    int waitMillSec = 12000;
    private String strBLERESP = "";

    /**
     * Last parsed reading. The scan callback writes it and the handler reads it, so the bar shows
     * whatever value is stored when the message is handled.
     */
    int coInt = 0;

    private final String TAG = "Walter";
    private final String CYVONO_CO_NAME = "AW-2002";
    private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xFF;
    ArrayList<MyBleBeaconData> myBleBeaconDataArrayList = new ArrayList();

    /**
     * Byte counts of the company id and the sensor type that come before the reading inside the
     * manufacturer-specific field.
     */
    private final int idLens = 2;
    private final int bleTypeLens  = 2;
    Handler handler = new Handler();

    /**
     * Thresholds split readings into bands: below 70 is safety, 70–149 is warning, 150–399 is
     * warning_high, and 400 or more is danger.
     */
    private final int CO_NUM_WARNING = 70;
    private final int CO_NUM_WARNING_HIGH = 150;
    private final int CO_NUM_DANGER = 400;
    String coStatus = "";
    String safety = "";
    String warning = "";
    String warning_high = "";
    String danger = "";

    String mac = "";

    MyDBHelper dbhelper = new MyDBHelper(this);
    MyDBOperation myDBOp = new MyDBOperation(dbhelper);
    private boolean debug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_sensor_detect_co);

        mac = getIntent().getStringExtra("mac");

        bleSensorDetectCoName = (EditText) findViewById(R.id.bleSensorDetectCoNameEditText);
        // Loads the stored device records here; checkCodeData reloads them before its lookup.
        bleInfo = myDBOp.getBleInfo();

        safety = getResources().getString(R.string.status_safety);
        warning = getResources().getString(R.string.status_warning);
        warning_high = getResources().getString(R.string.status_warning_high);
        danger = getResources().getString(R.string.status_danger);
        coStatus = safety;


        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();


        if (!btAdapter.isEnabled()) {
            btAdapter.enable();
        }

        progressBar = (CircleProgressBarCO) findViewById(R.id.circleProgressbarCO);

        // The first refresh comes after 100 ms, and the 2000 ms period follows from doUpdateCo.
        startRefreshPage(refreshPageTimeFirst);

        checkCodeData();


    }

    /**
     * Stops the refresh loop before saving the edited name, so no scan cycle is posted for a
     * finishing activity.
     */
    public void backPage(){
        stopRefreshPage();
        thEditTextCheck();
        finish();
    }

    /**
     * Removing before reposting keeps a single pending run of the runnable. The update message is
     * sent right after the scan starts, and results arrive later, so the bar normally shows a
     * value stored by an earlier cycle.
     */
    private void doUpdateCo(){

        stopRefreshPage();

        onStartScan();

        myHandler.sendEmptyMessage(DO_UPDATE_TEXT);



        startRefreshPage(refreshPageTime);


    }


    /**
     * Applies the numeric reading and the status label chosen in onLeScan to the progress bar.
     */
    private void doUpdateCO( int co){

        progressBar.setProgressNotInUiThread(co);
        progressBar.setState(coStatus);
    }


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
        stopRefreshPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume...");
        startRefreshPage(refreshPageTimeFirst);
    }


    @Override
    public void onBackPressed(){

        backPage();

    }

    //=========================================================================================================
    //                     handle callback start
    /*================================================================================================================*/
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        // Ends any scan still running when the activity leaves the screen.
        btAdapter.stopLeScan(this);

        super.onStop();
    }

    public void onStartScan() {

        Log.d(TAG, "Start Scan...");

        // This stops the scan 2 s after it starts, which matches the refresh period.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btAdapter.stopLeScan(BleSensorDetectCo.this);
            }
        }, 2000);

        // When the adapter is missing, this cycle only fetches it, so scanning begins on the next
        // refresh.
        if (btAdapter != null) {
            btAdapter.startLeScan(this);
        } else {
            btAdapter = bluetoothManager.getAdapter();
        }
    }
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Filters by advertised name first and then by the address given in the intent, so other
        // AW-2002 units are ignored.
        if (CYVONO_CO_NAME.equals(device.getName())) {

            if (mac.equals(device.getAddress())) {

                // One matching advertisement is enough for a cycle, so scanning stops here instead
                // of waiting for the 2 s stop.
                btAdapter.stopLeScan(this);

                boolean getData = false;

                // Looks for the first byte equal to 0xFF and treats the byte before it as that
                // field's length. Layout after it: i+1..i+2 id, i+3..i+4 type, i+5 onward the
                // data.
                for (int i = 0; i < scanRecord.length; i++) {

                    String.format("scanRecord[%d]: %x", i, scanRecord[i]);

                    if (scanRecord[i] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC && getData == false) {

                        getData = true;

                        // At index 0 there is no length byte before the 0xFF, so parsing gives up.
                        if (i < 1) {
                            break;
                        }

                        byte len = scanRecord[i - 1];                   //length
                        byte type = scanRecord[i];                      //advertising data type

                        // The length counts the type byte, the two id bytes, the two type bytes
                        // and the data. For example, len 7 gives 7-1-2-2 = 2 data bytes. A length
                        // byte above 127 is negative and fails the next check.
                        int dataLength = len - 1 - (idLens) - (bleTypeLens);
                        // The reading needs two data bytes, and the last data index i+4+dataLength
                        // must lie inside the record. For example, with i=10 and dataLength 2,
                        // index 16 requires a length of at least 17.
                        if (dataLength < 2 || i + idLens + bleTypeLens + dataLength >= scanRecord.length) {
                            break;
                        }

                        byte id1 = scanRecord[i + idLens - 1];
                        byte id2 = scanRecord[i + idLens];
                        byte bleType1 = scanRecord[i + idLens + bleTypeLens - 1];
                        byte bleType2 = scanRecord[i + idLens + bleTypeLens];

                        byte[] tmpDataArr = new byte[dataLength];
                        for (int j = 0; j < tmpDataArr.length; j++) {
                            tmpDataArr[j] = scanRecord[i + j + idLens + bleTypeLens + 1];
                        }
                        MyBleBeaconData myBleBeaconData = new MyBleBeaconData(len, id1, id2, type, bleType1, bleType2, tmpDataArr);

                        byte tmpType1 = myBleBeaconData.getBleType1();
                        byte tmpType2 = myBleBeaconData.getBleType2();

                        byte[] tArr = myBleBeaconData.getData();

                        System.out.println(String.format("type: %x%x", tmpType1, tmpType2));
                        for (int j = 0; j < tArr.length; j++) {
                            System.out.print(String.format("%x", tArr[j]));
                        }
                        System.out.println();

                        // Joins the two bytes big-endian as unsigned hex. For example, 0x01 and
                        // 0x2C give "012c", which is 300, so the status becomes warning_high.
                        String coStr = String.format("%02x%02x", tArr[0], tArr[1]);
                        int coInt = Integer.parseInt(coStr, 16);

                        this.coInt = coInt;
                        myBleBeaconData.setReadableDataCo("AW-2002", device.getAddress(), coInt);

                        // Checked from the highest band down. For example, 300 fails >=400, meets
                        // >=150, and so becomes warning_high.
                        if (coInt >= CO_NUM_DANGER) {
                            coStatus = danger;
                        }else if(coInt >= CO_NUM_WARNING_HIGH && coInt < CO_NUM_DANGER) {
                                coStatus = warning_high;
                        }else if(coInt >= CO_NUM_WARNING && coInt < CO_NUM_WARNING_HIGH) {
                            coStatus = warning;
                        }else{
                            coStatus = safety;
                        }

                        if( this.debug ) {
                            String showStr = String.format("CO: %d", coInt);
                            Toast.makeText(getApplicationContext(), showStr, Toast.LENGTH_SHORT).show();
                        }

                        // Only the first 0xFF byte is used; the breaks above also end the search,
                        // so later bytes are never tried.
                        break;
                    }

                }

            }
            Log.d(TAG, "(match)Device Name:" + device.getName());
        }else
            Log.d(TAG, "Device Name:" + device.getName());

    }

    //=========================================================================================================
    //                     handle callback end
    /*================================================================================================================*/

    @Override
    protected void onDestroy() {
        // Drops stop-scan runnables still pending from onStartScan. The refresh runnable is
        // removed separately, through stopRefreshPage in onPause.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Returns "AW-2002" unless the record with this address has a name that is neither empty nor
     * "AW-2002". Any exception during the lookup is printed and the default is returned.
     */
    public String getBleNameByMacAddr( String macAddr ){
        String result = "AW-2002";

        if( bleInfo == null && macAddr == null ) return result;

        try {
            for (int i = 0; i < bleInfo.length; i++) {
                MyBleInfoObj tmpBleInfoObj = bleInfo[i];
                if (tmpBleInfoObj.getBleMac().equals( macAddr ) ) {

                    if( tmpBleInfoObj.getBleName().equals("") ||
                            tmpBleInfoObj.getBleName().equals("AW-2002") ) {
                        result = "AW-2002";
                    }else
                        result = tmpBleInfoObj.getBleName();
                    break;
                }
            }


        }

        catch(Exception ex){
            System.out.println("ex in (getBleNameByMacAddr-TabTvActivity): "+  ex );
        }

        return result;
    }


    /**
     * Saves the field's text as the device name, changed or not, but only when checkCodeData has
     * set myBleInfoObj and its id is not 0.
     */
    public void thEditTextCheck(){
        String name = bleSensorDetectCoName.getText().toString();
        if(name == null ){
            return;
        }else if( myBleInfoObj == null ){
            return;
        }

        System.out.println("name: " + name);

        if(myBleInfoObj.getId()!= 0) {
            myDBOp.updateBleName(myBleInfoObj.getId(), name);
            myBleInfoObj.setBleName( name );
        }

    }

    /**
     * Looks up the stored record whose address equals mac, copies it into myBleInfoObj and shows
     * its name, using "AW-2002" when the name is missing or is already that default.
     */
    public void checkCodeData(){


        boolean findDev = false;

        bleInfo = myDBOp.getBleInfo();

        if( bleInfo!= null ){
            for( int i = 0; i < bleInfo.length; i++){
                MyBleInfoObj tmpBleInfoObj = bleInfo[i];
                if( tmpBleInfoObj != null && tmpBleInfoObj.getBleMac().equals(mac) ){


                    System.out.println("Ble Mac: " + tmpBleInfoObj.getBleMac() );
                    System.out.println("Ble Type: " + tmpBleInfoObj.getBleType() );
                    System.out.println("Ble Name: " + tmpBleInfoObj.getBleName() );
                    System.out.println("irCode: " + tmpBleInfoObj.getIrCode(0) );

                    if( tmpBleInfoObj.getBleName() == null || tmpBleInfoObj.getBleName().equals("AW-2002") ){
                        bleSensorDetectCoName.setText("AW-2002");
                    }else{
                        bleSensorDetectCoName.setText(tmpBleInfoObj.getBleName());
                    }


                    findDev = true;
                    myBleInfoObj = new MyBleInfoObj(tmpBleInfoObj.getId(), tmpBleInfoObj.getBleType(), tmpBleInfoObj.getBleMac(),
                            tmpBleInfoObj.getBleName(), tmpBleInfoObj.getIrCode(0), "");
                    break;

                }
            }
        }


        //setting data to Edittext
        if( findDev == false ){
            String typeStr = "5";
            long id = myDBOp.addBleInfo( typeStr, mac, "AW-2002","" ,"");
            myBleInfoObj = new MyBleInfoObj( id, typeStr, mac, "AW-2002", "","");
            bleSensorDetectCoName.setText("AW-2002");
        }

    }




}
