package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows a fixed infrared sensor layout in portrait with no title bar. The back key goes to the
 * device list screen instead of simply closing this one.
 */
public class IRSensorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// 設置為沒有標題的風格
		requestWindowFeature(Window.FEATURE_NO_TITLE);    
		// 設定螢幕為縱向固定
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irsensor);
    }

	@Override
	public void onBackPressed() {
		// 離開紅外線Sensor頁面
		goListPage();
	}

	public void goListPage() {
		// 切換回OutletList頁面
		Intent intent = new Intent(IRSensorActivity.this , CloudOutletWifiDeviceListActivity.class);
		startActivity(intent);
		// Calling finish after the start drops this screen, so the list's back key does not return
		// here.
		finish();
	}
}
