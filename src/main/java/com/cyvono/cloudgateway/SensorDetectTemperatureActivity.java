/*
 * Shows live temperature and humidity for one selected sensor on two circular gauges and keeps
 * them current by polling. A Runnable posted on refreshPageHandler calls doUpdateTH. That method
 * fetches a reply either through a CloudPowerManagerTool thread on port 9999, when a setting IP
 * was found, or by HTTP POST to the web server. It then picks this sensor's values out by MAC,
 * stores them in shared fields and schedules itself again. A message to myHandler copies those
 * fields into the gauges. Polling stops in onPause and on back, and restarts in onResume.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class SensorDetectTemperatureActivity extends Activity {
	
	//Create variables
	Button backBtn;
	Button settingBtn;
	CircleProgressBar progressBar;
	CircleProgressBarHumidity progressBar2;
	
	int temperatureInt = 0;
	int humidityInt = 0;
	
	TextView tempTextView;
	TextView humidityTextView;
	
	static String thShareStr = new String();//temperature & humidity

	public EquInfoShareObject equInfoShareObj;
	
	GetSensorThread getSensorThread;
	private String macAddr;
	private String uuid;
	private static final int DO_UPDATE_TEXT = 0;
	private MyGetDevIP myGetDevIP;
	private String settingIp;
	
    private String tStr = "";
    private String hStr = "";
    
    /**
     * Runs on the looper of the thread that built the activity. DO_UPDATE_TEXT copies the latest
     * temperatureInt, humidityInt, tStr and hStr into the gauges, and any other code is ignored.
     */
    private final Handler myHandler = new Handler() {
        /** 處理訊息 */
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case DO_UPDATE_TEXT:
                	doUpdateTemperature(temperatureInt,tStr);
                	doUpdateHumidity(humidityInt,hStr);
                        break;
                        
                default:
                        break;
                }
                
        }
};
    
	private Handler refreshPageHandler = new Handler();
    /**
     * The same instance is used for posting and for removeCallbacks, so stopRefreshPage can find
     * and cancel a pending run.
     */
    private Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
        	doUpdateTH();
        }
    };

    
    /**
     * The first poll runs 100 ms after a start, and each later poll follows 2000 ms after the
     * previous one ends.
     */
    int refreshPageTimeFirst = 100;//ms
    int refreshPageTime = 2000; //ms
    
    int loadingSleepTime = 300;
    int readBleTimeout = 10000;
    int readBleSleep = 100;
    
    boolean isFirst = true;
    final double baseTemp = 273.15;
    MyJsonParser myJsonParser = new MyJsonParser();
    
    MyHttpPost mhp = new MyHttpPost();
    CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
    /**
     * Base address for the web server; each request appends its own script name.
     */
    String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
    int equTypeId = 0;
    
    String devSerialNumber = new String();  //device serial number from share object
    String usrName = new String();
    String ssid = new String();
	/**
	 * Counts consecutive empty or null replies, and drives the error toast in doUpdateTH.
	 */
	private int errorCnt = 0;
	private boolean debug = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_detect_temperature);
		
		equInfoShareObj = new EquInfoShareObject();
		// The parser uses this MAC to pick out this sensor's entries from a reply.
		macAddr = equInfoShareObj.getSelectMac();
		
		//init uuid
		uuid = "FFF1";
		
		//get setting IP from different plugs
		myGetDevIP = new MyGetDevIP();
		// A null IP sends both polling and clearing down the internet path instead of the direct
		// device path.
		settingIp = myGetDevIP.getRecIp(); //get machine ip
		
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		equTypeId = equInfoShareObj.getEquTypeId();
		            
        devSerialNumber = equInfoShareObj.getDevSerialStr();
                
        
		progressBar = (CircleProgressBar) findViewById(R.id.circleProgressbar);
		progressBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goTempSettingPage();
				
			}
		});

		progressBar2 = (CircleProgressBarHumidity) findViewById(R.id.circleProgressbar2);
		progressBar2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goHumiSettingPage();
			}
		});
		
		
		//clear event control button
		Button clearBtn = (Button) findViewById(R.id.sensorDetectTemperatureClearButton);
		clearBtn.setOnClickListener(new View.OnClickListener(){
       	 	@Override
       	 	public void onClick(View arg0) {
       	 		clearEventConfig();
       	 	}
		});

	    //start to refresh
		startRefreshPage(refreshPageTimeFirst);
		
	}
	
	public void backPage(){
		stopRefreshPage();

		finish();
	}
	/**
	 * Cancels any queued run first and reposts one at the end, so at most one poll stays scheduled
	 * even when several starts were queued.
	 */
	private void doUpdateTH(){
    	stopRefreshPage();
	   	    
    	String ret;
    // When the IP is present, join waits on whichever thread runs this runnable, and an unfinished
    // tool just yields whatever message it holds.
    if (settingIp != null){ //via wifi
    	CloudPowerManagerTool ct = new CloudPowerManagerTool(settingIp, 9999,
    			CloudPowerManagerEnum.cloudTimerGetSensor.Getid(), "");
    	ct.start();

        try {
			// Waits for the device thread's reply or its receive timeout, at most 2 s, before its message is read.
			ct.join(2000);

        } catch (Exception e) {
                e.printStackTrace();
        }
        //Get msg from device
        ret = ct.getRecMsg();
        }else{  //via internet
        	ret=mhp.CloudPowerHttpPostBLESensorGet(serverWebPostUrl+"CloudPowerHttpPostBLESensorGet.php", usrName,ssid,devSerialNumber,equTypeId);
        }

        
       	// A null or empty reply counts as a failure, whichever path produced it.
       	if ((ret != null) && (!ret.equals("")) )
       	{
       		String temp = myJsonParser.getTempByMac(ret, macAddr);
       		// The elapsed time is only shown in the debug toast.
       		String tempLapse = myJsonParser.getTempLapseByMac(ret, macAddr);
       		String humi = myJsonParser.getHumiByMac(ret, macAddr);

       		// Integer.valueOf throws on non-numeric text. A humidity of zero or below means no
       		// reading, and the previous values stay on screen; temperatures at or below zero are shown.
       		if (!temp.equals("") && !humi.equals("")){
       			int tInt = Integer.valueOf(temp);
       			int hInt = Integer.valueOf(humi);
       			if (hInt > 0){
       				temperatureInt = tInt;
       				humidityInt = hInt;
       				tStr = convertTemp(temperatureInt);
       				hStr = convertHumi(humidityInt);
       		    	myHandler.sendEmptyMessage(DO_UPDATE_TEXT);

       				if (debug){
        				String showStr = String.format("溫濕度於 %s秒前更新", tempLapse);
        				Toast.makeText(getApplicationContext(), showStr, Toast.LENGTH_SHORT).show();  
       				}
       			}
       		}
       		
       		
       		// Resets on any non-empty reply, even when no values were applied.
       		errorCnt = 0; //clear to 0
       	}
       	else{
       		// The check runs before the increment, so failures one to six see counts 0 to 5 and
       		// stay silent, and the seventh sees 6 and shows the toast.
       		if (errorCnt > 5)//first several error will not show
       			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();      			
       		
       		errorCnt++;
       	}

		//re-start check timer
		   startRefreshPage(refreshPageTime);
    }
    
	  private void doUpdateTemperature(int temperature, String tStr) {
		  progressBar.setProgressNotInUiThread(temperature);
		  progressBar.setProgressStr(tStr);
	  }

	  private void doUpdateHumidity(int humidity, String hStr) {
		  progressBar2.setProgressNotInUiThread(humidity);
		  progressBar2.setProgressStr(hStr);

	  }
    
    /**
     * Calling this twice without a stop queues two runs of the same Runnable.
     */
    public void startRefreshPage(int refresTime){
    	refreshPageHandler.postDelayed(refreshPageRunnable,refresTime);
    }
    public void stopRefreshPage(){
    	refreshPageHandler.removeCallbacks(refreshPageRunnable);
    }
    
	/**
	 * Cancels the pending poll so no fetches run while the page is paused.
	 */
	protected void onPause(){
  	super.onPause();
  	System.out.println("onPause...");
  	stopRefreshPage();
	}
  /**
   * On first launch onCreate has already queued a run, and the first run to execute removes the
   * duplicate.
   */
  protected void onResume(){
  	super.onResume();
  	System.out.println("onResume...");
  	//Restart
  		   startRefreshPage(refreshPageTimeFirst);
  }
  
  @Override
   public void onBackPressed() {
	  backPage();
   }
  
  /**
   * The raw value is in hundredths. For example, 2534 becomes 25.34 and then "25.3", and 2500
   * gives "25" because "#" drops a trailing zero. The decimal separator follows the default
   * locale.
   */
  public String convertTemp(int temp){
	  DecimalFormat df = new DecimalFormat("#.#");
	  double d = temp/100.00;
	  return df.format(d);
  }
  
  /**
   * Uses the same hundredths scaling as temperature, so 5500 gives "55".
   */
  public String convertHumi(int humi){
	  DecimalFormat df = new DecimalFormat("#.#");
	  double d = humi/100.00;
	  return df.format(d);
  }
  
  public void goTempSettingPage(){
   	 //goto setting page
   	 Intent intent = new Intent();
   	 intent.setClass(SensorDetectTemperatureActivity.this, SensorDetectTemperatureSettingActivity.class);
   	 startActivity(intent);
    }
  
  public void goHumiSettingPage(){
   	 //goto setting page
   	 Intent intent = new Intent();
   	 intent.setClass(SensorDetectTemperatureActivity.this, SensorDetectTemperatureSettingHumiActivity.class);
   	 startActivity(intent);
    }
  
  //clear setting
  public void clearEventConfig(){  	  
	  	 // With an IP, the tool is started as a thread and its reply is never read. Without one,
	  	 // the command's enum name and the tool's send payload are joined by a space and posted
	  	 // through MAPI. The whole sequence then repeats with a fresh tool, so the clear command
	  	 // goes out twice.
	  	 CloudPowerManagerTool ct = new CloudPowerManagerTool(settingIp, 9999,
	  			CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(), "");
   	  	 if (settingIp != null){
	  	 ct.start();
   	  	 }else{
   	  	 String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString();
   	  	 String sendData = ct.getSendMsg(); //data string
   	  	 String sendMsg = sendTypeStr+" "+sendData;
   	  	 sendMAPI(sendMsg);//send set data      
   	  	 }
   	     
   	 ct = new CloudPowerManagerTool(settingIp, 9999,
   			CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(), "");
	   	  if (settingIp != null){
		 ct.start();
	   	  }else{
	   	  String sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString();
	   	  String sendData = ct.getSendMsg(); //data string
	   	  String sendMsg = sendTypeStr+" "+sendData;
	   	  sendMAPI(sendMsg);//send set data      
	   	  }
	      
  }
  
  /**
   * Posts to the MAPI script with the same user, SSID, serial and type identifiers as the sensor
   * fetch, and the server's reply is discarded.
   */
  public void sendMAPI(String msg){
      mhp.CloudPowerHttpPostMAPI(serverWebPostUrl+"CloudPowerHttpPostMAPI.php", usrName,ssid,devSerialNumber,equTypeId,msg);

 }
		
}
