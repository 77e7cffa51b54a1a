/*
 * Edits one timer of the cloudPower2111bt device type. onCreate fills a time picker, two toggles
 * and seven cycle labels from the Intent extras. The send button reads those controls back and
 * posts the timer through MyHttpPost, then returns to the timer list. The seven labels also hold
 * state: setWeekView marks chosen days by painting them green, and getWeekView rebuilds the day
 * mask from those colors. onPause and onResume stamp times in seconds into OperationTimeout, and a
 * timeout found on resume logs the user out and opens MainActivity.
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

public class CloudPower2111BTTimerSettingActivity extends Activity {
	
	public EquInfoShareObject equInfoShareObj;
	
	/**
	 * Timer id from the "TimerId" extra, passed unchanged in the send request.
	 */
	private String tmpTimerId = new String();
	private String tmpDevSerial = new String();
	
	/**
	 * Serial and name of the device, kept so goTimerListPage can hand them back to the list
	 * screen.
	 */
	String _devSerialNumber = new String();
	String _devName = new String();
	
	/**
	 * Device type id sent with each request; cloudPower2111bt has id 10, so _equTypeId is "10".
	 */
	int equTypeIdInt = CloudPowerDevTypeEnum.cloudPower2111bt.Getid();
	String _equTypeId = String.valueOf(equTypeIdInt);
	
	MyHttpPost mhp = new MyHttpPost();
	
	String usrName = new String();
	String ssid = new String();
	
	/**
	 * Created during field initialization, so serverWebPostUrl holds that class's constructor
	 * default; script names are appended to it for each request.
	 */
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	/**
	 * Tracks pause and resume times in epoch seconds; onResume asks it whether the gap between
	 * them is too long.
	 */
	OperationTimeout operationTimeout = new OperationTimeout();
	
	int loadingSleepTime = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_power2111_bt_timer_setting);
		
		// User name and SSID come from EquInfoShareObject and go into every server request and the
		// logout.
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		
		//網路是否連線確認
		if (!InternetConnection.checkInternetConnection(this)) {
            // 顯示警告說明的對話框
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);  
            builder1.setTitle(R.string.quit_program);
            builder1.setMessage(R.string.check_network);
            // Not cancelable, so the only way out is the button, which closes this screen without
            // setting up any controls.
            builder1.setCancelable(false);
            builder1.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
            	@Override  
            	public void onClick(DialogInterface dialog,int which){  
					finish();
            	}  
            });
            builder1.create();
            builder1.show();
        } else{
        	// Both stamps start at the same second, so a resume right after creation sees no
        	// elapsed pause.
        	operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
			operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
				
        	// Final so the click listeners below can reuse it; it still carries every timer extra
        	// this screen received.
        	final Intent intent = getIntent();
				
        	TextView cycleTitle = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextViewTitle);
        	cycleTitle.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
					// Reusing the received Intent forwards all timer extras to the week editor,
					// and this screen finishes instead of waiting for a result.
					intent.putExtra("FromActivity", "CloudPower2111BTTimerSettingActivity");
					intent.setClass(CloudPower2111BTTimerSettingActivity.this, SetWeekDataActivity.class);
						
					startActivity(intent);
					finish();	
				}
			});
        	
        	// The whole cycle row opens the same editor as the title does.
        	LinearLayout cycleLinearLayout = (LinearLayout) findViewById(R.id.cloudPower2111BTTimerSettingCycleLinearLayout);
        	cycleLinearLayout.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
					intent.putExtra("FromActivity", "CloudPower2111BTTimerSettingActivity");
					intent.setClass(CloudPower2111BTTimerSettingActivity.this, SetWeekDataActivity.class);
						
					startActivity(intent);
					finish();	
				}
			});
        	
        	tmpTimerId = getIntent().getStringExtra("TimerId");
        	String tmpEquName = getIntent().getStringExtra("EquName");
        	_devName = tmpEquName;
        	tmpDevSerial = getIntent().getStringExtra("DevSerial");
        	_devSerialNumber = tmpDevSerial;

        	// All values arrive as strings; StartHour and StartMins must parse as integers further
        	// down.
        	String tmpWeekChkData = getIntent().getStringExtra("WeekChkData");
        	String tmpStartHour = getIntent().getStringExtra("StartHour");
        	String tmpStartMins = getIntent().getStringExtra("StartMins");
        	String tmpTimerStartAction = getIntent().getStringExtra("TimerStartAction");
        	String tmpTimerStatus = getIntent().getStringExtra("TimerStatus");
        	String tmpTimerType = getIntent().getStringExtra("TimerType");
        	
        	String tmpStartYear = getIntent().getStringExtra("StartYear");
        	String tmpStartMonth = getIntent().getStringExtra("StartMonth");
        	String tmpStartDate = getIntent().getStringExtra("StartDate");
        	
        	ToggleButton TimerSettingAction = (ToggleButton) findViewById(R.id.cloudPower2111BTTimerSettingActionToggleButton1);
			ToggleButton TimerSettingStatus = (ToggleButton) findViewById(R.id.cloudPower2111BTTimerSettingStatusToggleButton);
        	
			// performClick flips the toggle from its layout state, so an "on" extra flips it once
			// and any other value leaves the layout state.
			if (tmpTimerStartAction.equals("on")) {
				TimerSettingAction.performClick();
			}
			
			if (tmpTimerStatus.equals("on")) {
				TimerSettingStatus.performClick();
			}
			
        	TimePicker hourAndMin = (TimePicker)findViewById(R.id.cloudPower2111BTTimerSettingTimePicker);
        	// 24-hour mode keeps getCurrentHour in 0 to 23, matching the two-digit hour sent
        	// later.
        	hourAndMin.setIs24HourView(true);
        	hourAndMin.setCurrentHour(Integer.valueOf(tmpStartHour));
        	hourAndMin.setCurrentMinute(Integer.valueOf(tmpStartMins));
        	
        	// The date is year, month and day joined by hyphens; setWeekView shows it only for a
        	// "day" timer.
        	setWeekView(tmpTimerType, tmpWeekChkData, tmpStartYear+"-"+tmpStartMonth+"-"+tmpStartDate);
        	
			Button timerSettingButton = (Button)findViewById(R.id.cloudPower2111BTTimerSettingSendButton);
			timerSettingButton.setOnClickListener(new View.OnClickListener() {// Send Button
						
				@Override
				public void onClick(View v) {
					
					TextView Cycle1 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView1);
					
					TimePicker houeAndMin = (TimePicker)findViewById(R.id.cloudPower2111BTTimerSettingTimePicker);
					ToggleButton TimerSettingAction = (ToggleButton) findViewById(R.id.cloudPower2111BTTimerSettingActionToggleButton1);
					ToggleButton TimerSettingStatus = (ToggleButton) findViewById(R.id.cloudPower2111BTTimerSettingStatusToggleButton);
					
					// Seven-character mask rebuilt from the label colors; for example, Cycle0 and
					// Cycle6 green gives "1000001".
					String weekData = getWeekView();
					// The port is always sent as "1".
					String portData = "1";
									
					// The date fields stay empty strings for a week timer; only a day timer sends
					// the start date.
					String startYear = new String();
					String startMonth = new String();
					String startDate = new String();
					String hour = new String();
					String min = new String();

					String timerActionStatus = new String();
					String timerSettingStatus = new String();
								
					if (TimerSettingAction.isChecked()) {
						timerActionStatus = "on";
					} else {
						timerActionStatus = "off";
					}
										
					if (TimerSettingStatus.isChecked()) {
						timerSettingStatus = "on";
					} else {
						timerSettingStatus = "off";
					}
					
					String timer_type = new String();
					// setWeekView blanks Cycle1 to Cycle6 for a day timer, so an empty Cycle1
					// marks a day timer and the received start date is sent again; any other text
					// means a week timer.
					if (Cycle1.getText().toString().equals("")) {
						startYear = tmpStartYear;
						startMonth = tmpStartMonth;
						startDate = tmpStartDate;
						timer_type = "day";
					} else {
						timer_type = "week";
					}
					
					hour = String.valueOf(houeAndMin.getCurrentHour());
					min = String.valueOf(houeAndMin.getCurrentMinute());
					
					// Pad to two digits: hour 7 becomes "07" and 15 stays "15"; minutes are padded
					// the same way.
					if (hour.length() < 2) {
						hour = "0" + hour;
					} 
					
					if (min.length() < 2) {
						min = "0" + min;
					}
					
					mhp.sendCloudPowerTimerSetting(serverWebPostUrl+"CloudPowerHttpPostTimerSetting.php", usrName, ssid, _equTypeId, tmpTimerId, _devSerialNumber, timerActionStatus, timerSettingStatus, weekData, portData, hour, min, startYear, startMonth, startDate, timer_type);
					
					// Returns to the list right after the request call.
					goTimerListPage();
				}
			});
				
			Button timerSettingCancelButton = (Button)findViewById(R.id.cloudPower2111BTTimerSettingCancelButton);			
			timerSettingCancelButton.setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View v) {
					goTimerListPage();
				}
			});
        }
	}
	
	/**
	 * Back goes to the timer list with the device extras, not just a plain close.
	 */
	public void onBackPressed() {
		goTimerListPage();	
	}
	
	/**
	 * Starts the list screen with the device serial, the name and a marker extra naming this
	 * screen, then finishes so this screen leaves the back stack.
	 */
	public void goTimerListPage() {
		Intent intent = new Intent(this, CloudPower2111BTTimerListActivity.class);
		
		intent.putExtra("FromTimerSettingActivity", "CloudPower2111BTTimerSettingActivity");
		intent.putExtra("devSerial", _devSerialNumber);
		intent.putExtra("devName", _devName);
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * For "week", weekStr must hold at least seven characters; index 0 maps to Cycle0 through
	 * index 6 to Cycle6, and each '1' turns its label green, so "0110000" greens Cycle1 and
	 * Cycle2. For "day", Cycle0 shows the date in green and the other six labels are blanked. Any
	 * other type leaves the labels as they are, and this method never resets a color.
	 */
	public void setWeekView(String timerType, String weekStr, String date) {
		
		TextView Cycle0 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView0);
		TextView Cycle1 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView1);
		TextView Cycle2 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView2);
		TextView Cycle3 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView3);
		TextView Cycle4 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView4);
		TextView Cycle5 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView5);
		TextView Cycle6 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView6);
		
		if (timerType.equals("week")) {
			char[] weekData = weekStr.toCharArray();
			if (weekData[0] == '1') {
				Cycle0.setTextColor(Color.GREEN);
			}
		
			if (weekData[1] == '1') {
				Cycle1.setTextColor(Color.GREEN);
			}
		
			if (weekData[2] == '1') {
				Cycle2.setTextColor(Color.GREEN);
			}
			
			if (weekData[3] == '1') {
				Cycle3.setTextColor(Color.GREEN);
			}
		
			if (weekData[4] == '1') {
				Cycle4.setTextColor(Color.GREEN);
			}
		
			if (weekData[5] == '1') {
				Cycle5.setTextColor(Color.GREEN);
			}
		
			if (weekData[6] == '1') {
				Cycle6.setTextColor(Color.GREEN);
			}
		} else if (timerType.equals("day")) {
			Cycle0.setText(date);
			Cycle0.setTextColor(Color.GREEN);
			
			Cycle1.setText("");
			Cycle2.setText("");
			Cycle3.setText("");
			Cycle4.setText("");
			Cycle5.setText("");
			Cycle6.setText("");		
		}			
	}
	
	/**
	 * Inverse of setWeekView: each label whose current text color is exactly Color.GREEN sets its
	 * position to '1', and all others stay '0'. A day timer shows only Cycle0 in green, so it
	 * yields "1000000".
	 */
	public String getWeekView() {
		
		TextView Cycle0 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView0);
		TextView Cycle1 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView1);
		TextView Cycle2 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView2);
		TextView Cycle3 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView3);
		TextView Cycle4 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView4);
		TextView Cycle5 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView5);
		TextView Cycle6 = (TextView) findViewById(R.id.cloudPower2111BTTimerSettingCycleTextView6);
		
		String newStr = new String();
		
		char[] newStrArr = new char[7];
		for (int i = 0; i < newStrArr.length; i++) {
			newStrArr[i] = '0';
		}
		
		if (Cycle0.getCurrentTextColor() == Color.GREEN) {
			newStrArr[0] = '1';
		}
		
		if (Cycle1.getCurrentTextColor() == Color.GREEN) {
			newStrArr[1] = '1';
		}
		
		if (Cycle2.getCurrentTextColor() == Color.GREEN) {
			newStrArr[2] = '1';
		}
		
		if (Cycle3.getCurrentTextColor() == Color.GREEN) {
			newStrArr[3] = '1';
		}
		
		if (Cycle4.getCurrentTextColor() == Color.GREEN) {
			newStrArr[4] = '1';
		}
		
		if (Cycle5.getCurrentTextColor() == Color.GREEN) {
			newStrArr[5] = '1';
		}
		
		if (Cycle6.getCurrentTextColor() == Color.GREEN) {
			newStrArr[6] = '1';
		}
		
		newStr = String.valueOf(newStrArr);
		
		return newStr;		
	}
	
	/**
	 * Logs the member out on the server before opening MainActivity; onResume calls this when the
	 * idle timeout fires.
	 */
	public void goLoginMainPage() {
		Intent intent = new Intent(this, MainActivity.class);
		//登出Server端的MemberInfo
		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Seconds since the epoch, compared with the resume stamp in onResume.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// On timeout the user sees a toast and is logged out, which also finishes this screen.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show(); 
			goLoginMainPage();
		}
	}
}
