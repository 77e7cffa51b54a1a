/*
 * Lets the user choose a year, or a year and month, for a CloudPower 2111 BT unit's electric
 * current chart and hands the choice to CurrentChartGraphActivity. It can also show this month's
 * kWh usage and cost. When the network is up, onCreate builds a year spinner from the current date
 * and a month spinner enabled only after the month radio is clicked. It reads the serial, name and
 * price per kWh from the intent and wires the buttons. showKwhUsage posts to the server, splits
 * the comma reply into monthly and total usage, and multiplies the first by the price.
 * operationTimeout is stamped in onCreate and onPause and checked in onResume, which logs out on
 * timeout.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;

public class CloudPower2111BTElectricCurrentChartActivity extends Activity {
	MyHttpPost mhp = new MyHttpPost();
	/**
	 * Replaced in onCreate before the year spinner is built.
	 */
	int baseYear = 2013;
	
	public EquInfoShareObject equInfoShareObj;
	
	String _devSerialNumber = new String();
    String _devName = new String();
    int equTypeIdInt = CloudPowerDevTypeEnum.cloudPower2111bt.Getid();
    /**
     * Kept as a string because it is sent as an intent extra and a post parameter.
     */
    String _equTypeId = String.valueOf(equTypeIdInt);
    /**
     * Price per kWh as text, overwritten from the "electricBill" extra; if that extra is missing
     * it becomes null, and the parse in showKwhUsage throws into its catch.
     */
    String _electricBill = "0";
    String usrName = new String();
    String ssid = new String();
    
    CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	OperationTimeout operationTimeout = new OperationTimeout();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_power2111_bt_electric_current_chart);
        
        equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
        
        /* Check Internet */
		if(!InternetConnection.checkInternetConnection(this)){
			/* Show Dialog */
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(R.string.quit_program);
			builder.setMessage(R.string.check_network);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			     public void onClick(DialogInterface dialog, int which){
			    	 CloudPower2111BTElectricCurrentChartActivity.this.finish();
			     }
			});
			builder.create(); 
			builder.show();
			// Returning here skips all other setup, so no button has a listener while the network
			// dialog shows.
			return;
		}
        
        /* Reset timeout check time */
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
	        
		/* Get current year */
		Calendar c = Calendar.getInstance();
		int currentYear = c.get(Calendar.YEAR);
		// From 2015 on, the spinner starts one year back; in 2025 baseYear is 2024, the loop count
		// is 1 and the years are {"2024","2025"}, while in 2014 only {"2014"} is offered.
		if((currentYear-2014)>=1){
			baseYear = currentYear-1;
		}else{
			baseYear = 2014;
		}
		
		/* Get loop count */
		int loopYearCnt = currentYear - baseYear;
		/* year spinner */
		Spinner yearSpinner = (Spinner) findViewById(R.id.cloudPower2111BTElectricCurrentChartYearSpinner);
	    String[] yearArray = new String[loopYearCnt+1];
	    for (int i = 0; i <= loopYearCnt; i++) {
	    	yearArray[i] = String.valueOf(baseYear+i);
	    }
	    ArrayAdapter<String> adapterYear = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearArray);
	    adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    yearSpinner.setAdapter(adapterYear);
	    
	    /* month spinner */
		final Spinner monthSpinner = (Spinner) findViewById(R.id.cloudPower2111BTElectricCurrentChartMonthSpinner);
	    String[] monthArray = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
	    ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthArray);
	    adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    monthSpinner.setAdapter(adapterMonth);
	    // Disabled until the month radio button is clicked; the radio listeners only switch this
	    // enabled state.
	    monthSpinner.setEnabled(false);
	    
	    /* radio button */
	    final RadioButton yearButton = (RadioButton) findViewById(R.id.cloudPower2111BTElectricCurrentChartTypeRadio0);
	    final RadioButton monthButton = (RadioButton) findViewById(R.id.cloudPower2111BTElectricCurrentChartTypeRadio1);
	    
	    yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yearButton.isChecked()) {
                	monthSpinner.setEnabled(false);
                }
            }
        });
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (monthButton.isChecked()) {
                	monthSpinner.setEnabled(true);
                }
            }
        });
	    
		/* Get electric current chart information */
    	final Intent i = getIntent();
    	_devSerialNumber = i.getStringExtra("devSerial");
    	_devName = i.getStringExtra("devName");
    	_electricBill = i.getStringExtra("electricBill");
    	
    	/* Back to EquList */
    	Button goEquListbtn = (Button) this.findViewById(R.id.cloudPower2111BTElectricCurrentChartBackToEquListButton);
    	goEquListbtn.setOnClickListener(new Button.OnClickListener(){
    		@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				goEquListPage();
			}
			});
    	
    	/* Back to Index */
    	Button goMainbtn = (Button) this.findViewById(R.id.cloudPower2111BTListToIndexButton);
    	goMainbtn.setOnClickListener(new Button.OnClickListener(){
    		@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				goMainPage();
			}
			});
    	
    	/* send button */
    	Button sendbtn = (Button) this.findViewById(R.id.cloudPower2111BTElectricCurrentChartSendButton);
    	sendbtn.setOnClickListener(new Button.OnClickListener(){
    		@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
    		    	/* Get get type */
    				RadioButton yearType = (RadioButton) findViewById(R.id.cloudPower2111BTElectricCurrentChartTypeRadio0);
    				String tmpType = new String();
    				// Anything but a checked year radio, including neither being checked, is sent
    				// as "month".
    				if(yearType.isChecked() == true){
    					tmpType = "year";
    				}else{
    					tmpType = "month";
    				}
    				
    				/* year spinner */
    				Spinner yearSpinner1 = (Spinner) findViewById(R.id.cloudPower2111BTElectricCurrentChartYearSpinner);
    				
    				/* month spinner */
    				Spinner monthSpinner1 = (Spinner) findViewById(R.id.cloudPower2111BTElectricCurrentChartMonthSpinner);
    				
    		    	String yearStr = yearSpinner1.getSelectedItem().toString();
    		    	// The month is read and sent in year mode too, since a disabled spinner still
    		    	// has a selection.
    		    	String monthStr = monthSpinner1.getSelectedItem().toString();
    		    	
    		   		Intent intent = new Intent(CloudPower2111BTElectricCurrentChartActivity.this, CurrentChartGraphActivity.class);
    				intent.putExtra("devSerial", _devSerialNumber);
    				intent.putExtra("devName", _devName);
    				intent.putExtra("year", yearStr);
    				intent.putExtra("month",monthStr);
    				intent.putExtra("type",tmpType);
    				intent.putExtra("equTypeId",_equTypeId);
    				intent.putExtra("fromActivity","CloudPower2111BT");
    				intent.putExtra("electricBill", _electricBill);
    				CloudPower2111BTElectricCurrentChartActivity.this.startActivity(intent);
    				// Finishing after the start keeps this screen off the back stack once the
    				// graph opens.
    				CloudPower2111BTElectricCurrentChartActivity.this.finish();
    		}
		});
    	
    	/* show Kwh usage */
    	Button kwhUsageShowButton = (Button) this.findViewById(R.id.cloudPower2111BTKwhUsageShowButton);
    	kwhUsageShowButton.setOnClickListener(new Button.OnClickListener(){
    		@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
    			showKwhUsage();
			}
			});
    }
	
	@Override
    public void onBackPressed() {
		goEquListPage();
	}
	
	/** enter EquList Page */
	public void goEquListPage(){
		Intent intent = new Intent(CloudPower2111BTElectricCurrentChartActivity.this, CloudPower2111BTDeviceListActivity.class);
		CloudPower2111BTElectricCurrentChartActivity.this.startActivity(intent);
    	finish();
	}
	
	/**
	 * Opens the member index and finishes this screen.
	 */
	public void goMainPage(){
		/* enter page */
		Intent intent = new Intent(CloudPower2111BTElectricCurrentChartActivity.this, MemberIndexActivity.class);
		CloudPower2111BTElectricCurrentChartActivity.this.startActivity(intent);
    	finish();
	}
	
	/**
	 * Posts the logout before starting MainActivity and finishing this screen.
	 */
	public void goLoginMainPage(){
		/* enter page */
		Intent intent = new Intent(CloudPower2111BTElectricCurrentChartActivity.this, MainActivity.class);
		mhp.memberLogout(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostMemberLogout.php").toString(), usrName, ssid);
		CloudPower2111BTElectricCurrentChartActivity.this.startActivity(intent);
    	finish();
	}
	
	/* show current month kWh usage and electric bill */
	public void showKwhUsage(){
		/* Get current date */
		Calendar c = Calendar.getInstance();
		String yearStr = String.valueOf(c.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so adding 1 gives "1" to "12", the same strings the month
		// spinner offers.
		String monthStr = String.valueOf(c.get(Calendar.MONTH)+1);
		
		TextView kwhUsage = (TextView) findViewById(R.id.cloudPower2111BTKwhUsageShowTextView);
		TextView kwhTotalUsage = (TextView) findViewById(R.id.cloudPower2111BTKwhTotalUsageShowTextView);
		TextView electricBillTextView = (TextView) findViewById(R.id.cloudPower2111BTElectricBillShowTextView);
		
		String electricBillStr = "$ ";
		String ret = mhp.getCloudPowerKwhUsage(new StringBuilder(String.valueOf(serverWebPostUrl)).append("CloudPowerHttpPostKwhUsageGet.php").toString(), 
												usrName, 
												ssid, 
												_equTypeId, 
												_devSerialNumber, 
												yearStr, 
												monthStr);
		
		try{
			if(ret!=null){
		    	// A reply ending in "fail" shows zero usage and leaves the bill text as it was.
		    	if(ret.endsWith("fail")){
		    		kwhUsage.setText("0");
		    		kwhTotalUsage.setText("0");
		    	}else{
		    		String [] tmpKwhUsageArray = ret.split(",");
					
		    		/* To count electric Bill */
		    		DecimalFormat df= new DecimalFormat("#.#");
		    		// With a price of "2.5" and a reply of "120.4,3500", 2.5 × 120.4 = 301.0 is
		    		// formatted by "#.#" as "301", giving "$ 301".
		    		String tmpElectricBill = df.format(Double.valueOf(_electricBill)*Double.valueOf(tmpKwhUsageArray[0]));
		    		electricBillStr = new StringBuilder(String.valueOf(electricBillStr)).append(String.valueOf(tmpElectricBill)).toString();
		    		
		    		// The bill is worked out before this check, but with a single field it is
		    		// never shown and both usages read zero.
		    		if(tmpKwhUsageArray.length>=2){
		    			kwhUsage.setText(tmpKwhUsageArray[0]);
		    			kwhTotalUsage.setText(tmpKwhUsageArray[1]);
		    			electricBillTextView.setText(electricBillStr);
		    		}else{
		    			kwhUsage.setText("0");
			    		kwhTotalUsage.setText("0");
		    		}
				}
		    }
		}catch(Exception ex){
			// A non-numeric price or usage throws NumberFormatException, which ends up here as a
			// short toast.
			Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void onPause() {
		super.onPause();
		/* Operation Timeout check - pause counting */
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}
	
	protected void onResume() {
		super.onResume();
		/* Operation Timeout check - resume counting */
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// On timeout a toast is shown and goLoginMainPage posts a logout and returns to
		// MainActivity.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
			goLoginMainPage();
		}
	}
}
