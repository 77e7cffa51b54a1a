package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Polls the current electric value on a fixed schedule and draws it on the circular bar until the
 * page is left.
 */
public class CurrentElectricGetActivity extends Activity {
	
	CircleProgressBarElectric progressBar;
	private static final int DO_UPDATE_TEXT = 0;
	private final Handler handler = new Handler();
	int refreshPageTimeFirst = 100; // 畫面第一次load時間
	int refreshPageTime = 1500;		// 每次更新獲取電量時間
	public EquInfoShareObject equInfoShareObj; 
	String usrName = new String();
	String ssid = new String();
	int equTypeId;
	int devSerialNumber;
	MyHttpPost mhp = new MyHttpPost();
	Button backBtn;
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	// The poll's request blocks, so the updates run on this thread, not the UI thread.
	private final HandlerThread pollThread = new HandlerThread("CurrentElectricGet");
	{ pollThread.start(); }
	
	private final Handler myHandler = new Handler(pollThread.getLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DO_UPDATE_TEXT:
				doUpdateElectric();
			default:
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 設置為沒有標題的風格
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設定螢幕為縱向固定
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_electric_get);
		
		// 取得共用物件實體
		equInfoShareObj = new EquInfoShareObject();
		// 取得PHP API KEY
		usrName 				= equInfoShareObj.getUserName();
		ssid 					= equInfoShareObj.getSsid();
		equTypeId 				= equInfoShareObj.getEquTypeId();
		devSerialNumber  		= equInfoShareObj.getDevSerial();
		
		progressBar 	= (CircleProgressBarElectric) findViewById(R.id.circleProgressbarElectric);

		// 建立返回按鈕代碼
		backBtn = (Button)findViewById(R.id.currentElectricGetBackButton);
		backBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				backPage();
			}
		});
		
		// The first poll runs after 100 ms. After that, each poll schedules the next one 1500 ms
		// later.
		handler.postDelayed(updateTimer, refreshPageTimeFirst);	
	}

	/**
	 * Removing the timer before finishing keeps it from posting another poll.
	 */
	public void backPage() { 
		// 停止定時更新Handler
		handler.removeCallbacks(updateTimer);
		finish();
	}
	
	// 讓 progressBar 執行更新電量; this runs on pollThread, and the bar redraws itself from there
	private void doUpdateElectric() {
		
		// Clears any pending timer so only one poll is ever queued.
		handler.removeCallbacks(updateTimer);
		String typeIdStr = String.valueOf(equTypeId);
		String _devSerialNumber = String.valueOf(devSerialNumber);
			
		// 取得目前電量數值
		String ret = mhp.getCloudPowerCurrentElectric(serverWebPostUrl+"CloudPowerHttpPostCurrentElectricGet.php", 
																		 usrName, 
																		 ssid,
																		 typeIdStr, 
																		 _devSerialNumber);	
		// A "fail" reply leaves the bar at its last value. Any other reply is read as a float.
		if(!ret.equals("fail"))
			progressBar.setProgressNotInUiThread(Float.valueOf(ret));
		// Rescheduled whatever the reply was, so polling carries on after a failed request.
		handler.postDelayed(updateTimer, refreshPageTime);	
	}
	
	// 透過Handler去定時更新現在電量
	private Runnable updateTimer = new Runnable() {
		public void run() {
			reloadCurrentElectric();
		}
	};
	
	public void reloadCurrentElectric(){
		// The timer runs on the activity's thread and hands the update to pollThread, so the
		// request does not block the screen.
		myHandler.sendEmptyMessage(DO_UPDATE_TEXT);
	}
	
    @Override
    public void onBackPressed() {
		// 返回上一頁
		backPage();
    }

	/**
	 * The page can also be closed other than by backPage: the timer is removed here too, and
	 * pollThread ends, so a poll still under way cannot start another.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(updateTimer);
		pollThread.quit();
		super.onDestroy();
	}
}
