/*
 * Shows a form where the user enters an email address and asks the server to send a password-reset
 * message, then reports success or failure in a dialog. onCreate first checks for a network
 * connection. Without one it shows only a dialog whose button closes the screen, and no buttons
 * are wired. With a connection, the cancel button, the back button and the system back key all
 * return to the main screen through goMainPage. The send button posts the email to the server's
 * forgot-password script.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class ForgotPasswordActivity extends Activity {
	
	/**
	 * The base URL is read once when the activity is built, and the script's file name is appended
	 * to it at send time.
	 */
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// 設置為沒有標題的風格
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設定螢幕為縱向固定
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
		        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		// 檢查是否有網路連線
		boolean networkStatus = InternetConnection.checkInternetConnection(this);
		
		// In this branch no listeners are set, so the form's buttons do nothing behind the dialog.
		if(networkStatus == false){
			// 設定顯示Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle(R.string.quit_program);            
			builder.setMessage(R.string.check_network);  
			// Because the dialog is not cancelable, the back key and touches outside cannot
			// dismiss it; only the confirm button, which finishes the activity, closes it.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() { 
	        	public void onClick(DialogInterface dialog, int which) {
	        		// 結束本Activity
	        		finish();
	            } 
	        });   
			builder.create();
			builder.show();
		}else{
		
			// 建立取消按鈕代碼
			Button cancelBtn = (Button)findViewById(R.id.forgotPasswordCancelButton);
			cancelBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					goMainPage();
				}
			});
			
			// 建立返回按鈕代碼
			Button backBtn = (Button)findViewById(R.id.forgotPasswordBackButton);
			backBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					goMainPage();
				}
			});
			
			// 建立送出按鈕代碼
			Button forgotPasswdBtn = (Button)findViewById(R.id.forgotPasswordSendButton);
			forgotPasswdBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyHttpPost mhp;
					// 取得使用者輸入的email
					EditText emailEditText = (EditText)findViewById(R.id.forgotPasswordEmailEditText);
					// Only an exactly empty field is caught below, so input made of spaces is not
					// treated as empty and is sent.
					String emailStr = emailEditText.getText().toString();

					// 判斷輸入是否空白
					if(emailStr.equals("")){
						// 設定顯示Dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);  
			      
						builder.setTitle(R.string.forgot_password);            
						builder.setMessage(R.string.input_email);  
						builder.setCancelable(false);
			      
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// 僅關閉Dialog
							}   
						});
						builder.create();
						builder.show();
					}else{						
						mhp = new MyHttpPost();
						// The request runs inside the click handler on the UI thread, so the
						// screen waits until the reply arrives.
						String retStr = mhp.forgotPassword(serverWebPostUrl+"CloudPowerHttpPostMemberForgotPassword.php",emailStr);
						
						// A null reply shows no dialog at all. Only a reply exactly equal to
						// "success" counts as sent, and any other text shows the failure message.
						if(retStr != null){
							// 送出成功
						    if(retStr.equals("success")){
						    	// 設定顯示Dialog
						    	AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);  
					      
						    	builder.setTitle(R.string.forgot_password);            
						    	builder.setMessage(R.string.send_success);  
						    	builder.setCancelable(false);
					      
						    	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int id) {
						    			// 僅關閉Dialog
						    		}    
						    	});
						    	builder.create();
						    	builder.show();
						    }else{ 
						    	// 設定顯示Dialog
						    	AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);  
					      
						    	builder.setTitle(R.string.forgot_password);            
						    	builder.setMessage(R.string.send_fail);  
						    	builder.setCancelable(false);
					      
						    	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int id) {
						    			// 僅關閉Dialog
						    		}    
						    	});
						    	builder.create();
						    	builder.show();
						    }	
						}
						
					}
				}
			});
		}
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forgot_password, menu);
		return true;
	}
	
    @Override
    public void onBackPressed() {
		// 返回主頁面
		goMainPage();
    }
    
    public void goMainPage() {
		// 切換到主頁面
		Intent intent = new Intent(ForgotPasswordActivity.this , MainActivity.class);
		// Calling finish after starting the main screen removes this screen from the back stack,
		// so going back from the main screen does not return here.
		startActivity(intent);
		finish();
	}

}
