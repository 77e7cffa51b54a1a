/*
 * Builds one timer entry for a device and posts it to the server, then returns to the timer list.
 * onCreate first checks connectivity; without a network it only shows a dialog whose button closes
 * the screen. Otherwise it sets a 24-hour time picker to the current time, colours seven day
 * labels from the intent extras, and wires the cycle row, send and cancel buttons. The chosen days
 * travel between screens as a seven-character string of '0' and '1' in the intent. The pause and
 * resume stamps kept in operationTimeout decide, on each resume, whether to log the user out and
 * open the main screen.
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

import java.util.Calendar;

public class CloudPower2111BTTimerAddActivity extends Activity{
	
	public EquInfoShareObject equInfoShareObj;
	String _devSerialNumber = new String();
	String _devName = new String();
	/**
	 * The device type id is sent as a string with every timer request.
	 */
	int equTypeIdInt = CloudPowerDevTypeEnum.cloudPower2111bt.Getid();
	String _equTypeId = String.valueOf(equTypeIdInt);
	MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Base URL; each request appends its own endpoint file name to it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	OperationTimeout operationTimeout = new OperationTimeout();
	int loadingSleepTime = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_power2111_bt_timer_add);
		
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		boolean netStatus = InternetConnection.checkInternetConnection(this);
		// On this branch no listeners are attached, so the dialog is the only way to leave the
		// screen.
		if (netStatus == false){
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.check_network);
			builder1.setCancelable(false);
			builder1.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}		
			});
			
			builder1.create();
			builder1.show();
			
		}
		else{
			
			// Both stamps start at the current time in seconds, so the first resume after creation
			// measures from now.
			operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	  		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		
			// Declared final so the cycle-row listener can reuse it, which also carries devSerial
			// and devName on to the week screen.
			final Intent intent = getIntent();		
			LinearLayout cycleLinearLayout = (LinearLayout)findViewById(R.id.cloudPower2111BTTimerAddCycleLinearLayout);		
			cycleLinearLayout.setOnClickListener(new LinearLayout.OnClickListener(){
			
				@Override
				public void onClick(View v) {
					Calendar TodayDate = Calendar.getInstance();         		                 		             
					String  tmpYear  = String.valueOf(TodayDate.get(Calendar.YEAR));
					String  tmpMonth = String.valueOf(TodayDate.get(Calendar.MONTH) + 1 );
					String  tmpDate  = String.valueOf(TodayDate.get(Calendar.DATE));
		             
					// Defaults sent to the week screen: all seven days selected, week type,
					// today's date. Calendar.MONTH is zero-based, so a month index of 2 becomes
					// "3".
					intent.putExtra("FromActivity", "CloudPower2111BTTimerAddActivity");
					intent.putExtra("WeekChkData", "1111111");
					intent.putExtra("TimerType", "week");
					intent.putExtra("StartYear", tmpYear);
					intent.putExtra("StartMonth", tmpMonth);
					intent.putExtra("StartDate", tmpDate);		
					intent.setClass(CloudPower2111BTTimerAddActivity.this, SetWeekDataActivity.class);
					startActivity(intent);
					// Finishing here means this screen is rebuilt from extras whenever it is
					// opened again.
					finish();
				}
			});	
			
			TimePicker hourAndMin = (TimePicker)findViewById(R.id.cloudPower2111BTTimerAddTimePicker);
			hourAndMin.setIs24HourView(true);
			// getCurrentHour returns 0–23 for "hour" and 0–59 for "min", matching the 24-hour view
			// set above.
			hourAndMin.setCurrentHour(getCurrentHour("hour"));
			hourAndMin.setCurrentMinute(getCurrentHour("min"));
		
			// These extras come from whichever screen opened this one, and setWeekView reads the
			// timer type directly.
			String tmpWeekChkData = 	intent.getStringExtra("WeekChkData");
			String tmpTimerType   = 	intent.getStringExtra("TimerType");
			String tmpStartYear   =     intent.getStringExtra("StartYear");
			String tmpStartMonth  =     intent.getStringExtra("StartMonth");
			String tmpStartDate   =     intent.getStringExtra("StartDate");
			_devSerialNumber      =     intent.getStringExtra("devSerial");
			_devName              =     intent.getStringExtra("devName");
			
			// Date parts are joined without padding, so year Y, month "3" and date "5" display as
			// "Y-3-5".
			setWeekView(tmpTimerType, tmpWeekChkData, tmpStartYear + "-" + tmpStartMonth + "-" + tmpStartDate);
           
			Button timerAddButton = (Button)findViewById(R.id.cloudPower2111BTTimerAddSendButton);		
			timerAddButton.setOnClickListener(new Button.OnClickListener(){
			
				public void onClick(View v) {
					TextView  Cycle1                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView1);					    
					TimePicker houeAndMin               = (TimePicker)findViewById(R.id.cloudPower2111BTTimerAddTimePicker);
					ToggleButton TimerSettingAction = (ToggleButton)findViewById(R.id.cloudPower2111BTTimerAddActionToggleButton1);
					ToggleButton TimerSettingStatus = (ToggleButton)findViewById(R.id.cloudPower2111BTTimerAddStatusToggleButton);
					// The day string is read back from label colours, not from the extras.
					String weekData = getWeekView();
					// The timer always targets port "1".
					String portData = "1";
					// These stay empty for week timers, so the start-date fields are sent as empty
					// strings.
					String  startYear      = new String();
					String  startMonth     = new String();
					String startDate       = new String();
					String timer_type      = new String();
					String timerActionStatus     = new String();
					if (TimerSettingAction.isChecked())
						timerActionStatus = "on";
					else
						timerActionStatus = "off";
					String timerSettingStatus = new String();
					if (TimerSettingStatus.isChecked())
						timerSettingStatus = "on";
					else
						timerSettingStatus = "off";
						              
					// An emptied second day label means a one-day timer
					if (Cycle1.getText().toString().equals("")){
						startYear = tmpStartYear;
						startMonth = tmpStartMonth;
						startDate = tmpStartDate;		
						timer_type = "day";
					}
					else
						timer_type = "week";		
                
					// Pads single digits to two characters: hour 7 becomes "07", while 12 stays
					// "12".
					String hourStr = String.valueOf(houeAndMin.getCurrentHour());
					String minStr  = String.valueOf(houeAndMin.getCurrentMinute());		       
					if (hourStr.length() < 2)
						hourStr = "0" + hourStr;
					if (minStr.length() < 2)
						minStr = "0" + minStr;				
	
					// Every field goes as a string to the timer-add endpoint, and the list page
					// opens straight after the call.
					mhp.sendCloudPowerTimerAdd(serverWebPostUrl + "CloudPowerHttpPostTimerAdd.php",usrName, ssid, _equTypeId , _devSerialNumber, _devName , timerActionStatus, timerSettingStatus, weekData, portData, hourStr, minStr, startYear, startMonth, startDate, timer_type);
					goTimerListPage();
				}
			});
		
			Button timerAddCancelButton = (Button)findViewById(R.id.cloudPower2111BTTimerAddCancelButton);		
			timerAddCancelButton.setOnClickListener(new Button.OnClickListener(){
			
				public void onClick(View v) {
					goTimerListPage();
				}

			});	
		}	
	}
	
	/**
	 * For "week", each '1' at index i turns label i green, so weekStr needs at least seven
	 * characters. For "day", the date goes into the first label and the other six are blanked,
	 * which the send handler then reads as a one-day timer. Any other type leaves the labels
	 * unchanged.
	 */
	public void setWeekView(String timerType, String weekStr, String date){
	    TextView  Cycle0                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView0);
	    TextView  Cycle1                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView1);
	    TextView  Cycle2                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView2);
	    TextView  Cycle3                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView3);
	    TextView  Cycle4                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView4);
	    TextView  Cycle5                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView5);
	    TextView  Cycle6                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView6);
	    
	    char[] weekData;
	    if (timerType.equals("week")){
	    	weekData = weekStr.toCharArray();
            if (weekData[0] == '1')
            	Cycle0.setTextColor(Color.GREEN);
            if (weekData[1] == '1')
                Cycle1.setTextColor(Color.GREEN);
            if (weekData[2] == '1')
                Cycle2.setTextColor(Color.GREEN);
            if (weekData[3] == '1')
                Cycle3.setTextColor(Color.GREEN);
            if (weekData[4] == '1')
                Cycle4.setTextColor(Color.GREEN);
            if (weekData[5] == '1')
                Cycle5.setTextColor(Color.GREEN);
            if (weekData[6] == '1')
                Cycle6.setTextColor(Color.GREEN);
	    }
	    else if (timerType.equals("day")){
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
	 * Rebuilds the seven-character day string from label colours, the reverse of setWeekView.
	 * Green labels 0 and 6 give "1000001"; in day mode only label 0 is green, giving "1000000".
	 */
	public  String  getWeekView(){
        TextView  Cycle0                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView0);
        TextView  Cycle1                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView1);
        TextView  Cycle2                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView2);
        TextView  Cycle3                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView3);
        TextView  Cycle4                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView4);
        TextView  Cycle5                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView5);
        TextView  Cycle6                    = (TextView)findViewById(R.id.cloudPower2111BTTimerAddCycleTextView6);
        char[] weekData;
        String  weekDataStr = new String();
        weekData = new char[7];
        for (int i = 0 ; i < weekData.length ; i++)
           weekData[i] = '0';

        // A green day label marks a selected day
        if (Cycle0.getCurrentTextColor() == Color.GREEN)
            weekData[0] = '1';	       
         // Each label maps to the same index in the result string.
         if (Cycle1.getCurrentTextColor() == Color.GREEN)
             weekData[1] = '1';
         if (Cycle2.getCurrentTextColor() == Color.GREEN)
             weekData[2] = '1';
         if (Cycle3.getCurrentTextColor() == Color.GREEN)
             weekData[3] = '1';
         if (Cycle4.getCurrentTextColor() == Color.GREEN)
             weekData[4] = '1';
         if (Cycle5.getCurrentTextColor() == Color.GREEN)
             weekData[5] = '1';
         if (Cycle6.getCurrentTextColor() == Color.GREEN)
             weekData[6] = '1';
       
         weekDataStr = String.valueOf(weekData);	
         return  weekDataStr;
    }
		
	/**
	 * Back works like the cancel button and returns to the list instead of just closing.
	 */
	public void    onBackPressed(){
		goTimerListPage();
	}
	
	/**
	 * A new intent carries only the device serial, name and a source marker, so the timer extras
	 * are not passed to the list.
	 */
	public void goTimerListPage(){
		
		Intent intent = new Intent(CloudPower2111BTTimerAddActivity.this, CloudPower2111BTTimerListActivity.class);
        intent.putExtra("FromTimerAddActivity", "CloudPower2111BTTimerAddActivity");
		intent.putExtra("devSerial", _devSerialNumber);
		intent.putExtra("devName", _devName);		
		startActivity(intent);	
		finish();
	}
	
    /**
     * Returns any of five calendar fields chosen by key. "month" is zero-based, and an unknown key
     * returns 0.
     */
    public int  getCurrentHour(String type)
    {
		 Calendar now = Calendar.getInstance();

		 int ret = 0;
		 if (type.equals("year"))
   	        ret =  now.get(Calendar.YEAR);
   		 else if (type.equals("month"))
   	        ret =  now.get(Calendar.MONTH);
   		 else if (type.equals("day"))
   	        ret =  now.get(Calendar.DAY_OF_MONTH);			   		     
   		 else if (type.equals("hour"))
   	        ret =  now.get(Calendar.HOUR_OF_DAY);	
   		 else if (type.equals("min"))
   	        ret =  now.get(Calendar.MINUTE);
   		        
   		 return ret;
		
	}
	
	public void goLoginMainPage(){
		
		Intent intent = new Intent(CloudPower2111BTTimerAddActivity.this, MainActivity.class);
		// Sends the logout request for the stored user and ssid before showing the main screen.
		mhp.memberLogout(serverWebPostUrl +"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		startActivity(intent);
		finish();	
	}
		
    protected void onPause() {
        super.onPause();
        // Records when the screen went to the background, in seconds.
        operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
    }
    
    protected void onResume() {
        super.onResume();
        operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
        
        // When the check reports a timeout, a toast is shown and the user is logged out and sent
        // to the main screen.
        if(operationTimeout.checkTimeout()){
        	
        	Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
        	goLoginMainPage();
        }
                	
    }
	
}
