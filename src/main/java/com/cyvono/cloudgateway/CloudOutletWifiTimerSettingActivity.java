/*
 * Shows one outlet timer's settings, taken from the launching Intent's extras, lets the user
 * change the start time, the switch action, the enabled state and the day cycle, then posts them
 * to the server and returns to the timer list. The cycle is kept in seven TextViews whose colour
 * is the state: setWeekView paints selected days green from a seven-character string, and
 * getWeekView reads the green ones back into one. Tapping the cycle area forwards the same Intent
 * to SetWeekDataActivity. onPause and onResume store second timestamps in OperationTimeout, and a
 * timeout logs the user out and opens MainActivity.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

public class CloudOutletWifiTimerSettingActivity extends Activity {
	
	/**
	 * Supplies the user name and ssid that are sent with every server post from this screen.
	 */
	public EquInfoShareObject equInfoShareObj;
	/**
	 * Filled from the "TimerId" extra and sent back unchanged, so the post names the timer being
	 * edited.
	 */
	private String tmpTimerId = new String();
	private String tmpDevSerial = new String();
	String _devSerialNumber = new String();
	String _devName = new String();
	int equTypeIdInt = CloudPowerDevTypeEnum.outletWifi.Getid();
	/**
	 * String form of the outlet-wifi device type id, because the post takes all its fields as
	 * strings.
	 */
	String _equTypeId = String.valueOf(equTypeIdInt);
	MyHttpPost mhp = new MyHttpPost(); /* All http post actions class */
	String usrName = new String();
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Base URL for the server; each post appends a script name to it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	OperationTimeout operationTimeout = new OperationTimeout();
	int loadingSleepTime = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_outlet_wifi_timer_setting);
		
		equInfoShareObj = new EquInfoShareObject();
        usrName = equInfoShareObj.getUserName();
        ssid = equInfoShareObj.getSsid();
        
        /* Check the internet connection */
        if (!InternetConnection.checkInternetConnection(this)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.quit_program);
            builder1.setMessage(R.string.check_network);
            builder1.setCancelable(false);
            builder1.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog alert = builder1.create();
            alert.show();
        } else {
        	/** Check operation time out start
        	 *  Here is just initial.  */
    		operationTimeout.setPauseTime(System.currentTimeMillis() / 1000);
    		operationTimeout.setResumeTime(System.currentTimeMillis() / 1000);
    		/** Check operation time out end */
		
			
			final Intent intent = getIntent();
			
			TextView cycleTitle = (TextView)findViewById(R.id.TimerSettingCycleTextViewTitle);
	        // The title and the cycle layout share this handler; finish() removes this screen, so
	        // SetWeekDataActivity replaces it.
	        cycleTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					intent.putExtra("FromActivity", "CloudOutletWifiTimerSettingActivity");
					intent.setClass(CloudOutletWifiTimerSettingActivity.this, SetWeekDataActivity.class);
		            startActivity(intent);
		            finish();
		            
					
				}
			});
	        
	        
	        LinearLayout cycleLinearLayout = (LinearLayout)findViewById(R.id.cloudOutletWifiTimerSettingCycleLinearLayout);
	        cycleLinearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					intent.putExtra("FromActivity", "CloudOutletWifiTimerSettingActivity");
					intent.setClass(CloudOutletWifiTimerSettingActivity.this, SetWeekDataActivity.class);
		            startActivity(intent);
		            finish();
		            
					
				}
			});
			
		
					
			/* Show the information of selected edit list item */
			tmpTimerId = intent.getStringExtra("TimerId");
			String tmpEquName = intent.getStringExtra("EquName");
			_devName = tmpEquName;
			tmpDevSerial = intent.getStringExtra("DevSerial");
			_devSerialNumber = tmpDevSerial;
			String tmpWeekChkData = intent.getStringExtra("WeekChkData"); /* like 0000000 */
			String tmpStartHour = intent.getStringExtra("StartHour");
			String tmpStartMins = intent.getStringExtra("StartMins");
			String tmpTimerStartAction = intent.getStringExtra("TimerStartAction");
			String tmpTimerStatus = intent.getStringExtra("TimerStatus");
			String tmpTimerType = intent.getStringExtra("TimerType");
			
			/* For day cycle */
			String tmpStartYear = intent.getStringExtra("StartYear");
			String tmpStartMonth = intent.getStringExtra("StartMonth");
			String tmpStartDate = intent.getStringExtra("StartDate");
			
			ToggleButton TimerSettingAction = (ToggleButton)findViewById(R.id.cloudOutletWifiTimerSettingActionToggleButton1);
			ToggleButton TimerSettingStatus = (ToggleButton)findViewById(R.id.cloudOutletWifiTimerSettingStatusToggleButton);
			
			// performClick flips the button and runs its click handling, so it reads "on" only if
			// the layout starts the button unchecked.
			if(tmpTimerStartAction.equals("on"))
				TimerSettingAction.performClick();
			if(tmpTimerStatus.equals("on"))
				TimerSettingStatus.performClick();
			
			
			TimePicker hourAndMin=(TimePicker)findViewById(R.id.cloudOutletWifiTimerSettingTimePicker);  
			// 24-hour mode lets the picker show the stored hour (0 to 23) directly.
			hourAndMin.setIs24HourView(true);
			hourAndMin.setCurrentHour(Integer.valueOf(tmpStartHour));
			hourAndMin.setCurrentMinute(Integer.valueOf(tmpStartMins));
			
			
			
			
			// The date is joined as year-month-day with hyphens and is shown only when the type is
			// "day".
			setWeekView(tmpTimerType, tmpWeekChkData, tmpStartYear + "-" + tmpStartMonth + "-" + tmpStartDate);
			
		
			
	        /* Send timer setting information */
	        Button timerSettingButton = (Button)findViewById(R.id.cloudOutletWifiTimerSettingSendButton);
	        timerSettingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The post always names port "1".
					String portData = "1";
					String startYear = new String() ;
					String startMonth	= new String();
					String startDate	= new String(); 
					String timer_type = new String();
					String hourStr;
		        	String minStr;
		                 
		        	TextView Cycle1 = (TextView)findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView1);
		        	
					TimePicker houeAndMin = (TimePicker)findViewById(R.id.cloudOutletWifiTimerSettingTimePicker);  
					ToggleButton TimerSettingAction = (ToggleButton)findViewById(R.id.cloudOutletWifiTimerSettingActionToggleButton1);
					ToggleButton TimerSettingStatus = (ToggleButton)findViewById(R.id.cloudOutletWifiTimerSettingStatusToggleButton);
					
					// Encodes the green cycle views as seven '0'/'1' characters.
					String weekData = getWeekView();
					
					String timerActionStatus = new String();
					if(TimerSettingAction.isChecked())
						timerActionStatus = "on";
					else
						timerActionStatus = "off";
					
					String timerSettingStatus = new String();
					if(TimerSettingStatus.isChecked())
						timerSettingStatus = "on";
					else
						timerSettingStatus = "off";
					
					
					/* check time type is day or week */
					if(Cycle1.getText().toString().equals("")){
						timer_type = "day";
						startYear = tmpStartYear;
						startMonth = tmpStartMonth;
						startDate = tmpStartDate;
					}else
						timer_type = "week";
					
					
					/* For time set adjustment */
				 	hourStr = String.valueOf(houeAndMin.getCurrentHour());
				 	minStr = String.valueOf(houeAndMin.getCurrentMinute());
                 
					
				 	// Pads to two digits, e.g. hour 7 becomes "07" and minute 30 stays "30".
				 	if (hourStr.length() < 2){
				 		hourStr = "0" + hourStr;
				 	}
				 	if (minStr.length() < 2){
				 		minStr = "0" + minStr;
                     }                       
					
					
				 	// The post's result is not checked here; the list page opens straight after
				 	// it.
				 	mhp.sendCloudPowerTimerSetting(serverWebPostUrl + "CloudPowerHttpPostTimerSetting.php", 
						 usrName, ssid, _equTypeId, tmpTimerId, _devSerialNumber, timerActionStatus, timerSettingStatus, weekData, portData,hourStr, minStr, 
						 startYear, startMonth, startDate, timer_type);
					 
					// go to the list page
					goTimerListPage();
				}
			});
	        
	        /* Cancel and back to timer list page */
	        Button timerSettingCancelButton = (Button)findViewById(R.id.cloudOutletWifiTimerSettingCancelButton);
	        timerSettingCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// go to the list page
					goTimerListPage();
				}
			});
        }
		
	}
	
	/**
	 * Back returns to the timer list instead of the previous screen.
	 */
	public void onBackPressed() {       
        goTimerListPage();
    }
	
	/* Go to the timer list page */
	public void goTimerListPage(){
		// Passes the device serial and name so the list page can show timers for the same device;
		// the "FromTimerSettingActivity" extra marks where it came from.
		final Intent intent = new Intent(this, CloudOutletWifiTimerListActivity.class);
		intent.putExtra("FromTimerSettingActivity", "TimerSettingActivity");	
		intent.putExtra("devSerial", _devSerialNumber);
		intent.putExtra("devName", _devName);	
		startActivity(intent);
		CloudOutletWifiTimerSettingActivity.this.finish();
	}
	
	/**
	 * For "week", weekStr must hold at least seven characters, and character i controls Cycle i.
	 * For example, "1000001" turns Cycle0 and Cycle6 green and leaves the rest at their layout
	 * colour. For "day", Cycle0 shows the date in green and the other six are emptied. Any other
	 * type changes nothing.
	 */
	public void setWeekView(String timerType, String weekStr, String date){
		TextView Cycle0 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView0);
		TextView Cycle1 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView1);
		TextView Cycle2 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView2);
		TextView Cycle3 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView3);
		TextView Cycle4 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView4);
		TextView Cycle5 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView5);
		TextView Cycle6 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView6);
		
		if(timerType.equals("week")){
			char[] weekData=weekStr.toCharArray();
			if(weekData[0]=='1'){
				Cycle0.setTextColor(Color.GREEN);
			}
			if(weekData[1]=='1'){
				Cycle1.setTextColor(Color.GREEN);
			}
			if(weekData[2]=='1'){
				Cycle2.setTextColor(Color.GREEN);
			}
			if(weekData[3]=='1'){
				Cycle3.setTextColor(Color.GREEN);
			}
			if(weekData[4]=='1'){
				Cycle4.setTextColor(Color.GREEN);
			}
			if(weekData[5]=='1'){
				Cycle5.setTextColor(Color.GREEN);
			}
			if(weekData[6]=='1'){
				Cycle6.setTextColor(Color.GREEN);
			}	
		}else if(timerType.equals("day")){
			
			Cycle0.setText(date);
			Cycle0.setTextColor(Color.GREEN);
			
			// clear all other week days
			Cycle1.setText("");
			Cycle2.setText("");
			Cycle3.setText("");
			Cycle4.setText("");
			Cycle5.setText("");
			Cycle6.setText("");
			
			 
		}
		
	}
	
	public String getWeekView(){
		TextView Cycle0 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView0);
		TextView Cycle1 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView1);
		TextView Cycle2 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView2);
		TextView Cycle3 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView3);
		TextView Cycle4 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView4);
		TextView Cycle5 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView5);
		TextView Cycle6 = (TextView) findViewById(R.id.cloudOutletWifiTimerSettingCycleTextView6);
		
		// Starts as all '0' and sets '1' where the view's colour is exactly Color.GREEN; a day
		// timer, with only Cycle0 green, gives "1000000".
		char newStrArr[] = new char[7];
		
		// Default first all char set to '0' (no choice date) 
		for(int i=0;i<newStrArr.length;i++){
			newStrArr[i] = '0';
		}
		if(Cycle0.getCurrentTextColor() == Color.GREEN)
			newStrArr[0] = '1';
		if(Cycle1.getCurrentTextColor() == Color.GREEN)
			newStrArr[1] = '1';
		if(Cycle2.getCurrentTextColor() == Color.GREEN)
			newStrArr[2] = '1';
		if(Cycle3.getCurrentTextColor() == Color.GREEN)
			newStrArr[3] = '1';
		if(Cycle4.getCurrentTextColor() == Color.GREEN)
			newStrArr[4] = '1';
		if(Cycle5.getCurrentTextColor() == Color.GREEN)
			newStrArr[5] = '1';
		if(Cycle6.getCurrentTextColor() == Color.GREEN)
			newStrArr[6] = '1';
		
		return String.valueOf(newStrArr);
	}
	
	/* If operation time out then go to the main page */
	public void goLoginMainPage(){
		// Sends a logout post for this user and ssid before opening the main page.
		final Intent intent = new Intent(this, MainActivity.class);
		mhp.memberLogout(serverWebPostUrl + "CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		startActivity(intent);
		finish();
	}
	
	/** Operation time out control start **/
	@Override
	protected void onPause() {
		super.onPause();
		// Stored in whole seconds, like every other timestamp given to operationTimeout.
		operationTimeout.setPauseTime(System.currentTimeMillis() / 1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		operationTimeout.setResumeTime(System.currentTimeMillis() / 1000);
		/***  If operation time out then go to the main page */
		if(operationTimeout.checkTimeout()){
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
    		goLoginMainPage();
		}
	}
	/** pause and resume control end **/
}
