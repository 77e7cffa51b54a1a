/*
 * Settings menu for the sensor page, with three buttons. Back starts the monitor page and finishes
 * this menu. The other two open the temperature and humidity setting pages and leave this menu
 * underneath them.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class SensorDetectTemperatureSettingMainActivity extends Activity{
	private Button backBtn;
	private Button tempBtn;
	private Button humiBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_detect_temperature_setting_main);

	    // Must run after setContentView, because findViewById needs the inflated layout, and
	    // before the listeners below, which would otherwise hit null buttons.
	    myInitPage();
	    
	    //click back
	    backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				goSensorMonitorPage();

			}
		});
	    
	    //click temperature
	    tempBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				goTempSettingPage();

			}
		});
	    
	    //click humidity
	    humiBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				goHumiSettingPage();

			}
		});

	}
    public void myInitPage(){
    	tempBtn = (Button) findViewById(R.id.sensorDetectTHSettingMainTempButton);
    	humiBtn = (Button) findViewById(R.id.sensorDetectTHSettingMainHumiButton);
    	backBtn = (Button) findViewById(R.id.sensorDetectTHSettingMainBackButton);
    }
    
    /**
     * Finishing after the start means that pressing back on the monitor page does not return to
     * this menu.
     */
    public void goSensorMonitorPage(){
        Intent intent = new Intent();
        intent.setClass(SensorDetectTemperatureSettingMainActivity.this, SensorDetectTemperatureActivity.class);
        startActivity(intent);
        SensorDetectTemperatureSettingMainActivity.this.finish();
    }
    
    /**
     * This menu is not finished here, so backing out of the setting page lands on it again.
     */
    public void goTempSettingPage(){
        Intent intent = new Intent();
        intent.setClass(SensorDetectTemperatureSettingMainActivity.this, SensorDetectTemperatureSettingActivity.class);
        startActivity(intent);
    }
    
    public void goHumiSettingPage(){
        Intent intent = new Intent();
        intent.setClass(SensorDetectTemperatureSettingMainActivity.this, SensorDetectTemperatureSettingHumiActivity.class);
        startActivity(intent);
    }

}
