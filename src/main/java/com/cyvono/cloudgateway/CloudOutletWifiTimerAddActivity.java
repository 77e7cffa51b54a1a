/*
 * Builds a new on/off schedule for one Wi-Fi outlet and posts it to the server. onCreate presets
 * the time picker to now, reads the repeat pattern from the starting intent and draws it into
 * seven day views through setWeekView. Tapping the repeat row hands the same intent to
 * SetWeekDataActivity. The send button rebuilds the week string from the view colours with
 * getWeekView, picks day or week mode from whether the second day view is blank, pads the time,
 * posts all fields and returns to CloudOutletWifiTimerListActivity. onPause and onResume feed
 * operationTimeout, and a timeout on resume logs out and opens MainActivity.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

/** 
 * 排程新增
 */
public class CloudOutletWifiTimerAddActivity extends Activity {

	public EquInfoShareObject equInfoShareObj; //自訂類別
	String _devSerialNumber = new String();
	String _devName = new String();
	/**
	 * Device type comes from the outletWifi enum entry and is sent as its decimal string.
	 */
	int equTypeIdInt = CloudPowerDevTypeEnum.outletWifi.Getid();
	String _equTypeId = String.valueOf(equTypeIdInt);
	MyHttpPost mhp = new MyHttpPost(); //自訂類別
	String usrName = new String(); //登入的使用者名稱
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo(); //自訂類別
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl"); 
	OperationTimeout operationTimeout = new OperationTimeout();
	int loadingSleepTime = 300;

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
      	//需寫在setContentView之前, 才能隱藏標題列
  	    requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//設定為縱向顯示
  	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.activity_cloud_outlet_wifi_timer_add);
  		
  		equInfoShareObj = new EquInfoShareObject();
  		usrName = equInfoShareObj.getUserName(); //取得登入的使用者名稱
  		ssid = equInfoShareObj.getSsid();
          
        if(!InternetConnection.checkInternetConnection(this)){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.quit_program);
    		builder.setMessage(R.string.check_network);
    		builder.setCancelable(false);
    		    		   
    		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
    	       public void onClick(DialogInterface dialog, int which){  
    	    	   finish();
    	       }
         	});    		           	
    		builder.create();
    		builder.show();	        		
        }
        else{ 
        	// Both stamps get the same second, so the onResume right after onCreate has a pause
        	// time to compare with.
        	operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
        	operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
  		
  		    // The received intent is reused for the next screen, so the devSerial and devName
  		    // extras it arrived with travel on to SetWeekDataActivity.
  		    final Intent intent = getIntent();  
  		    
  		    LinearLayout cycleLinearLayout = (LinearLayout) findViewById(R.id.cloudOutletWifiTimerAddCycleLinearLayout);
	 	    cycleLinearLayout.setOnClickListener(new OnClickListener(){
	 	    	   public void onClick(View view){							   	
            	        Calendar TodayDate = Calendar.getInstance(); //取得日期格式 
            	        
            	        String tmpYear = String.valueOf(TodayDate.get(Calendar.YEAR)); //取得目前年
            	        String tmpMonth = String.valueOf(TodayDate.get(Calendar.MONTH) + 1);  //取得目前月 
            	        String tmpDate = String.valueOf(TodayDate.get(Calendar.DATE)); //取得當天日(1~31)
									 
	        	        intent.putExtra("FromActivity", "CloudOutletWifiTimerAddActivity");
	 	    	        // Each tap resets the pattern handed on to every day of the week, with
	 	    	        // today as the start date, whatever is shown now.
	 	    	        intent.putExtra("WeekChkData","1111111");
	 	    	        intent.putExtra("TimerType","week");
	 	    	        intent.putExtra("StartYear",tmpYear);
	 	    	        intent.putExtra("StartMonth",tmpMonth);
	 	    	        intent.putExtra("StartDate",tmpDate);
	 	    	        intent.setClass(CloudOutletWifiTimerAddActivity.this, SetWeekDataActivity.class);
	 	    	        startActivity(intent);
	 	    	        // This instance ends here, so leaving SetWeekDataActivity does not fall
	 	    	        // back to it.
	 	    	        finish();
                	}
	 	    });  
  		 
            TimePicker hourAndMin = (TimePicker) findViewById(R.id.cloudOutletWifiTimerAddTimePicker);   
            hourAndMin.setIs24HourView(true); //設定"時間"為24小時
            // HOUR_OF_DAY runs from 0 to 23, matching the 24-hour view set just above.
            hourAndMin.setCurrentHour(getCurrentHour("hour"));
            hourAndMin.setCurrentMinute(getCurrentHour("min"));
  	    
  	        //從前一個Activity呼叫過來的
  	        String tmpWeekChkData =  intent.getStringExtra("WeekChkData");
  		    String tmpTimerType = intent.getStringExtra("TimerType");
  		    String tmpStartYear = intent.getStringExtra("StartYear");
  		    String tmpStartMonth = intent.getStringExtra("StartMonth");
            String tmpStartDate = intent.getStringExtra("StartDate");
            _devSerialNumber = intent.getStringExtra("devSerial");
            _devName = intent.getStringExtra("devName");
              
  		// The parts are joined without zero padding: month 3 and day 9 give the suffix "-3-9".
  		setWeekView(tmpTimerType, tmpWeekChkData, (tmpStartYear+"-"+tmpStartMonth+"-"+tmpStartDate) );

        //送出按鈕    
        Button timerAddButton = (Button) findViewById(R.id.cloudOutletWifiTimerAddSendButton);
        timerAddButton.setOnClickListener(new OnClickListener(){
        
           public void onClick(View view){							   	
        		
        	    TextView Cycle1 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView1);
	 	        TimePicker houeAndMin = (TimePicker) findViewById(R.id.cloudOutletWifiTimerAddTimePicker);
	 	        ToggleButton TimerSettingAction = (ToggleButton) findViewById(R.id.cloudOutletWifiTimerAddActionToggleButton1);
	 	        ToggleButton TimerSettingStatus = (ToggleButton) findViewById(R.id.cloudOutletWifiTimerAddStatusToggleButton);
	 	        // The selected days exist only as text colour: a view in green (Color.GREEN) counts
	 	        // as set. setWeekView writes this colour and getWeekView reads it back, so both
	 	        // must use the same value. A week string "0111110" colours Monday to Friday and is
	 	        // read back as "0111110". In day mode only Cycle0 is green, which gives "1000000".
	 	        String weekData = getWeekView();
	 	        // Fixed at "1"; nothing on this screen changes it.
	 	        String portData = "1";
	 	        String startYear = new String();
	 	        String startMonth = new String();
	 	        String startDate = new String();
	 	        String timerActionStatus = new String();
	 	        
	 	        // A checked toggle maps to "on" and an unchecked one to "off"; the status toggle
	 	        // below uses the same mapping.
	 	        if (TimerSettingAction.isChecked())
	 	  			timerActionStatus = "on";
	 	        else 
	 	        	timerActionStatus = "off";
 	        
	 	        String timerSettingStatus = new String();
	 	        
	 	        if (TimerSettingStatus.isChecked())
	 	  		    timerSettingStatus = "on";
	 	        else
	 	  		    timerSettingStatus = "off";
	 	        
 	        	//判斷timer_type是week或day
 	        	String timer_type = new String();
 	        	
 	        	// setWeekView's day branch blanks Cycle1's text, so an empty Cycle1 marks day
 	        	// mode. Only then are the start date fields taken from the intent.
 	        	if(Cycle1.getText().toString().equals("")){//如果只有Cycle0, weekStr就是傳day
 	        		startYear = tmpStartYear; //要3個參數組成日期格式
 	        		startMonth = tmpStartMonth;
 	        		startDate = tmpStartDate;
 	        		timer_type = "day";
 	        	}
 	        	else
 	        		timer_type = "week";
 	        	
 	        	String hourStr = String.valueOf(houeAndMin.getCurrentHour());
 	        	String minStr = String.valueOf(houeAndMin.getCurrentMinute());
             
 	        	// Pads single digits, so hour 7 and minute 5 are sent as "07" and "05".
 	        	if (hourStr.length()<2)
 	        		hourStr = "0" + hourStr;
 	        	if (minStr.length()<2)
 	        		minStr = "0" + minStr;	        	           	                 

 	        	// The reply is not read; the list page opens as soon as the call returns.
 	        	mhp.sendCloudPowerTimerAdd(serverWebPostUrl+"CloudPowerHttpPostTimerAdd.php", 
		                    usrName, ssid, _equTypeId, _devSerialNumber, _devName, timerActionStatus, timerSettingStatus, weekData, portData, hourStr, minStr,
		                       startYear, startMonth, startDate, timer_type); 
            
				goTimerListPage();
            	 
           }               
        });
        
		Button timerAddCancelButton = (Button) findViewById(R.id.cloudOutletWifiTimerAddCancelButton);//取消按鈕
		timerAddCancelButton.setOnClickListener(new OnClickListener(){
		   public void onClick(View view){
            	goTimerListPage();
           }
		});
        }
	}
	
	/**
	 * Draws the repeat pattern into the seven day views. Week mode only colours set days green and
	 * never resets a view, so '0' days keep whatever colour the layout gives them.
	 */
	public void setWeekView(String timerType, String weekStr, String date){
		TextView Cycle0 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView0); //星期日
	    TextView Cycle1 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView1);
	    TextView Cycle2 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView2);
	    TextView Cycle3 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView3);
	    TextView Cycle4 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView4);
	    TextView Cycle5 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView5);
	    TextView Cycle6 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView6);
        
		// A timerType other than "week" or "day" leaves the views as they are.
		if(timerType.equals("week")){
			// Indexes 0 to 6 are read, so a string shorter than seven characters throws.
			char weekData[] = weekStr.toCharArray();
			
			if (weekData[0] ==  '1') 
				Cycle0.setTextColor( Color.GREEN); //星期日
			if (weekData[1] ==  '1') 
				Cycle1.setTextColor( Color.GREEN); //星期一
			if (weekData[2] ==  '1') 
				Cycle2.setTextColor( Color.GREEN); //星期二
			if (weekData[3] ==  '1') 
				Cycle3.setTextColor( Color.GREEN); //星期三
			if (weekData[4] ==  '1') 
				Cycle4.setTextColor( Color.GREEN); //星期四
			if (weekData[5] ==  '1') 
				Cycle5.setTextColor( Color.GREEN); //星期五
			if (weekData[6] ==  '1') 
				Cycle6.setTextColor( Color.GREEN); //星期六
		}
		else if (timerType.equals("day")){
			
		   // In day mode the first view shows the start date text instead of a weekday and is the
		   // only one marked.
		   Cycle0.setText(date); //從前一個Activity呼叫過來的   
		   Cycle0.setTextColor( Color.GREEN ); //改色(改文字顏色)
		   
		   // The blank text is what the send button later tests to choose day mode.
		   Cycle1.setText(""); 
		   Cycle2.setText("");
		   Cycle3.setText("");
		   Cycle4.setText(""); 
		   Cycle5.setText("");
		   Cycle6.setText("");
		}
	}
	
	/**
	 * Rebuilds the seven-character week string from the views' current text colours, starting from
	 * all '0'.
	 */
	public String getWeekView(){
		TextView Cycle0 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView0); //星期日
	    TextView Cycle1 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView1);
	    TextView Cycle2 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView2);
	    TextView Cycle3 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView3);
	    TextView Cycle4 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView4);
	    TextView Cycle5 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView5);
	    TextView Cycle6 = (TextView) findViewById(R.id.cloudOutletWifiTimerAddCycleTextView6);
	    
	    char newStrArr[] = new char[7];
	    for(int i=0; i<newStrArr.length; i++){ //初始都安排為0(星期)
	  	   newStrArr[i] = '0';
	    }
	     
        if (Cycle0.getCurrentTextColor() == Color.GREEN ) //如果這天有安排的話, 會記錄為1(星期日)
		    newStrArr[0] = '1'; 
        if (Cycle1.getCurrentTextColor() == Color.GREEN ) 
		    newStrArr[1] = '1'; 
        if (Cycle2.getCurrentTextColor() == Color.GREEN ) 
		    newStrArr[2] = '1'; 
        if (Cycle3.getCurrentTextColor() == Color.GREEN ) 
		    newStrArr[3] = '1'; 
        if (Cycle4.getCurrentTextColor() == Color.GREEN ) 
		    newStrArr[4] = '1'; 
        if (Cycle5.getCurrentTextColor() == Color.GREEN ) 
		    newStrArr[5] = '1'; 
        if (Cycle6.getCurrentTextColor() == Color.GREEN ) 
		    newStrArr[6] = '1';

		// The result is exactly seven characters of '0' and '1', with index 0 for Sunday.
		return String.valueOf(newStrArr); //char陣列轉換成string
	}
	
	@Override
	public void onBackPressed() {  
		goTimerListPage();
	};
		
	public void goTimerListPage(){ 
		
		Intent nextIntent = new Intent(CloudOutletWifiTimerAddActivity.this, CloudOutletWifiTimerListActivity.class);
		// Marker extra telling the list screen which screen opened it, sent along with the device
		// serial and name.
		nextIntent.putExtra("FromTimerAddActivity", "TimerAddActivity");
		nextIntent.putExtra("devSerial",_devSerialNumber);
		nextIntent.putExtra("devName",_devName);
		startActivity(nextIntent);		
		finish();
	}
	
	/**
	 * Returns one field of the current time chosen by type. "month" returns Calendar's zero-based
	 * value (March gives 2), unlike the +1 used elsewhere in this class.
	 */
	public int getCurrentHour(String type) {
		
		Calendar now = Calendar.getInstance();
		int ret = 0;
		if(type.equals("year"))
			ret = now.get(Calendar.YEAR);
		else if(type.equals("month")) 
			ret = now.get(Calendar.MONTH);
		else if(type.equals("day"))
			ret = now.get(Calendar.DATE);
		else if(type.equals("hour"))
			ret =  now.get(Calendar.HOUR_OF_DAY);
		else if(type.equals("min"))
			ret =  now.get(Calendar.MINUTE);
		
		// A type string not listed above returns 0.
		return ret;
}
	
	public void goLoginMainPage(){ 
  		 
  		Intent nextIntent = new Intent(CloudOutletWifiTimerAddActivity.this, MainActivity.class); 
  		// The logout is posted before MainActivity starts; only onResume calls this method, after
  		// a timeout.
  		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
	    startActivity(nextIntent);	
	    finish();
  	}
	
 	@Override
    protected void onPause(){
    	super.onPause();
        operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
    }
  	    
	@Override
    protected void onResume(){
    	super.onResume();    	
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// On timeout the session is logged out and MainActivity replaces this screen.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(this.getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
    }
}
