/*
 * Lets the user choose either a one-time date or a set of weekdays for a timer, then sends the
 * choice back to the screen that opened it. onCreate reads the caller's name, timer type, start
 * date and week string from the launching Intent, wires the two radio buttons, seven day toggles
 * and three buttons, and then restores the incoming state on screen. The field timerTypeSetMode,
 * set only by the radio click handlers, decides whether getWeekView builds a "year-month-day"
 * string from the DatePicker or a seven-character '0'/'1' string from the day views' text colors.
 * On send, back or cancel, the launching Intent itself is refilled, retargeted at the caller and
 * started. onPause and onResume record times in operationTimeout, and a reported timeout sends the
 * user to MainActivity.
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
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Toast;

//定時器或排程器，一次或每週設定
public class SetWeekDataActivity extends Activity {
	/**
	 * Starts empty and changes only in the two radio handlers; while empty, getWeekView returns an
	 * empty string and the send button adds no timer extras but still navigates back.
	 */
	private String timerTypeSetMode = new String();		//紀錄是，一次性timer設定或每週時程設定
	/**
	 * Holds pause and resume times in whole seconds; onCreate seeds both with the same second
	 * before the first onResume check runs.
	 */
	OperationTimeout operationTimeout = new OperationTimeout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call
		// precedes the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //不要標題

		//1:縱向(Portrait), 0:横向(Landscape)
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_week_data);
		//設定timeout初始值
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);

		boolean result;
		Intent intent;
		String toActivity;
		String tmpWeekChkData ;

		String tmpTimerType;
		String tmpStartYear;
		String tmpStartMonth;
		String tmpStartDate;

		RadioButton weekDataOnlyOne;
		RadioButton weekDataWeekly;

		CheckedTextView weekly0TextView;
		CheckedTextView weekly1TextView;
		CheckedTextView weekly2TextView;
		CheckedTextView weekly3TextView;
		CheckedTextView weekly4TextView;
		CheckedTextView weekly5TextView;
		CheckedTextView weekly6TextView;

		Button backButton;
		Button cancelButton;
		Button weeklySetButton;

		// Without a connection only a non-cancelable dialog is shown, whose single button closes
		// the screen; none of the view listeners below are wired in that case.
		result = InternetConnection.checkInternetConnection(this);

		if (result != true) {
			//無網路告警
			AlertDialog.Builder builder = new AlertDialog.Builder(SetWeekDataActivity.this);
			builder.setTitle(R.string.quit_program);
			builder.setMessage(R.string.check_network);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 結束此Activity
					finish();
				}
			});
			
			builder.create();           //建立此對話盒
			builder.show();             //呈現此對話盒
		}else {
			// The launching Intent is reused as the return Intent, so every extra it arrived with
			// goes back to the caller unless a handler overwrites it.
			intent = this.getIntent();
			// "FromActivity" names the caller; the send, back and cancel handlers compare it with
			// four class names to pick the target.
			toActivity = intent.getStringExtra("FromActivity");
			tmpWeekChkData = intent.getStringExtra("WeekChkData");
			tmpTimerType = intent.getStringExtra("TimerType");
			tmpStartYear = intent.getStringExtra("StartYear");
			tmpStartMonth = intent.getStringExtra("StartMonth");
			tmpStartDate = intent.getStringExtra("StartDate");

			weekDataOnlyOne = (RadioButton)findViewById(R.id.SetWeekDataOnlyOneRadioButton);
			weekDataWeekly = (RadioButton)findViewById(R.id.SetWeekDataWeeklyRadioButton);

			weekly0TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly0);
			weekly1TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly1);
			weekly2TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly2);
			weekly3TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly3);
			weekly4TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly4);
			weekly5TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly5);
			weekly6TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly6);

			weeklySetButton = (Button)findViewById(R.id.TimerSettingWeeklySetSendButton);
			// Send: in week mode at least one day must be green, otherwise a warning dialog is
			// shown and nothing is sent; any other mode skips the check.
			weeklySetButton.setOnClickListener(new Button.OnClickListener(){
				public  void onClick(View v) {
					//每週模式至少要選一天
					if (chkWeekView() == -1 && timerTypeSetMode.equals("week")){
						//跳出警告視窗
						AlertDialog.Builder builder = new AlertDialog.Builder(SetWeekDataActivity.this);
						builder.setTitle(R.string.timer_setting);
						builder.setMessage(R.string.chk_least_one_of_week);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
							}
						});

						builder.create();			//建立此對話盒
						builder.show();				//呈現此對話盒
					}else{
						// Splits the "year-month-day" string from getWeekView back into three
						// extras, with the month already converted to 1-based by getWeekView.
						if (timerTypeSetMode.equals("day")){
							//path format =  startYear+"-"+startMonth+"-"+startDate;
							String[] getDates = getWeekView().split("-", 0);
							intent.putExtra("StartYear", getDates[0]);
							intent.putExtra("StartMonth", getDates [1]);
							intent.putExtra("StartDate", getDates [2]);
							intent.putExtra("TimerType", "day");
						}else if (timerTypeSetMode.equals("week")){
							// Week string is seven '0'/'1' characters indexed like the day views,
							// so "0100010" marks views 1 and 5.
							intent.putExtra("WeekChkData", getWeekView());
							intent.putExtra("TimerType", "week");
						}

						// A name that matches none of the four leaves the Intent's target as it
						// arrived.
						if(toActivity.equals("CloudOutletWifiTimerSettingActivity")){
							intent.setClass(SetWeekDataActivity.this, CloudOutletWifiTimerSettingActivity.class);
						}else if(toActivity.equals("CloudOutletWifiTimerAddActivity")){
							intent.setClass(SetWeekDataActivity.this, CloudOutletWifiTimerAddActivity.class);
						}else if(toActivity.equals("CloudPower2111BTTimerAddActivity")){
							intent.setClass(SetWeekDataActivity.this, CloudPower2111BTTimerAddActivity.class);
						}else if(toActivity.equals("CloudPower2111BTTimerSettingActivity")){
							intent.setClass(SetWeekDataActivity.this, CloudPower2111BTTimerSettingActivity.class);
						}

						// Returns by starting the caller with the updated Intent and closing this
						// screen, rather than through an activity result.
						startActivity(intent);
						finish();
					}	
				}
			});

			backButton = (Button)findViewById(R.id.TimerSettingWeekSetBackLabel);
			// Back and cancel behave the same: neither touches the extras, so the caller receives
			// the values it originally sent.
			backButton.setOnClickListener(new Button.OnClickListener(){
				public  void onClick(View v) {				
					if(toActivity.equals("CloudOutletWifiTimerSettingActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudOutletWifiTimerSettingActivity.class);
					}else if(toActivity.equals("CloudOutletWifiTimerAddActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudOutletWifiTimerAddActivity.class);
					}else if(toActivity.equals("CloudPower2111BTTimerAddActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudPower2111BTTimerAddActivity.class);
					}else if(toActivity.equals("CloudPower2111BTTimerSettingActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudPower2111BTTimerSettingActivity.class);
					}

					startActivity(intent);
					finish();
				}
			});

			cancelButton = (Button)findViewById(R.id.TimerSettingWeeklySetCancelButton);
			cancelButton.setOnClickListener(new Button.OnClickListener(){
				public  void onClick(View v) {
					if(toActivity.equals("CloudOutletWifiTimerSettingActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudOutletWifiTimerSettingActivity.class);
					}else if(toActivity.equals("CloudOutletWifiTimerAddActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudOutletWifiTimerAddActivity.class);
					}else if(toActivity.equals("CloudPower2111BTTimerAddActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudPower2111BTTimerAddActivity.class);
					}else if(toActivity.equals("CloudPower2111BTTimerSettingActivity")){
						intent.setClass(SetWeekDataActivity.this, CloudPower2111BTTimerSettingActivity.class);
					}

					startActivity(intent);
					finish();
				}
			});

			// The two RadioButtons are unchecked by hand here, since each click must clear the
			// other; choosing day disables the day toggles but keeps their colors, which
			// getWeekView ignores in day mode.
			weekDataOnlyOne.setOnClickListener(new RadioButton.OnClickListener(){
				public  void onClick(View v) {
					weekDataWeekly.setChecked(false);// 把另一個RadioButton設成沒有選的狀態
					setWeeklyTextViewBoolean(false);//設定星期選項是否可點選
					timerTypeSetMode = "day";
				}
			});

			weekDataWeekly.setOnClickListener(new RadioButton.OnClickListener(){
				public  void onClick(View v) {
					weekDataOnlyOne.setChecked(false);// 把另一個RadioButton設成沒有選的狀態
					setWeeklyTextViewBoolean(true);//設定星期選項是否可點選
					timerTypeSetMode = "week";
				}
			});

			//點選切換該天的選取狀態
			weekly0TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					// Color and checked state always change together, and getWeekView and
					// chkWeekView read only the color, so a green day counts as selected.
					if (weekly0TextView.isChecked()) { 
						weekly0TextView.setTextColor(Color.GRAY);
						weekly0TextView.setChecked(false);
					} else {
						weekly0TextView.setTextColor(Color.GREEN);
						weekly0TextView.setChecked(true);
					}			                    								
				}
			});

			weekly1TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					if (weekly1TextView.isChecked()) { 
						weekly1TextView.setTextColor(Color.GRAY);
						weekly1TextView.setChecked(false);
					} else {
						weekly1TextView.setTextColor(Color.GREEN);
						weekly1TextView.setChecked(true);
					}  				                    								
				}
			});

			weekly2TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					if (weekly2TextView.isChecked()) { 
						weekly2TextView.setTextColor(Color.GRAY);
						weekly2TextView.setChecked(false);
					}else {
						weekly2TextView.setTextColor(Color.GREEN);
						weekly2TextView.setChecked(true);
					}  		
				}
			});

			weekly3TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					if (weekly3TextView.isChecked()) { 
						weekly3TextView.setTextColor(Color.GRAY);
						weekly3TextView.setChecked(false);
					}else {
						weekly3TextView.setTextColor(Color.GREEN);
						weekly3TextView.setChecked(true);
					}  				                    								
				}
			});

			weekly4TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					if (weekly4TextView.isChecked()) { 
						weekly4TextView.setTextColor(Color.GRAY);
						weekly4TextView.setChecked(false);
					}else {
						weekly4TextView.setTextColor(Color.GREEN);
						weekly4TextView.setChecked(true);
					}
				}
			});

			weekly5TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					if (weekly5TextView.isChecked()) { 
						weekly5TextView.setTextColor(Color.GRAY);
						weekly5TextView.setChecked(false);
					}else {
						weekly5TextView.setTextColor(Color.GREEN);
						weekly5TextView.setChecked(true);
					}
				}
			});

			weekly6TextView.setOnClickListener(new View.OnClickListener(){
				public  void onClick(View v) {
					if (weekly6TextView.isChecked()) { 
						weekly6TextView.setTextColor(Color.GRAY);
						weekly6TextView.setChecked(false);
					}else {
						weekly6TextView.setTextColor(Color.GREEN);
						weekly6TextView.setChecked(true);
					}
				}
			});

			//依傳入的定時器類型還原畫面
			if(tmpTimerType.equals("day")){
				// performClick runs the click handler, which sets timerTypeSetMode and day
				// clickability; setChecked alone would leave the mode empty.
				weekDataOnlyOne.setChecked(true);
				weekDataOnlyOne.performClick();
				DatePicker dp = (DatePicker)findViewById(R.id.TimerSettingTimerSetDatePicker);
				// DatePicker months are zero-based, so an incoming StartMonth "3" becomes month
				// index 2.
				dp.updateDate(Integer.valueOf(tmpStartYear),Integer.valueOf(tmpStartMonth)-1,Integer.valueOf(tmpStartDate));

			}else if(tmpTimerType.equals("week")){
				weekDataWeekly.setChecked(true); //有定時器資料是week版本
				weekDataWeekly.performClick();
				// Passing "week" only turns days on; days marked '0' keep their current color and
				// state.
				setWeekView(tmpTimerType, tmpWeekChkData, "");  //把已有週timer設定更新在畫面上					
			}
		}
	}

	//是否設定可以選擇一週設定參數，如果是day版本要設定false
	public  void setWeeklyTextViewBoolean(boolean onOff){
		// Finds the seven day views again by id; with false, taps no longer reach their toggle
		// listeners, while checked state and color stay as they were.
		CheckedTextView weekly0TextView;
		CheckedTextView weekly1TextView;
		CheckedTextView weekly2TextView;
		CheckedTextView weekly3TextView;
		CheckedTextView weekly4TextView;
		CheckedTextView weekly5TextView;
		CheckedTextView weekly6TextView;

		weekly0TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly0);
		weekly1TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly1);
		weekly2TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly2);
		weekly3TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly3);
		weekly4TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly4);
		weekly5TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly5);
		weekly6TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly6);

		weekly0TextView.setClickable(onOff);
		weekly1TextView.setClickable(onOff);
		weekly2TextView.setClickable(onOff);
		weekly3TextView.setClickable(onOff);
		weekly4TextView.setClickable(onOff);
		weekly5TextView.setClickable(onOff);
		weekly6TextView.setClickable(onOff);
	}


	//update weeklyTextView from timer data
	public void setWeekView(String type, String weekChkArr, String updateDate){

		// Shared by restore paths: "week" applies a '0'/'1' string to the day views, "day" writes
		// updateDate into the first view and clears the other six texts.
		CheckedTextView weekly0TextView;
		CheckedTextView weekly1TextView;
		CheckedTextView weekly2TextView;
		CheckedTextView weekly3TextView;
		CheckedTextView weekly4TextView;
		CheckedTextView weekly5TextView;
		CheckedTextView weekly6TextView;

		weekly0TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly0);
		weekly1TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly1);
		weekly2TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly2);
		weekly3TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly3);
		weekly4TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly4);
		weekly5TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly5);
		weekly6TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly6);

		if(type.equals("week")){
			// Only the first seven characters are read, position i driving weekly view i; for
			// "1000001" views 0 and 6 turn green and checked.
			char[] weekData = weekChkArr.toCharArray(); //把輸入的String檔,轉成char array
			
			if(weekData[0] == '1'){ weekly0TextView.setTextColor(Color.GREEN); weekly0TextView.setChecked(true); }
			if(weekData[1] == '1'){ weekly1TextView.setTextColor(Color.GREEN); weekly1TextView.setChecked(true); }
			if(weekData[2] == '1'){ weekly2TextView.setTextColor(Color.GREEN); weekly2TextView.setChecked(true); }
			if(weekData[3] == '1'){ weekly3TextView.setTextColor(Color.GREEN); weekly3TextView.setChecked(true); }
			if(weekData[4] == '1'){ weekly4TextView.setTextColor(Color.GREEN); weekly4TextView.setChecked(true); }
			if(weekData[5] == '1'){ weekly5TextView.setTextColor(Color.GREEN); weekly5TextView.setChecked(true); }
			if(weekData[6] == '1'){ weekly6TextView.setTextColor(Color.GREEN); weekly6TextView.setChecked(true); }

		}else if(type.equals("day")){
			//如果是一次性的話，就周日textview填入年月日的數值
			weekly0TextView.setText(updateDate);
			weekly1TextView.setText("");
			weekly2TextView.setText("");
			weekly3TextView.setText("");
			weekly4TextView.setText("");
			weekly5TextView.setText("");
			weekly6TextView.setText("");
		}			

	}

	public String getWeekView(){
		String newStr = new String();

		// Result depends entirely on timerTypeSetMode: a date string in day mode, a
		// seven-character day mask in week mode, empty otherwise.
		if (timerTypeSetMode.equals("day")){
			final DatePicker dp = (DatePicker)findViewById(R.id.TimerSettingTimerSetDatePicker);
			
			String year = String.valueOf(dp.getYear());			
			// getMonth is zero-based, so index 11 gives "12"; parts are not zero-padded, so month
			// index 2 and day 5 give "…-3-5".
			String month = String.valueOf(dp.getMonth()+1);
			String date = String.valueOf(dp.getDayOfMonth());

			newStr = year+"-"+month+"-"+date;

		}else if (timerTypeSetMode.equals("week")){
			CheckedTextView weekly0TextView;
			CheckedTextView weekly1TextView;
			CheckedTextView weekly2TextView;
			CheckedTextView weekly3TextView;
			CheckedTextView weekly4TextView;
			CheckedTextView weekly5TextView;
			CheckedTextView weekly6TextView;

			weekly0TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly0);
			weekly1TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly1);
			weekly2TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly2);
			weekly3TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly3);
			weekly4TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly4);
			weekly5TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly5);
			weekly6TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly6);

			// Every position starts as '0' and flips to '1' only for a green view, so the string
			// always has exactly seven characters.
			char[] newStrArr = new char[7];
			//parsing each text view object to be some string(binary)
			for (int i=0; i<newStrArr.length; i++){
				newStrArr[i] = '0';
			}
			
			if (weekly0TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[0] = '1';
			}

			if (weekly1TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[1] = '1';
			}

			if (weekly2TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[2] = '1';
			}

			if (weekly3TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[3] = '1';
			}

			if (weekly4TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[4] = '1';
			}

			if (weekly5TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[5] = '1';
			}

			if (weekly6TextView.getCurrentTextColor() == Color.GREEN){
				newStrArr[6] = '1';
			}

			//把字元組起來, 1表示該天有開
			newStr = String.valueOf(newStrArr);
		}
		return newStr;
	}

	//確認是否有選一天是開啟的, -1是都沒選,0是至少有開一天
	public int chkWeekView(){
		// Returns -1 when no day view is green and 0 when at least one is; the check uses text
		// color, not checked state.
		int result;
		CheckedTextView weekly0TextView;
		CheckedTextView weekly1TextView;
		CheckedTextView weekly2TextView;
		CheckedTextView weekly3TextView;
		CheckedTextView weekly4TextView;
		CheckedTextView weekly5TextView;
		CheckedTextView weekly6TextView;

		result = -1;

		weekly0TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly0);
		weekly1TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly1);
		weekly2TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly2);
		weekly3TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly3);
		weekly4TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly4);
		weekly5TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly5);
		weekly6TextView = (CheckedTextView)findViewById(R.id.TimerWeekSetWeekly6);

		//只要有一天的文字是綠色就算有選
		if (weekly0TextView.getCurrentTextColor() == Color.GREEN
			|| weekly1TextView.getCurrentTextColor() == Color.GREEN
			|| weekly2TextView.getCurrentTextColor() == Color.GREEN
			|| weekly3TextView.getCurrentTextColor() == Color.GREEN
			|| weekly4TextView.getCurrentTextColor() == Color.GREEN
			|| weekly5TextView.getCurrentTextColor() == Color.GREEN
			|| weekly6TextView.getCurrentTextColor() == Color.GREEN){
			result = 0;
		}

		return result;
	}

	/**
	 * The hardware back key is ignored, so the screen is left only through the buttons, which
	 * route back to the caller.
	 */
	@Override
	public void onBackPressed(){

	}
	
	/**
	 * Opens MainActivity and closes this screen; used when onResume detects a timeout.
	 */
	public void goLoginMainPage(){
		Intent intent = new Intent(SetWeekDataActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Time of leaving the screen, in whole seconds, for the timeout check on return.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume time is recorded before checkTimeout so the check sees both ends of the pause.
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		//判斷是否操作逾時
		if(operationTimeout.checkTimeout() == true){
			Toast.makeText(getApplicationContext(),R.string.operation_timeout,Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
	}
}
