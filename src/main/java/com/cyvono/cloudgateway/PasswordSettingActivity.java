/*
 * Screen where a logged-in member changes their password. It loads the user name, current password
 * and ssid from the local database, and when the device is online it wires the back, cancel and
 * send buttons. Send checks that the new password has 5 to 20 characters, posts it to the server
 * together with the old one, and only on a "success" reply stores it locally and in the shared
 * object. Lifecycle hooks record pause and resume times in seconds through OperationTimeout. A gap
 * of 1200 seconds or more logs the member out and returns to the login screen.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class PasswordSettingActivity extends Activity {
	
	MyDBHelper dbhelper = new MyDBHelper(this);
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);
	MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String passwordOld = new String();
	String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Base server address, to which each request appends its PHP endpoint name. It works because
	 * field initializers run in textual order, so cloudPowerServerInfo already exists here.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	/**
	 * Its times are static, so every OperationTimeout instance reads and writes the same pause and
	 * resume values.
	 */
	OperationTimeout operationTimeout = new OperationTimeout();
	public EquInfoShareObject equInfoShareObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call stays
		// ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);     
		
		// Index 0 is the user name, 1 the stored password and 2 the ssid. Name and ssid go with
		// both server requests below, and the old password goes with the change request.
		String [] userInfo = myDBOp.getUserInfo();
		usrName = userInfo[0];
		passwordOld = userInfo[1];
		ssid = userInfo[2];
		equInfoShareObj = new EquInfoShareObject();
		// When offline, only a non-cancelable dialog appears, and its button closes the screen;
		// the back, cancel and send buttons get no listeners in that case.
		if(!InternetConnection.checkInternetConnection(this))
        {
        	//Open Dialog to alert you that internet connection is dropped
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.quit_program);
    	    builder.setMessage(R.string.check_network);
    	    builder.setCancelable(false);
    	    builder.setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       PasswordSettingActivity.this.finish();
                   }
               });
    	    builder.create();
    	    builder.show();
        }
		else
		{
			// Both times start at the same second, so the first onResume after creation sees a gap
			// near zero and does not time out.
			operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
			operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
	        Button backBtn = (Button) findViewById(R.id.passwordSettingBackButton);
	        backBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            		
	            	    Intent intent = new Intent();
	            	    intent.setClass(PasswordSettingActivity.this, MemberIndexActivity.class);
	            	    startActivity(intent);
	            	    //stop this activity
	            	    PasswordSettingActivity.this.finish();  
	            	    
	                
	            }
	        });
	        
	        
			Button cancelBtn = (Button) findViewById(R.id.passwordSettingCancelButton);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						
		        	    Intent intent = new Intent();
		        	    intent.setClass(PasswordSettingActivity.this, MemberIndexActivity.class);
		        	    startActivity(intent);
		        	    //stop this activity
		        	    PasswordSettingActivity.this.finish();  
		        	    
		            
				}
			});
			
			Button sendBtn = (Button) findViewById(R.id.passwordSettingSendButton);
			sendBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText edPass = (EditText) findViewById(R.id.passwordSettingPasswordEditText);
		            String passStr = edPass.getText().toString();
		            AlertDialog.Builder builder = new AlertDialog.Builder(PasswordSettingActivity.this);       
		            builder.setTitle(R.string.pass_setting);
		            // Empty input gets its own message before the length check; that dialog's
		            // button only dismisses it.
		            if(passStr.equals(""))
		            {
		            	builder.setMessage(R.string.please_input_complete_info);
		                builder.setCancelable(false);
		                builder.setPositiveButton(R.string.confirm,
		                                            new DialogInterface.OnClickListener() {
		                      public void onClick(DialogInterface dialog, int id) {
		                      }
		                  });
		                builder.create();
		                builder.show();
		            }
		            else
		            {
		            	// The bounds are inclusive, so 5 and 20 characters pass. "abcd" (4) or a
		            	// 21-character entry gets the 5-to-20 hint and sends no request.
		            	if(passStr.length() >= 5 && passStr.length() <= 20)
		            	{
		            		long id = myDBOp.getID();
		            		// The reply must equal "success" exactly; any other text, including an
		            		// empty one, counts as failure.
		            		if(mhp.memberPassSetting(serverWebPostUrl + "CloudPowerHttpPostMemberPasswordSetting.php", 
									   usrName, ssid, passwordOld, passStr).equals("success"))
		            		{
				            		// The local copy changes only after the server accepts, so on
				            		// failure the database and the shared object keep the old
				            		// password.
				            		myDBOp.updatePassword(id, passStr);
				            		equInfoShareObj.setPassword(passStr);
				            		builder.setMessage(R.string.pass_setting_success);
						            builder.setCancelable(false);
						            builder.setPositiveButton(R.string.confirm,
						                                        new DialogInterface.OnClickListener() {
						                  public void onClick(DialogInterface dialog, int id) {
						                      PasswordSettingActivity.this.goMainPage();
						                  }
						              });
						            builder.create();
						            builder.show();
		            		}
		            		else
		            		{
		            			// A failed change still leaves this screen for the member index
		            			// once confirmed.
		            			builder.setMessage(R.string.pass_setting_fail);
					            builder.setCancelable(false);
					            builder.setPositiveButton(R.string.confirm,
					                                        new DialogInterface.OnClickListener() {
					                  public void onClick(DialogInterface dialog, int id) {
					                      PasswordSettingActivity.this.goMainPage();
					                  }
					              });
					            builder.create();
					            builder.show();
		            		}
		            	}
		            	else
		            	{
		            		builder.setMessage(R.string.please_fill_in_five_twenty_char);
		            		builder.setCancelable(false);
		                    builder.setPositiveButton(R.string.confirm,
		                                                new DialogInterface.OnClickListener() {
		                          public void onClick(DialogInterface dialog, int id) {
		                          }
		                      });
		                    builder.create();
		                    builder.show();
		            	}
		            }
				}
			});
		}
        
        
        // Wired outside the online branch, so toggling visibility works even when the offline
        // dialog is shown.
        CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.passwordSettingCheckBox);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					 EditText password = (EditText) findViewById(R.id.passwordSettingPasswordEditText);
		             // HideReturnsTransformationMethod shows the typed characters, and the
		             // password method in the else branch masks them again.
		             password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					EditText password = (EditText) findViewById(R.id.passwordSettingPasswordEditText);
					password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}
	
	public void goMainPage()
	{
		Intent intent = new Intent();
  	  	intent.setClass(PasswordSettingActivity.this, MemberIndexActivity.class);
  	  	startActivity(intent);
  	  	//stop this activity
  	  	PasswordSettingActivity.this.finish();
	}
	
	@Override
	public void onBackPressed() {	
		// Back opens the member index instead of returning to the previous activity on the stack.
		PasswordSettingActivity.this.goMainPage();
	}
	
	public void goLoginMainPage()
	{
		 Intent intent = new Intent();
   	     intent.setClass(PasswordSettingActivity.this, MainActivity.class);
   	     // The server logout runs before the login screen starts, with the same user name and ssid
   	     // as the change request.
   	     mhp.memberLogout(serverWebPostUrl + "CloudPowerHttpPostMemberLogout.php", 
   	        	 			usrName, 
   	        	 			ssid);
   	     startActivity(intent);
   	     PasswordSettingActivity.this.finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();	 
		// Stores seconds since the epoch, the unit checkTimeout compares against its 1200
		// threshold.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// Example: a pause at 1000 s and a resume at 2200 s give 1200, which meets the threshold
		// and logs out. Resuming at 2199 s stays on this screen.
		boolean timeout = operationTimeout.checkTimeout();
		if(timeout)
		{
			Toast.makeText(getApplicationContext(), R.string.operation_timeout, 
					Toast.LENGTH_LONG).show();			
			goLoginMainPage();
		}
	}
	
}
