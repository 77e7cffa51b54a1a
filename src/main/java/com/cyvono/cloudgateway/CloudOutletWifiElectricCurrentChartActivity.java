/*
 * Lets the user pick a yearly or monthly power chart for one Wi-Fi outlet, and also shows this
 * month's kWh usage and bill for it. onCreate fills a year spinner and a month spinner, ties
 * whether the month spinner is enabled to the two radio buttons, and reads the device serial, name
 * and bill multiplier from the starting intent. The send button packs the chosen type, year and
 * month with those device values into extras for CurrentChartGraphActivity. The usage button calls
 * showKwhUsage, which queries the server for the current month. onPause and onResume stamp times
 * into operationTimeout, and a timeout on resume logs out and opens MainActivity.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;

/** 
 * 按鈕圖表或歷時表格
 */
public class CloudOutletWifiElectricCurrentChartActivity extends Activity {

	public EquInfoShareObject equInfoShareObj; //自訂類別
	MyHttpPost mhp = new MyHttpPost(); //自訂類別
	/**
	 * Only a starting value; onCreate overwrites it before the year list is built.
	 */
	int baseYear = 2013; //自訂的基本年
	String _devSerialNumber = new String();
	String _devName = new String();
	/**
	 * Fixed device type, sent both in the chart extras and in the kWh query.
	 */
	String _equTypeId = "6";
	/**
	 * Multiplier applied to the kWh value in showKwhUsage; onCreate replaces this default with the
	 * "electricBill" extra, which is null when the extra is absent.
	 */
	String _electricBill = "0";
	String usrName = new String(); //登入的使用者名稱
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo(); //自訂類別
	/**
	 * Base URL read once per instance; each server call appends a PHP script name to it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	OperationTimeout operationTimeout = new OperationTimeout();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	//需寫在setContentView之前, 才能隱藏標題列
  	    requestWindowFeature(Window.FEATURE_NO_TITLE);
      	//設定為縱向顯示
  	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_outlet_wifi_electric_current_chart);    
        
        equInfoShareObj = new EquInfoShareObject();
        usrName = equInfoShareObj.getUserName(); //取得登入的使用者名稱
        ssid = equInfoShareObj.getSsid();
                
        // Without a connection no widget gets a listener; only a non-cancelable dialog appears,
        // and its button finishes the activity.
        if(InternetConnection.checkInternetConnection(this)){
        	// Both stamps get the same second here, so the onResume that follows onCreate already
        	// has a pause time to check against.
        	operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
        	operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
        	
        	Calendar c = Calendar.getInstance();
        	int currentYear = c.get(Calendar.YEAR);
        	// From 2015 on, the list starts one year back, otherwise at 2014. In 2025 baseYear is
        	// 2024 and loopYearCnt is 1, so the spinner holds "2024" and "2025"; in 2014 it holds
        	// only "2014".
        	baseYear = ((currentYear-2014)>=1)? (currentYear-1):2014;
        	int loopYearCnt = currentYear - baseYear; //從基本年到目前年的年數差
        	
            //下拉選單spinner年的資料內容
            Spinner yearSpinner = (Spinner) findViewById(R.id.cloudOutletWifiElectricCurrentChartYearSpinner);
         	String yearArray[] = new String[loopYearCnt+1]; //+1 才有包含到目前年 
         	
         	for(int j=0; j<=loopYearCnt; j++){
         		yearArray[j] = String.valueOf(baseYear+j);
         	}	
        	ArrayAdapter<String> adapterYear = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearArray);
        	adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	yearSpinner.setAdapter(adapterYear);                
            
            //下拉選單spinner月的資料內容      	
            final Spinner monthSpinner = (Spinner) findViewById(R.id.cloudOutletWifiElectricCurrentChartMonthSpinner);	
        	String[] monthArray =
        			   { "1" , "2" , "3" , "4" , "5" , "6",
        			     "7" , "8" , "9" , "10" , "11" , "12" };     
        	ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthArray);
        	adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	monthSpinner.setAdapter(adapterMonth);  
        	
        	// The listeners below keep this in step with the radios: the first radio disables the
        	// month spinner and the second enables it.
        	monthSpinner.setEnabled(false); //初始狀態為disable, 能選按鈕圖表月份(點選"圖表"選項後, 再設為enable)        
        	
            final RadioButton yearButton = (RadioButton) findViewById(R.id.cloudOutletWifiElectricCurrentChartTypeRadio0); //按鈕圖表
            final RadioButton monthButton = (RadioButton) findViewById(R.id.cloudOutletWifiElectricCurrentChartTypeRadio1); //圖表
            yearButton.setOnClickListener(new OnClickListener(){//初始下不能點選spinner的月 
            	public void onClick(View v){
            		if(yearButton.isChecked()){
            		   monthSpinner.setEnabled(false); //點選"按鈕圖表"後, 設為disable(不能點選spinner的月)
            		}
            	}
            });
            monthButton.setOnClickListener(new OnClickListener(){//可以點選spinner的月 
            	public void onClick(View v){
           		if(monthButton.isChecked()){
            		   monthSpinner.setEnabled(true); //點選"圖表"後, 再設為enable(能點選spinner的月)
            		}
            	}
            });              
        	       	        
            Intent intent = getIntent();
            // These extras are forwarded unchanged to the chart screen; _electricBill is also used
            // by showKwhUsage.
            _devSerialNumber = intent.getStringExtra("devSerial");
            _devName = intent.getStringExtra("devName");
            _electricBill = intent.getStringExtra("electricBill");

    		Button goEquListButton = (Button) findViewById(R.id.outletWifiElectricCurrentChartBackToEquListButton); // 回設備列表
			goEquListButton.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					goEquListPage();
				}
		    });  
    
    		Button goMainButton = (Button) findViewById(R.id.outletWifiListToIndexButton); //回首頁按鈕	
			goMainButton.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					goMainPage();
				}
		    });
    				            
        	Button sendButton = (Button) findViewById(R.id.cloudOutletWifiElectricCurrentChartSendButton); //確定
    		sendButton.setOnClickListener(new OnClickListener(){
    	       public void onClick(View v){   
    	    	    // Any state other than the first radio being checked yields "month".
    	    	    RadioButton yearType = (RadioButton) findViewById(R.id.cloudOutletWifiElectricCurrentChartTypeRadio0); 
    	    	    String tmpType = new String();
    	    	    if (yearType.isChecked())
    	    		   tmpType = "year";
    	    	    else
    	    	       tmpType = "month";
    	    	    
    	    	    Spinner yearSpinner = (Spinner) findViewById(R.id.cloudOutletWifiElectricCurrentChartYearSpinner); //"年"下拉選單
    	    	    Spinner monthSpinner = (Spinner) findViewById(R.id.cloudOutletWifiElectricCurrentChartMonthSpinner); //"月"下拉選單                                                           
    	    	    String yearStr = yearSpinner.getSelectedItem().toString();
    	    	    // The month is read and sent in both modes, so in year mode the chart screen
    	    	    // gets whatever month the disabled spinner still shows.
    	    	    String monthStr = monthSpinner.getSelectedItem().toString();
    	    	    
					Intent nextIntent = new Intent(CloudOutletWifiElectricCurrentChartActivity.this, CurrentChartGraphActivity.class);								
					           nextIntent.putExtra("devSerial", _devSerialNumber); 
					           nextIntent.putExtra("devName", _devName); 
					           nextIntent.putExtra("year", yearStr); 
					           nextIntent.putExtra("month", monthStr);
					           nextIntent.putExtra("type", tmpType);
					           nextIntent.putExtra("equTypeId", _equTypeId);
					           nextIntent.putExtra("fromActivity", "CloudOutletWifi");
					           nextIntent.putExtra("electricBill", _electricBill);
					startActivity(nextIntent);							
					// Finishing here means this screen is not kept below the chart screen.
					finish();
    	       }
    		});
    		
    		Button kwhUsageShowButton = (Button) findViewById(R.id.cloudOutletWifiKwhUsageShowButton); //顯示用電度數的按鈕
    		kwhUsageShowButton.setOnClickListener(new OnClickListener(){
    	       public void onClick(View v){
    	    	   showKwhUsage();
    	       }
    		});
    		
        }
    	else{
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
    }
     
  	@Override
  	public void onBackPressed() {
  		// Back does not pop to the previous screen; it explicitly starts the device list and
  		// finishes this one.
  		goEquListPage();
  	};
  	
  	public void goEquListPage(){ 
  		 
  		Intent nextIntent = new Intent(CloudOutletWifiElectricCurrentChartActivity.this, CloudOutletWifiDeviceListActivity.class); 
  		startActivity(nextIntent);	
  	    finish();
  	}
  	
  	public void goMainPage(){  		 
  		
  		Intent nextIntent = new Intent(CloudOutletWifiElectricCurrentChartActivity.this, MemberIndexActivity.class); 
	    startActivity(nextIntent);	
	    finish();
  	}
  	  	  	
  	public void goLoginMainPage(){ 
  		 
  		Intent nextIntent = new Intent(CloudOutletWifiElectricCurrentChartActivity.this, MainActivity.class); 
  		// The logout is posted before MainActivity starts; only onResume calls this method, after
  		// a timeout.
  		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
	    startActivity(nextIntent);	
	    finish();
  	}
  	
  	public void showKwhUsage(){	
  		Calendar c = Calendar.getInstance();
  		// Uses today's year and month, not the spinner choices.
  		String yearStr = String.valueOf(c.get(Calendar.YEAR)); //取得目前年
		// Calendar.MONTH counts from 0, so March gives 2 and is sent as "3".
		String monthStr = String.valueOf(c.get(Calendar.MONTH)+1); //取得目前月
		
    	TextView kwhUsage = (TextView) findViewById(R.id.cloudOutletWifiKwhUsageShowTextView);
    	TextView kwhTotalUsage = (TextView) findViewById(R.id.cloudOutletWifiKwhTotalUsageShowTextView);
    	TextView electricBillTextView = (TextView) findViewById(R.id.cloudOutletWifiElectricBillShowTextView);
    	
    	String electricBillStr = "$ ";
		// A null reply leaves all three views unchanged and shows no message.
		String ret = mhp.getCloudPowerKwhUsage(serverWebPostUrl+"CloudPowerHttpPostKwhUsageGet.php",
				                                                usrName, ssid,  _equTypeId, _devSerialNumber, yearStr, monthStr);
		try{
    		if(ret!=null){
	    		// A reply ending in "fail" zeroes both kWh views but leaves the bill view as it
	    		// was.
	    		if(ret.endsWith("fail")){
	    			kwhUsage.setText("0");
	    			kwhTotalUsage.setText("0"); 
	    		}
	    		else{ 
	    			// A normal reply is split on commas; only the first two fields are used, as
	    			// current and total usage.
	    			String tmpKwhUsageArray[] = ret.split(",");
	    		    DecimalFormat df = new DecimalFormat("#.#");   
	    		    // The bill is the "electricBill" extra times the first field of the reply,
	    		    // formatted with at most one decimal and no trailing zero. A rate of 2 and a
	    		    // reply of "10,350" give "$ 20". A null or non-numeric value on either side
	    		    // throws here and lands in the catch below, so all three text views keep their
	    		    // previous text and the update error is shown.
	    		    String tmpElectricBill = df.format(Double.valueOf(_electricBill)*Double.valueOf(tmpKwhUsageArray[0]));
	    		    electricBillStr += tmpElectricBill;
	    			
	    			// The bill is computed before this length check. A one-field reply such as
	    			// "12" still gets multiplied, but then shows 0 for both kWh values and keeps
	    			// the old bill text.
	    			if(tmpKwhUsageArray.length>=2){
	    				kwhUsage.setText(tmpKwhUsageArray[0]);
	    			    kwhTotalUsage.setText(tmpKwhUsageArray[1]); 
	    			    electricBillTextView.setText(electricBillStr);
	    			}
	    			else{
	    				kwhUsage.setText("0");
		    			kwhTotalUsage.setText("0");
	    			}
	    		}

    		}
    	}
    	catch(Exception e){
    		Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
    	}		
	}
	
 	@Override
    protected void onPause(){
    	super.onPause();
        // Stamped in whole seconds, the same unit as the resume stamp.
        operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
    }
  	    
	@Override
    protected void onResume(){
    	super.onResume();    	
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// On timeout, the session is logged out and MainActivity replaces this screen.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(this.getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
    }

}
