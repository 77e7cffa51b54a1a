/*
 * Polls a device's CO and CH4 readings about every two seconds while the screen is visible and
 * shows each one on its own circular gauge with a status label. A main-thread Handler runs
 * refreshPageRunnable, which calls doUpdateCoCh4. That method fetches sensor JSON from the device
 * at settingIp or from the web server, picks both values for macAddr, classifies them, and posts
 * DO_UPDATE_TEXT so myHandler redraws both gauges together. onResume restarts polling, while
 * onPause and back-navigation stop it. Tapping the CO gauge opens the CO settings screen, and the
 * clear button sends the event-config clear command.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class SensorDetectCoCh4 extends Activity {
	public EquInfoShareObject equInfoShareObj;
	private static final int DO_UPDATE_TEXT = 0;
	
	CircleProgressBarCO progressBar;
	CircleProgressBarCH4 progressBar2;
	int coInt = 0;
	int ch4Int = 0;
	private MyGetDevIP myGetDevIP;
	private String settingIp;
	private String uuid;
	private String macAddr;

	/**
	 * Built on the main thread with the Activity; handleMessage redraws both gauges in one pass
	 * from the shared reading and status fields.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 告诉主线程执行任务
			int what = msg.what;
			switch (what) {
			case DO_UPDATE_TEXT:
				doUpdateCO(coInt, coStatus);
				doUpdateCH4(ch4Int, ch4Status);
				break;
			}
		}
	};
	/**
	 * Carries only the polling runnable; startRefreshPage posts it and stopRefreshPage removes it.
	 */
	private Handler refreshPageHandler = new Handler();
	private Runnable refreshPageRunnable = new Runnable() {
		public void run() {
			doUpdateCoCh4();
		}
	};
	
	int refreshPageTimeFirst = 100;
	int refreshPageTime = 2000;
	int loadingSleepTime = 300;
	int readBleTimeout = 8000;
	int readBleSleep = 100;
	
	MyJsonParser myJsonParser = new MyJsonParser();
	MyHttpPost mhp = new MyHttpPost();
	/**
	 * Must stay declared above serverWebPostUrl, because field initializers run in order and the
	 * URL is read from this object during construction.
	 */
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	int equTypeId = 0;
	String devSerialNumber = new String();
	String usrName = new String();
	String ssid = new String();
	
	/**
	 * Counts polls in a row that got no reply; only a non-empty reply resets it.
	 */
	private int errorCnt = 0;
	
	private boolean debug = false;
	String coStatus="";
	String ch4Status="";
	
	private final int CO_NUM_WARNING = 70;
	private final int CO_NUM_WARNING_HIGH = 150;
	private final int CO_NUM_DANGER = 400;
	/**
	 * CH4 has two thresholds, while CO has three.
	 */
	private final int CH4_NUM_WARNING = 1000;
	private final int CH4_NUM_DANGER = 3000;
	String safety="";
	String warning="";
	String warning_high="";
	String danger="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_detect_co_ch4);
		safety = getResources().getString(R.string.status_safety);
		warning = getResources().getString(R.string.status_warning);
		warning_high = getResources().getString(R.string.status_warning_high);
		danger = getResources().getString(R.string.status_danger);
		coStatus = safety;
		ch4Status = safety;
		equInfoShareObj = new EquInfoShareObject();
		macAddr = equInfoShareObj.getSelectMac();
		uuid = "FFF1";
		
		String ret = mhp.getBleDeviceInfo(serverWebPostUrl + "CloudPowerHttpPostBleDeviceInfoGet.php", equInfoShareObj.getUserName(), equInfoShareObj.getSsid(), macAddr);
		// 判斷設備是否存在
		if (!ret.equals("fail")) 
		{
			if (ret.equals(""))
			{
				ret = "AW-2003";
			}
			System.out.println("get ret: " + ret);
		}
		
		myGetDevIP = new MyGetDevIP();
		// A non-null address later routes polls and clear commands straight to the device on port
		// 9999; null sends both through the web server.
		settingIp = myGetDevIP.getRecIp();
		
    	// Account, SSID, type id and serial are copied once here and reused by every later poll
    	// and clear request.
    	usrName = equInfoShareObj.getUserName();
    	ssid = equInfoShareObj.getSsid();
    	equTypeId = equInfoShareObj.getEquTypeId();
    	devSerialNumber = equInfoShareObj.getDevSerialStr();
    	
		progressBar = (CircleProgressBarCO) findViewById(R.id.circleProgressbarCO);		
		progressBar2 = (CircleProgressBarCH4) findViewById(R.id.circleProgressbarCh4);		

		// Only the CO gauge gets a click handler; the CH4 gauge does not open any screen.
		progressBar.setOnClickListener(new OnClickListener() {
			                      
			@Override
			public void onClick(View arg0) {
				goCoSettingPage();
				
			}
		});
		
		Button clearBtn = (Button) findViewById(R.id.sensorDetectCoCh4ClearButton);
		clearBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
							clearEventConfig();
					}
		});
		
		//又開始讀取cloud的資料
		startRefreshPage(refreshPageTimeFirst);
	}

	/**
	 * Cancels polling before finishing, so no queued poll runs for the closing screen.
	 */
	public void backPage(){
		stopRefreshPage();
		finish();
	}
	
	/**
	 * Runs on the main thread once per poll: it fetches a reply, classifies both readings, queues
	 * one redraw and schedules itself again after refreshPageTime ms.
	 */
	private void doUpdateCoCh4() {
		// Removing any pending copy first keeps a single poll queued. onCreate and onResume each
		// post one at 100 ms, and the first run cancels the other.
		stopRefreshPage();
		String ret = "";
		if (settingIp!=null)	//確認是在同一個區域網路內，所以可以通UDP
		{
			CloudPowerManagerTool ct = new CloudPowerManagerTool(settingIp, 9999, CloudPowerManagerEnum.cloudTimerGetSensor.Getid(), "");
			ct.start();
			try {
				// wait for the reply or the tool's receive timeout (at most 2 s), then give the reply a moment
				ct.join(2000);
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ret = ct.getRecMsg();
		}
		else
		{
			ret = mhp.CloudPowerHttpPostBLESensorGet
	    			(serverWebPostUrl + "CloudPowerHttpPostBLESensorGet.php", usrName, ssid, devSerialNumber, equTypeId);
		}
		// 判斷設備是否存在
		if (ret != null) 
		{
			if (!ret.equals("")) 
			{
				String co = myJsonParser.getCoByMac(ret, macAddr);
				String ch4 = myJsonParser.getCh4ByMac(ret, macAddr);
				
				// Both readings must be present for this MAC; if either is missing, neither gauge
				// changes on this poll.
				if(!co.equals("") && !ch4.equals(""))
				{
					// Both must also be above zero. For example, CO 80 with CH4 0 is dropped
					// entirely and both gauges keep their last values.
					int tmpCoInt = Integer.valueOf(co);
					int tmpCh4Int = Integer.valueOf(ch4);
					
					//是大於0的值才是正常
					if(tmpCoInt > 0 && tmpCh4Int>0)
					{
						coInt = tmpCoInt;
						ch4Int = tmpCh4Int;
						
						// Above 400 is danger, 150 to 400 is high warning, 70 to 149 is warning
						// and below 70 is safe. For example, 150 hits the high-warning branch
						// first and 401 is danger.
						if(coInt > CO_NUM_DANGER)
						{
							coStatus = danger;
						}
						else if(coInt >= CO_NUM_WARNING_HIGH && coInt <= CO_NUM_DANGER)
						{
							coStatus = warning_high;
						}
						else if(coInt >= CO_NUM_WARNING && coInt <= CO_NUM_WARNING_HIGH)
						{
							coStatus = warning;
						}
						else //lower than CO_NUM_WARNING						
						{
							coStatus = safety;
						}

						// Above 3000 is danger, 1001 to 3000 is warning and 1000 or less is safe.
						// For example, 1000 stays safe, 1001 is warning and 3000 is still warning.
						if(ch4Int > CH4_NUM_DANGER)
						{
							ch4Status = danger;
						}
						else if(ch4Int > CH4_NUM_WARNING && ch4Int <= CH4_NUM_DANGER)
						{
							ch4Status = warning;
						}
						else //not above CH4_NUM_WARNING						
						{
							ch4Status = safety;
						}
						
						// The redraw runs after this method returns and reads the fields as they
						// are then.
						myHandler.sendEmptyMessage(DO_UPDATE_TEXT);
						if(debug)
						{
							// The debug toast reports only the CO value and the age of the CO
							// reading.
							String coLapse = myJsonParser.getCoLapseByMac(ret, macAddr);
				    		Toast.makeText(getApplicationContext(), String.format("CO/CH4 於 %s秒前更新 co:%d", coLapse, coInt), Toast.LENGTH_SHORT).show();
						}
					}
				}
				
		    	// Any non-empty reply resets the failure count, even one with no usable readings.
		    	errorCnt = 0;
			} 
			else 
			{
				//後端沒資料
		    	if(errorCnt>5)
		    	{
		    		// The check comes before the increment, so the toast first appears on the
		    		// seventh failed poll in a row and repeats on each later failure.
		    		Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		    	}
		    	errorCnt++;
			}
		} 
		else 
		{
			//通訊沒資料，可能連不上後端
	    	if(errorCnt>5)
	    	{
	    		Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
	    	}
	    	errorCnt++;
		}
		// Every branch ends here, so polling goes on after failures too.
		startRefreshPage(refreshPageTime);
	}
	
	/**
	 * Called only from myHandler, with the CO values doUpdateCoCh4 last accepted.
	 */
	private void doUpdateCO(int co, String coStatus) {
		progressBar.setProgressNotInUiThread(co);
		progressBar.setState(coStatus);
	}
	
	/**
	 * Called only from myHandler, with the CH4 values doUpdateCoCh4 last accepted.
	 */
	private void doUpdateCH4(int ch4, String ch4Status) {
		progressBar2.setProgressNotInUiThread(ch4);
		progressBar2.setState(ch4Status);
	}
	
	public void startRefreshPage(int refresTime) {
		refreshPageHandler.postDelayed(refreshPageRunnable, refresTime);
	}

	public void stopRefreshPage() {
		refreshPageHandler.removeCallbacks(refreshPageRunnable);
	}
	
	/**
	 * Halts polling while the screen is hidden; onResume starts it again after 100 ms.
	 */
	protected void onPause()
	{
		super.onPause();
		System.out.println("onPause...");
		stopRefreshPage();
	}
	
	protected void onResume()
	{
		super.onResume();
		System.out.println("onResume...");
		startRefreshPage(refreshPageTimeFirst);
	}
	
	@Override
	public void onBackPressed() {
		backPage();
	}

	public void goCoSettingPage()
	{
		Intent intent = new Intent(this, SensorDetectCoSettingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * With settingIp set, each command goes straight to the device and is not awaited. Otherwise
	 * the command name and the tool's send message, joined by a space, are posted through
	 * sendMAPI.
	 */
	public void clearEventConfig() {
		// the clear command is sent twice
		CloudPowerManagerTool ct = new CloudPowerManagerTool(settingIp, 9999, CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(), "");
		String sendTypeStr;
		if (settingIp!=null)	//確認是在同一個區域網路內，所以可以通UDP
		{
			ct.start();
		}
		else
		{
			sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString() + " " + ct.getSendMsg();
			sendMAPI(sendTypeStr);
		}
		
		ct = new CloudPowerManagerTool(settingIp, 9999, CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid(), "");
		if (settingIp!=null)	//確認是在同一個區域網路內，所以可以通UDP
		{
			ct.start();
		}
		else
		{
			sendTypeStr = CloudPowerManagerEnum.ById(CloudPowerManagerEnum.cloudTimerClrEventCfg.Getid()).toString() + " " + ct.getSendMsg();
			sendMAPI(sendTypeStr);
		}
	}
	
	/**
	 * Posts the command text to the server's MAPI script with the same account, SSID, serial and
	 * type id used for polling; the return value is not used.
	 */
	public void sendMAPI(String msg)
	{
		mhp.CloudPowerHttpPostMAPI
    		(serverWebPostUrl + "CloudPowerHttpPostMAPI.php", usrName, ssid, devSerialNumber, equTypeId, msg);
	}
	
}
