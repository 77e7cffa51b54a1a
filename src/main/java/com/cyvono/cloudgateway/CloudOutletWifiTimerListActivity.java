/*
 * Shows one page of the timers stored on the cloud server for a single outlet device, and lets the
 * user open, add, delete or page through them. onCreate checks connectivity, reads the device
 * serial and name from the launching intent and calls myOnStart. myOnStart asks the server for the
 * timer count and one page of rows, then draws each row as nested layouts. Taps hand a timer's
 * fields to the setting screen; long presses send a delete and redraw, and the page picker sets
 * startRow and redraws. The static paging fields are shared by every instance in the process, so a
 * reopened list starts at the last page picked. onPause and onResume stamp times into
 * operationTimeout and log the user out when it reports a timeout.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each button-driven move away from the list starts the next screen and finishes this one, so the
 * list is rebuilt from the server whenever it is opened again.
 */
public class CloudOutletWifiTimerListActivity extends Activity {
	
	/**
	 * Static, so the offset survives finish() and a new instance. It is the row offset sent with
	 * the page request, not a page number, and only setStartRow changes it.
	 */
	private static int startRow=0;
	/**
	 * Rows asked for per page. It is also the divisor in pageView and the multiplier in the page
	 * picker. The add limit of 20 in myOnStart is a separate literal.
	 */
	private static int pageRows=20;
	/**
	 * Last count reported by the server. pageView and the add button both read it, so they act on
	 * the count from the most recent myOnStart.
	 */
	private static int totalRows=0;
	/**
	 * Overwritten by every delete dialog. onCreate's offline dialog uses a local of the same name
	 * instead.
	 */
	AlertDialog.Builder builder1;
	public EquInfoShareObject equInfoShareObj;
	private boolean noAd = false;
	int initPage = 1;
	  
	public void setTotalRows(int rows){
	    totalRows = rows;
	}
	public int getTotalRows(){
		return totalRows;
	}	
	/**
	 * Callers pass a row offset, not a page number; myOnStart reads it on its next run.
	 */
	public void setStartRow(int start){
		startRow = start;
	}
	
	MyHttpPost mhp = new MyHttpPost();
	String _devSerial = new String();
	String _devName = new String();
	/**
	 * Field initializers run in textual order, so equTypeIdInt is set before _equTypeId turns it
	 * into the string sent with every server request.
	 */
	int equTypeIdInt = CloudPowerDevTypeEnum.outletWifi.Getid();
	String _equTypeId = String.valueOf(equTypeIdInt); 
	String usrName = new String();
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Base address read once, at construction. Each server call appends a script name to it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	/**
	 * Holds the pause and resume stamps, in whole seconds, that onResume uses to decide on a
	 * forced logout.
	 */
	OperationTimeout  operationTimeout = new OperationTimeout();
	int loadingSleepTime=300;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// It must run before setContentView adds content, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_outlet_wifi_timer_list);
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
	    // Offline, the dialog can only be closed by confirm, which finishes the activity.
	    // myOnStart never runs, so no list and no listeners are set up.
	    if(!(InternetConnection.checkInternetConnection(this))) {
	        
	        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	          builder1.setTitle(R.string.quit_program);  
	          builder1.setMessage(R.string.check_network);  
	          builder1.setCancelable(false);  
	          builder1.setPositiveButton(R.string.confirm,  
	            new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int id) {  
	                CloudOutletWifiTimerListActivity.this.finish();  
	            }});  
	    	builder1.create();
	    	builder1.show();
	    }else{
		
		  // Both stamps start at the current second, so the first onResume, which Android calls
		  // right after onCreate, has a pause time to work with.
		  operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
		  operationTimeout.setResumeTime(System.currentTimeMillis()/1000);  
		  Intent intent = getIntent();
		  // getStringExtra yields null when the extra is absent. These values go unchecked into
		  // every server query and into addTimer.
		  _devSerial = intent.getStringExtra("devSerial");
		  _devName = intent.getStringExtra("devName"); 
		  
		  Button equListButton=null;
		  equListButton=(Button)findViewById(R.id.cloudOutletWifiTimerListEquListButton);
		  equListButton.setOnClickListener(new View.OnClickListener()  
		  {  
		            public void onClick(View v)  
		            {  
		                Intent intent = new Intent(CloudOutletWifiTimerListActivity.this,CloudOutletWifiDeviceListActivity.class);
		                // Uses the key FromActivity; onBackPressed reaches the same screen under a
		                // different key.
		                intent.putExtra("FromActivity", "TimerListActivity");
		                startActivity(intent);
		                CloudOutletWifiTimerListActivity.this.finish();
		            }
		   });	
		  // Only reached when online. The first build uses whatever startRow the static field
		  // still holds.
		  myOnStart();	
	    }
	}   
	/**
	 * Rebuilds the visible page from the server, one row per timer. It runs again after a delete,
	 * a page pick or a failed fetch of a later page. Any exception in the build is swallowed and
	 * leaves whatever rows were already drawn.
	 */
	public void myOnStart() {
		  
		  // Listeners are set on every redraw. setOnClickListener replaces the previous listener,
		  // so repeated calls do not stack.
		  Button addButton =(Button) findViewById(R.id.cloudOutletWifiTimerListAddLabel);	  
		  addButton.setOnClickListener(new View.OnClickListener() {
           
          public void onClick(View v) {
        	   
        	  // The cap is checked against the count from the last fetch. With 20 or more stored
        	  // timers, adding stays blocked until a redraw brings the count below 20.
        	  if (getTotalRows()<20){
        		  addTimer();
        	  }else{
        		  Toast.makeText(getApplicationContext(), R.string.timer_rows_not_more_then_20, Toast.LENGTH_SHORT).show();	
        	  } 
        	  
          }});	
	      
		  Button pageButton =(Button) findViewById(R.id.cloudOutletWifiTimerListPageLabel);
		  pageButton.setOnClickListener(new View.OnClickListener() { 
			  
			  public void onClick(View v) {
				  pageView();
		  }});
		  
		  try{      		
	          	      		
		        LinearLayout timerRowsLayout = (LinearLayout)findViewById(R.id.cloudOutletWifiTimerListButtonlayout);			      
		        new Button(this);
		  
		        // This local shadows the static field; setTotalRows copies it there so pageView
		        // and the add button see it.
		        int totalRows = mhp.getCloudPowerTimerTotalRowsByUserName(serverWebPostUrl+"CloudPowerHttpPostTimerTotalRowsGet.php", usrName, ssid,_equTypeId,_devSerial );
		        setTotalRows(totalRows);
		        // startRow and pageRows select the slice; for example, startRow 20 with pageRows
		        // 20 asks for the rows after the first twenty.
		        JSONArray  devArray = mhp.getCloudPowerTimerInfoByUserName(serverWebPostUrl+"CloudPowerHttpPostTimerInfoGet.php", usrName, ssid, _equTypeId, _devSerial, startRow, pageRows);
		        //devArray maybe get null here,  till  cloudpower server back.
		        if(devArray==null && totalRows!=0){
		        	
		        	// Shown only when the page request fails while the count says rows exist. With
		        	// a zero count and no array, the list is just cleared below.
		        	Toast.makeText(getApplicationContext(), R.string.update_data_error, Toast.LENGTH_SHORT).show();
		        	timerRowsLayout.removeAllViews();
		        	// Tried again once from the first page; a first page that fails too is left empty.
		        	if(startRow!=0){
		        		setStartRow(0);
		        		myOnStart();
		        	}
		        }
		        // A zero count clears the old rows. If the page request still returned an array,
		        // its rows are drawn below regardless.
		        if(totalRows==0 ){
		        	timerRowsLayout.removeAllViews();
		        }
		        
		        if(devArray!=null){
		         // Cleared before drawing, so rows from the previous page or from a deleted timer
		         // do not remain next to the new ones.
		         timerRowsLayout.removeAllViews();
	
			      for (int i = 0; i < devArray.length(); i++) {
		        	 
	    		   LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);    	
	    		   Button btn=new Button(this);
			   	   // Ids run 0..n-1 within each page. The same id is looked up again below
			   	   // to attach the listeners.
			   	   btn.setId(i);
			   	   int id_ = btn.getId();
				
			   	   // opt returns an Object. A non-object element makes the cast throw; the outer
			   	   // catch swallows it and the remaining rows are not drawn.
			   	   JSONObject jsonObject  = (JSONObject) devArray.opt(i);
			   	   
			   	   String tmpTimerId        = new String();
			   	   String tmpEquName        = new String();
			   	   String tmpSerialNum      = new String();
			   	   String tmpWeek_chk_data  = new String();
			   	   String tmpStartHour      = new String();
			   	   String tmpStartMins      = new String();
			   	   String tmpStartYear      = new String();
			   	   String tmpStartMonth     = new String();
			   	   String tmpStartDate      = new String();			   	   
			   	   String tmpSockPortData   = new String();
			   	   String tmpTimerStartAction   = new String();
			   	   String tmpTimerStatus        = new String();
			   	   String tmpTimerType          = new String();
			   	   
			   	   
			   	   // getString throws on a missing key, and the reads run in order, so a missing
			   	   // field leaves it and every later field empty. For example, no timer_status
			   	   // leaves status, type and the three date parts empty, so the row shows the date
			   	   // form as just two hyphens.
			   	   try {
					
					     tmpTimerId          = jsonObject.getString("timer_id");
					     tmpEquName          = jsonObject.getString("device_name");
					     tmpSerialNum        = jsonObject.getString("dev_serial");
					     tmpStartHour        = jsonObject.getString("start_hour");
					     tmpStartMins        = jsonObject.getString("start_mins");
					     tmpWeek_chk_data    = jsonObject.getString("week_chk_data");
					     tmpSockPortData     = jsonObject.getString("socket_port_data");
					     tmpTimerStartAction = jsonObject.getString("timer_start_action");
					     tmpTimerStatus      = jsonObject.getString("timer_status");
					     tmpTimerType        = jsonObject.getString("timer_type");
					     tmpStartYear        = jsonObject.getString("startYear");
					     tmpStartMonth       = jsonObject.getString("startMonth");
					     tmpStartDate        = jsonObject.getString("startDate");
					         	     
			    	   }catch(Exception e){
					
			    	   }	
			
					  // values as received (before zero padding), passed on by the listeners
					  final String timerId          = tmpTimerId;
					  final String equName          = tmpEquName;
					  final String serialNum        = tmpSerialNum;
					  final String startHour        = tmpStartHour;
					  final String startMins        = tmpStartMins;
					  final String weekChkData      = tmpWeek_chk_data;
					  final String timerStartAction = tmpTimerStartAction;
					  final String sockPortData     = tmpSockPortData;
					  final String timerStatus      = tmpTimerStatus;
					  final String timerType        = tmpTimerType;
					  final String startYear        = tmpStartYear;
					  final String startMonth       = tmpStartMonth;
					  final String startDate        = tmpStartDate;
			
					  String valueString = new String();
					  ResolveData rsvData = new ResolveData();
					  // The result is only searched for localized day names below; its exact form
					  // is decided by ResolveData.
					  String newWeekStr = rsvData.resolveTimerWeek(tmpWeek_chk_data, getApplicationContext());
					  
					   // For example, hour "7" and minute "5" show as "07:05". A value already two
					   // characters long is left as is, and an empty one becomes "0".
					   if (tmpStartHour.length()<2)  tmpStartHour="0"+tmpStartHour;
					   if (tmpStartMins.length()<2)  tmpStartMins="0"+tmpStartMins;
					   		
					   btn.append(tmpStartHour+":"+tmpStartMins+"  ");
					   btn.setTextColor(Color.BLACK);
					   btn.setTextSize(38);  //SP
					   if(tmpTimerStatus.equals("on")){
				             btn.setBackgroundResource(R.drawable.aliceblue);
					      }else{	   	
						     btn.setBackgroundResource(R.drawable.aliceblue);
					      }										
					   btn.setGravity(Gravity.LEFT);	
					
					   //for setting button size
					   LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   btn.setLayoutParams(params_btn);
					   
					 	   
					   // Row structure: layout2 wraps layout4, which holds the device name beside
					   // layout6. layout6 stacks layout8 (time button and the two icons) over
					   // layout5 (day names or date). layout2 is the tap and long-press target for
					   // the whole row.
					   LinearLayout layout2=new LinearLayout(this);
					   layout2.setOrientation(LinearLayout.HORIZONTAL);				
					   LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   layout2.setLayoutParams(params2);
					   layout2.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);				                                                      
					   layout2.setBackgroundResource(R.drawable.blends_blue3);
					   // Drawable alpha runs from 0 to 255, so 20 leaves the blue backdrop faint;
					   // layouts 4, 5, 6 and 8 below use the same value.
					   layout2.getBackground().setAlpha(20);					    
					  
					    
					   LinearLayout layout3 = new LinearLayout(this);	
					   layout3.setOrientation(LinearLayout.VERTICAL);	
					   LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   layout3.setLayoutParams(params3);				
					   layout3.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);		
					   layout3.setBackgroundResource(R.drawable.blends_blue3);
					   layout3.getBackground().setAlpha(20);					    
					    
					   LinearLayout layout4=new LinearLayout(this);
					   layout4.setOrientation(LinearLayout.HORIZONTAL);	
					   LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   layout4.setLayoutParams(params4);			
					   layout4.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);			                                                                     
					   layout4.setBackgroundResource(R.drawable.blends_blue3);
					   layout4.getBackground().setAlpha(20);					    
					    
					   LinearLayout layout5=new LinearLayout(this);
					   layout5.setOrientation(LinearLayout.HORIZONTAL);	
					   LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   layout5.setLayoutParams(params5);			
					   layout5.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);			                                                                       
					   layout5.setBackgroundResource(R.drawable.blends_blue3);
					   layout5.getBackground().setAlpha(20);	
					    
					   LinearLayout layout6 = new LinearLayout(this);	
					   layout6.setOrientation(LinearLayout.VERTICAL);	
					   LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   layout6.setLayoutParams(params6);				
					   layout6.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);		
					   layout6.setBackgroundResource(R.drawable.blends_blue3);
					   layout6.getBackground().setAlpha(20);					    

					   LinearLayout layout8=new LinearLayout(this);
					   layout8.setOrientation(LinearLayout.HORIZONTAL);	
					   LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					   layout8.setLayoutParams(params8);			
					   layout8.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);			                                                                        
					   layout8.setBackgroundResource(R.drawable.blends_blue3);
					   layout8.getBackground().setAlpha(20);	
				    
					   TextView CycleTv0 = new TextView(this); 				 			 
					   TextView CycleTv1 = new TextView(this);
					   TextView CycleTv2 = new TextView(this); 	
					   TextView CycleTv3 = new TextView(this); 	
					   TextView CycleTv4 = new TextView(this); 	
					   TextView CycleTv5 = new TextView(this); 	
					   TextView CycleTv6 = new TextView(this);
					   
					   // Only the exact value "week" gets the seven-day strip. Any other type,
					   // including an empty one, shows the start date instead.
					   if(tmpTimerType.equals("week")){
					    
						   CycleTv0.setTextSize(18);//SP			    
						   CycleTv0.setText(getResources().getString(R.string.sunday)+" ");
						   CycleTv1.setTextSize(18);//SP   
						   CycleTv1.setText(getResources().getString(R.string.monday)+" ");
						   CycleTv2.setTextSize(18);//SP
						   CycleTv2.setText(getResources().getString(R.string.tuesday)+" ");
						   CycleTv3.setTextSize(18);//SP
						   CycleTv3.setText(getResources().getString(R.string.wednesday)+" ");
						   CycleTv4.setTextSize(18);//SP
						   CycleTv4.setText(getResources().getString(R.string.thursday)+" ");
						   CycleTv5.setTextSize(18);//SP
						   CycleTv5.setText(getResources().getString(R.string.friday)+" ");
						   CycleTv6.setTextSize(18);//SP
						   CycleTv6.setText(getResources().getString(R.string.saturday)+" ");
						   
						   // Each day is green when its localized name occurs anywhere in
						   // newWeekStr, and gray otherwise.
						   if(newWeekStr.contains(getResources().getString(R.string.sunday)))
								CycleTv0.setTextColor(Color.GREEN);
						   else
								CycleTv0.setTextColor(Color.GRAY);
								
						   if(newWeekStr.contains(getResources().getString(R.string.monday)))
								CycleTv1.setTextColor(Color.GREEN);
						   else
								CycleTv1.setTextColor(Color.GRAY);
								
						   if(newWeekStr.contains(getResources().getString(R.string.tuesday)))
								CycleTv2.setTextColor(Color.GREEN);
						   else
								CycleTv2.setTextColor(Color.GRAY);
								
						   if(newWeekStr.contains(getResources().getString(R.string.wednesday)))
								CycleTv3.setTextColor(Color.GREEN);
						   else
								CycleTv3.setTextColor(Color.GRAY);
							
						   if(newWeekStr.contains(getResources().getString(R.string.thursday)))
								CycleTv4.setTextColor(Color.GREEN);
						   else
								CycleTv4.setTextColor(Color.GRAY);
							
						   if(newWeekStr.contains(getResources().getString(R.string.friday)))
								CycleTv5.setTextColor(Color.GREEN);
						   else
								CycleTv5.setTextColor(Color.GRAY);
							
						   if(newWeekStr.contains(getResources().getString(R.string.saturday)))
								CycleTv6.setTextColor(Color.GREEN);
						   else
								CycleTv6.setTextColor(Color.GRAY);				
							
							layout5.addView(CycleTv0);
							layout5.addView(CycleTv1);		    
							layout5.addView(CycleTv2);	    
							layout5.addView(CycleTv3);			    
							layout5.addView(CycleTv4);
							layout5.addView(CycleTv5);    
							layout5.addView(CycleTv6);					    

					    }else{
					    	
					      CycleTv0.setTextSize(18);//SP	
					      // Year, month and day are joined in that order with hyphens, each
					      // exactly as received, with no padding.
					      CycleTv0.setText(tmpStartYear+"-"+tmpStartMonth+"-"+tmpStartDate);    
						  layout5.addView(CycleTv0);
					    				    	
					    }				   
				   					  	     
					   ImageView actionIcon=new ImageView(this);
					   ImageView statusIcon=new ImageView(this);				    
					   // Anything other than "on", including "off" or an empty value, shows the
					   // off icon. The status icon below follows the same rule with the enable and
					   // disable icons.
					   if(tmpTimerStartAction.equals("on")){
						   actionIcon.setImageDrawable(getResources().getDrawable(R.drawable.on_icon));				   
			    	    	actionIcon.setScaleType(ScaleType.FIT_XY);
					   }else{
						   actionIcon.setImageDrawable(getResources().getDrawable(R.drawable.off_icon));				   
			    	    	actionIcon.setScaleType(ScaleType.FIT_XY);
					   }
					   
					   if(tmpTimerStatus.equals("on")){					   
						   statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.enable_icon));				   
			    	    	statusIcon.setScaleType(ScaleType.FIT_XY);					   
					    }else{
						   statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.disable_icon));				   
			    	    	statusIcon.setScaleType(ScaleType.FIT_XY);
					    }

					   TextView tmpTv1=new TextView(this);
					    
					   TextView tmpTv0=new TextView(this);					    
					  
					   ToggleButton actionTb = new ToggleButton(this);
					    
					   actionTb.setClickable(false);
					    
					   if(tmpTimerStartAction.equals("on")){
							
							actionTb.setChecked(true);
							
					   }else if(tmpTimerStartAction.equals("off")){
							
							actionTb.setChecked(false);
					   }			   
					   
					   tmpTv1.setBackgroundResource(R.drawable.blends_blue3);
					   tmpTv1.getBackground().setAlpha(50);					    
					    
					   ToggleButton stateTb = new ToggleButton(this);
					   stateTb.setClickable(false);
					   stateTb.setTextOn(getResources().getString(R.string.start));
					   stateTb.setTextOff(getResources().getString(R.string.stop));
					    
					   if(tmpTimerStatus.equals("on")){
						    
                           stateTb.setChecked(true);
	 				  
					   }else{
					 
						   stateTb.setChecked(false);
					   }					   			    
				 	   // setWidth is in pixels, so the name column is 200 px wide at any screen
				 	   // density. Its 22 sp text, by contrast, scales with the font setting.
				 	   tmpTv1.setText(tmpEquName);
				 	   tmpTv1.setWidth(200);
				 	   tmpTv1.setTextSize(22);//SP				    
 				 	   tmpTv1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
				 	   tmpTv1.setGravity(Gravity.CENTER);
				    
				 	   // Views are attached innermost first. Only the timerRowsLayout.addView at
				 	   // the end puts the row into the activity's view tree.
				 	   layout8.addView(btn);
				 	   layout8.addView(actionIcon);
				 	   layout8.addView(statusIcon);
				 	   layout6.addView(layout8);
				 	   layout6.addView(layout5);
				 	  			    
				 	   layout4.addView(tmpTv1);
				 	   layout4.addView(layout6);
				   
				 	   layout2.addView(layout4);				    
				 	   timerRowsLayout.addView(layout2); 
				 	   				 	   
			    	   // btn must already be attached through timerRowsLayout. Otherwise
			    	   // findViewById does not find it and the listener calls below fail.
			    	   Button myButton = (Button) findViewById(id_);
			    	   // A tap anywhere on the row opens the setting screen in edit mode with the
			    	   // row's unpadded fields, then finishes this list.
			    	   layout2.setOnClickListener(new View.OnClickListener()  
	            	   {  
	                	public void onClick(View view)  
	                	{  
	                    	Intent intent = new Intent(CloudOutletWifiTimerListActivity.this,CloudOutletWifiTimerSettingActivity.class);
	                    	intent.putExtra("FromActivity", "TimerListActivity");
	                	    intent.putExtra("type", "edit"); 				
				    	    intent.putExtra("TimerId", timerId);
	                    	intent.putExtra("EquName", equName);
	                    	intent.putExtra("DevSerial", serialNum);
	                    	intent.putExtra("StartHour", startHour);
	                    	intent.putExtra("StartMins", startMins);
	                    	intent.putExtra("WeekChkData", weekChkData);
	                    	intent.putExtra("TimerStartAction", timerStartAction);
	                    	intent.putExtra("TimerStatus", timerStatus);
	                    	intent.putExtra("TimerType", timerType);
	                    	intent.putExtra("StartYear", startYear);
	                    	intent.putExtra("StartMonth", startMonth);
	                    	intent.putExtra("StartDate", startDate);
	                    
	                    	startActivity(intent);
	                    	CloudOutletWifiTimerListActivity.this.finish();
	            	
	                	}  
	            	}); 		
	            	    	   
	            	// A long press asks before deleting; cancel does nothing and the row stays.
	            	layout2.setOnLongClickListener(new OnLongClickListener() {
	    
	                @Override
		            public boolean onLongClick(View v) { 
	                 	
	                    // The shared builder1 field is overwritten on each long press. The
	                    // listeners capture this row's serialNum and timerId, so the delete
	                    // targets the row that was pressed.
	                    builder1 = new AlertDialog.Builder(CloudOutletWifiTimerListActivity.this);  
	                    builder1.setTitle(R.string.del_timer);  
	                    builder1.setMessage(equName);  
	                    builder1.setCancelable(false);  
	                    builder1.setPositiveButton(R.string.confirm,  
	                        new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog, int id) { 
	                        	
	                        	// After the delete request the page reloads at the current
	                        	// startRow. It is not reset, so deleting the last row of the last
	                        	// page can leave an offset past the end, which the retry from the
	                        	// first page in myOnStart handles.
	                        	mhp.sendCloudPowerTimerDel(serverWebPostUrl+"CloudPowerHttpPostTimerDel.php", usrName, ssid, serialNum, timerId, _equTypeId); 
	                            myOnStart();
	                        	
	                        }
	                    });  
	                    builder1.setNegativeButton(R.string.cancel,   
	                        new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog, int id) {   
	                        }  
	                    });  
	                       builder1.create();  
	                       builder1.show(); 
	                       // Returning true consumes the long press, so the click listener does
	                       // not also fire.
	                       return true;
	                    }
	                });
				    

		    		   
			    	   // The time button is clickable and takes touches before its parent row, so
			    	   // it needs its own copy of the edit launch. This intent also carries
			    	   // SockPortData.
			    	   myButton.setOnClickListener(new View.OnClickListener()  
	            	   {  
	                	public void onClick(View view)  
	                	{  
	                    	Intent intent = new Intent(CloudOutletWifiTimerListActivity.this,CloudOutletWifiTimerSettingActivity.class);
	                    	intent.putExtra("FromActivity", "TimerListActivity");
	                	    intent.putExtra("type", "edit"); 				
				    	    intent.putExtra("TimerId", timerId);
	                    	intent.putExtra("EquName", equName);
	                    	intent.putExtra("DevSerial", serialNum);
	                    	intent.putExtra("StartHour", startHour);
	                    	intent.putExtra("StartMins", startMins);
	                    	intent.putExtra("WeekChkData", weekChkData);
	                    	intent.putExtra("TimerStartAction", timerStartAction);
	                    	intent.putExtra("SockPortData", sockPortData);
	                    	intent.putExtra("TimerStatus", timerStatus);
	                    	intent.putExtra("TimerType", timerType);
	                    	intent.putExtra("StartYear", startYear);
	                    	intent.putExtra("StartMonth", startMonth);
	                    	intent.putExtra("StartDate", startDate);
	                    
	                    	startActivity(intent);
	                    	CloudOutletWifiTimerListActivity.this.finish();
	            	
	                	}  
	            	}); 
	            	    	   
	            	// The same delete dialog as the row's, for long presses that land on the time
	            	// button itself.
	            	myButton.setOnLongClickListener(new OnLongClickListener() {
	    
	                @Override
		            public boolean onLongClick(View v) { 
	                 	
	                    builder1 = new AlertDialog.Builder(CloudOutletWifiTimerListActivity.this);  
	                    builder1.setTitle(R.string.del_timer);  
	                    builder1.setMessage(equName);  
	                    builder1.setCancelable(false);  
	                    builder1.setPositiveButton(R.string.confirm,  
	                        new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog, int id) { 
	                        	
	                        	mhp.sendCloudPowerTimerDel(serverWebPostUrl+"CloudPowerHttpPostTimerDel.php", usrName, ssid, serialNum, timerId, _equTypeId); 
	                            // Redraws at the current startRow, as the row's delete path does.
	                            myOnStart();
	                        	
	                        }
	                    });  
	                    builder1.setNegativeButton(R.string.cancel,   
	                        new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog, int id) {   
	                        }  
	                    });  
	                       builder1.create();  
	                       builder1.show(); 
	                       return true;
	                    }
	                });
	            	
			   	   initPage=0;
		     }//end for
		     
		    }//end if
			
		  }catch(Exception e){ //end try
			
		  }
		
		  
		}
		
    /**
     * Builds the page picker. Each item must parse as a 1-based page number; choosing one turns it
     * into a row offset and redraws. For example, "3" with pageRows 20 gives startRow 40.
     */
    public AlertDialog getMutiItemDialog(final String[] items) {	
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
					
				int tmpNum = (Integer.valueOf(items[which])-1)*pageRows;
				setStartRow(tmpNum);
				myOnStart();
					
			}
		});
			
		return builder.create();
	}
    
  @Override
  public void onBackPressed(){
	  
		// Back leads to the device list instead of the previous screen, passing the key
		// FromTimerListActivity, and then finishes this list.
		Intent intent = new Intent(this,CloudOutletWifiDeviceListActivity.class);										
		intent.putExtra("FromTimerListActivity", "TimerListActivity");		
		startActivity(intent);
		CloudOutletWifiTimerListActivity.this.finish();
	  
  }
    
  public void addTimer(){
		
	    Intent intent = new Intent(this,CloudOutletWifiTimerAddActivity.class);
	    
	    Calendar TodayDate = Calendar.getInstance();
		String tmpYear    =  String.valueOf(TodayDate.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, hence the +1. Month and day are passed as unpadded
		// numbers.
		String tmpMonth   =  String.valueOf(TodayDate.get(Calendar.MONTH)+1);
		String tmpDate    =  String.valueOf(TodayDate.get(Calendar.DATE));
		
	    // Defaults for a new timer: the weekly type, a fixed week string, today's date, and the
	    // device serial and name this list was opened with.
	    intent.putExtra("FromActivity","TimerAddActivity");
	    intent.putExtra("WeekChkData", "1111111");	    
	    intent.putExtra("TimerType", "week");
	    intent.putExtra("StartYear", tmpYear);
	    intent.putExtra("StartMonth", tmpMonth);
	    intent.putExtra("StartDate", tmpDate);
	    intent.putExtra("devSerial", _devSerial);
	    intent.putExtra("devName", _devName);
		
		startActivity(intent);
		
		CloudOutletWifiTimerListActivity.this.finish();		
    }
    
    public void pageView() {
        
    	// Ceiling division of totalRows by pageRows. For example, 45 rows give 45/20 = 2 with
    	// remainder 5, so 3 pages; 40 give exactly 2; 0 gives an empty picker.
    	int pageNum = totalRows/pageRows;
    	if ((totalRows % pageRows)!=0){
    		pageNum = pageNum+1;
    	}
        	
        String[] totalPages = new String[pageNum];
        for (int i=0; i<pageNum; i++){
        	totalPages[i]=String.valueOf(i+1);
        }
  
        AlertDialog mutiItemDialog = getMutiItemDialog(totalPages);
		
        mutiItemDialog.show();
	}
    public void goLoginMainPage(){
		
		Intent intent = new Intent(this,MainActivity.class);
		// The logout request is sent before the main screen starts. Finishing afterwards means
		// back does not return to this list.
		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
    	startActivity(intent);
    	CloudOutletWifiTimerListActivity.this.finish();
	}	 	
    @Override
    protected void onPause() {
        super.onPause();
        // Whole seconds since the epoch, the same unit as onCreate's stamps.
        operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
    }
    @Override
    protected void onResume() {
        super.onResume();
        operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
        // checkTimeout decides from the stored stamps. On a timeout the user is told, logged out
        // and sent to the main screen, and this activity finishes.
        if(operationTimeout.checkTimeout()){	
		  Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
		  goLoginMainPage();	
		}
	}
}
