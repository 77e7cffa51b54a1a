/*
 * Login screen: on start it adds the current Wi-Fi SSID to a saved list unless the name contains
 * "AW21", and it prefills the user name and password from the local database record when one
 * exists. The login button first checks connectivity, then posts the credentials to the server
 * script. Any reply other than null or "fail" is saved with the credentials (insert when no record
 * existed, update otherwise), and the member index screen opens. A list button offers the join and
 * password-recovery screens, the config button opens network setup only on an AW21 network, and
 * Back must be pressed twice within two seconds to quit.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity{

	/**
	 * Set true in onCreate when no saved user record exists; the login handler then inserts a new
	 * row instead of updating the existing one.
	 */
	boolean dbNull;
	/**
	 * Created in a field initializer with this activity as context, and shared with myDBOp below.
	 */
	MyDBHelper dbhelper = new MyDBHelper(this);
	private long exitTime = 0;
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Base URL for the server scripts; the handlers append a script file name to it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);
	ReadWriteData rwData = new ReadWriteData();
	/**
	 * Comma-separated SSID list as read from storage in checkWifiList; entries may still carry the
	 * quote marks that getSSID returns, which getWifiList strips.
	 */
	private String wifiList = new String();
	
	/**
	 * Blocks until MyHttpPost.checkLogin returns; the login handler treats the returned string as
	 * the login result.
	 */
	public String postPage(String userName, String password, String url){
		MyHttpPost myHttpPost = new MyHttpPost();
		return myHttpPost.checkLogin(userName, password, url);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Title removal has to be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		Button OffLoginButton = (Button)findViewById(R.id.mainOffLoginButton);
		OffLoginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				goOfflinePage();
			}
		});
		
		// Runs before the fields are filled, so the SSID list reflects the network connected at
		// launch.
		checkWifiList();
		
		// Entry 0 is the user name and entry 1 the password; a null result marks the database as
		// empty.
		String[] userInfo = myDBOp.getUserInfo();
		EditText userName = (EditText)findViewById(R.id.loginEmailEditText);
		EditText passwd = (EditText)findViewById(R.id.loginPasswordEditText);
		if(userInfo != null){
			userName.setText(userInfo[0]);
			passwd.setText(userInfo[1]);
		}
		else{
			dbNull = true;
		}
		
		// create area String
		final String memberJoinStr = getResources().getString(R.string.joinus);
		final String passwdForgotStr = getResources().getString(R.string.forgot_password);
		final String cancelStr = getResources().getString(R.string.cancel);

		// Entries are matched back by string equality below, so the two labels are expected to
		// differ.
		final String [] areas = new String[]{memberJoinStr,passwdForgotStr};
		
		Button listButton = (Button)findViewById(R.id.loginListButton);
		listButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog ad = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.member_login)
                .setItems(areas, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// which indexes areas, so 0 means join and 1 means forgotten password.
						if (areas[which].equals(memberJoinStr)) {

							goMemberJoin();
							
						} else if(areas[which].equals(passwdForgotStr)){

							goForgotPasswd();

						}  
						dialog.dismiss();
					}
				})
				.setNegativeButton(cancelStr, null)
				.create();
				ad.show();
			}
		});
		

		//login button
		Button loginButton = (Button)findViewById(R.id.mainLoginButton);
		loginButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Without internet, the dialog's only button finishes this activity.
				if(!checkNetworkConnection()){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.quit_program);
			        builder.setMessage(R.string.check_network);
			        builder.setCancelable(false);
			    	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			    		public void onClick(DialogInterface dialog, int id){
			    			finish();
			    		}
			    	});
					builder.create();
					builder.show();
				}
				else{
					String url = serverWebPostUrl + "CloudPowerHttpPostLoginCheck.php";
					EditText userName = (EditText)findViewById(R.id.loginEmailEditText);
					EditText password = (EditText)findViewById(R.id.loginPasswordEditText);
					String userStr = userName.getText().toString();
					String passwdStr = password.getText().toString();
					if(userStr == null)
						userStr = "";
					if(passwdStr == null)
						passwdStr = "";
					String ssid = postPage(userStr, passwdStr, url);
					// A null reply is folded into "fail" so the equals test below cannot throw.
					if(ssid == null)
						ssid = "fail";
					if(!ssid.equals("fail")){
						
						// write user information into sqlite
						long id = myDBOp.getID();
						// getID is read first so that an existing row is updated in place; after
						// logout deletes the row, dbNull is true on the next launch and a fresh
						// row is added.
						if(dbNull == true){
							myDBOp.addUserInfo(userStr, passwdStr, ssid);
						}
						else{
							myDBOp.updateUserInfo(id, userStr, passwdStr, ssid);
						}
						
						//activity
						Intent intent = new Intent(MainActivity.this, MemberIndexActivity.class);
						// finish removes the login screen, so Back from the member index does not
						// return here.
						startActivity(intent);
						finish();
					}
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(R.string.login);
				        builder.setMessage(R.string.login_fail);
				        builder.setCancelable(false);
				    	// The empty handler just lets the dialog close; the fields keep their text
				    	// for another try.
				    	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				    		public void onClick(DialogInterface dialog, int id){
			
				    		}
				    	});
						builder.create();
						builder.show();
					}
				}
			}
		});

		//network config button
		Button networkConfigButton = (Button)findViewById(R.id.loginNetworkConfigButton);
		networkConfigButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				
				// Network configuration is offered only while the phone is joined to an SSID
				// containing "AW21"; otherwise a toast asks the user to join that network.
				if(isAWWifi()) goAw2101NetworkConfig();
				else Toast.makeText(getApplicationContext(), R.string.chk_wifi_ssid_is_aw2101, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Like the other go methods, it starts the target screen and finishes this one so it leaves
	 * the back stack.
	 */
	public void goMemberJoin(){
		Intent intent = new Intent(MainActivity.this, JoinusActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void goForgotPasswd(){
		Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void goAw2101NetworkConfig(){
		
		Intent intent = new Intent(MainActivity.this, AWWifiNetworkConfigActivity.class);
		startActivity(intent);
		finish();

	}
	public void goExit(){
		finish();
		System.exit(0);
	}
	/**
	 * Back is routed to exit instead of the default handling; every other key passes to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret;
		if( keyCode== KeyEvent.KEYCODE_BACK){
			exit();
			ret = false;
		}
		else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	
	public void exit(){
		// exitTime starts at 0, so the first Back always shows the toast. Example: a press at
		// 10000 ms stores 10000; a second press at 11500 ms gives a gap of 1500, not over 2000, so
		// the app ends; a press at 12500 ms instead would show the toast again.
		if((System.currentTimeMillis() - exitTime) > 2000){
			Toast.makeText(getApplicationContext(), R.string.press_again_to_quit_program, Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		}
		else{
			finish();
			System.exit(0);
		}
	}
	public boolean isAWWifi(){
        
		boolean ret;
		WifiManager mng = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // The SSID text may be wrapped in quotes; contains still matches the substring inside
        // them.
        String currentSSID = mng.getConnectionInfo().getSSID();
        if(currentSSID == null){
            ret = false;
        }
        else{
            if(currentSSID.contains("AW21")){
                ret = true;
            }
            else{
                ret = false;
            }
        }
		return ret;
	}
	
	public void checkWifiList(){
		
		// Reads the stored list once; the field keeps this value even after a new SSID is appended
		// to storage below.
		wifiList = rwData.readWifiList();
		
		//reg expression
		Pattern p = Pattern.compile("\"");
		
        WifiManager mng = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        String currentSSID = mng.getConnectionInfo().getSSID();
        Matcher m;
        // A null SSID, or one containing "AW21", leaves both the list and the last-SSID record
        // untouched.
        if(currentSSID != null){
            
            if(!currentSSID.contains("AW21")){
                
                
                // write file
                if(!wifiList.contains(currentSSID)){ 
                	
	                  // With an empty list the SSID is written alone, avoiding a leading comma.
	                  if(wifiList.equals("")) {
	                      rwData.writeWifiList(currentSSID);
	                  }
	                  else{
	                      rwData.writeWifiList(wifiList + "," + currentSSID);
	                  }
                }
                
                
                // Quote marks are removed only for the last-SSID record; the list entry above is
                // written exactly as returned.
                m = p.matcher(currentSSID);
                currentSSID = m.replaceAll("");
                
                // write ssid as the last wifi ssid
                rwData.writeLastWifiSsid(currentSSID);
            }
        }
	}


	public String[] getWifiList(){
	    // An empty list splits into one empty string, so the result then has length 1, not 0.
	    // Example: a stored text of "A","B" with its quotes yields A and B.
	    String[] arr = wifiList.split(",");
	    
	  //reg expression
        Pattern p = Pattern.compile("\"");
        Matcher m;
        
        String[] newArr = new String[arr.length];
        
        for(int i = 0; i < arr.length; i++){
        	m = p.matcher(arr[i]);
        	newArr[i] = m.replaceAll("");
        }
	    
	    return newArr;
	}
	
	public void goOfflinePage(){
		//activity
		Intent intent = new Intent(MainActivity.this, BleDeviceMainActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Wraps InternetConnection.checkInternetConnection; true means a connection is available.
	 */
	public boolean checkNetworkConnection(){
		boolean connection;
		if(!InternetConnection.checkInternetConnection(this)){
			connection = false;
		}
		else{
			connection = true;
		}
		return connection;
	}
}
