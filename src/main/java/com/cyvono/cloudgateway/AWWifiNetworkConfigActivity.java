/*
 * Lets the user send home Wi-Fi credentials to a device while the phone is joined to a network
 * whose SSID contains AW21, and keeps a comma-separated history of the SSIDs it has sent. onCreate
 * loads that history through ReadWriteData, fills the SSID field with the last SSID, checks the
 * current connection with chkWifiConfig and wires up the buttons. Send validates the input,
 * records the SSID with writeWifiList, broadcasts the credentials with CloudPowerManagerTool on
 * port 9999, shows a progress dialog for two seconds and then returns to MainActivity. The fields
 * encryption, autoDetect and connectWithAWWifiAp are shared state that decides which send path
 * runs. wifiList must be loaded before getWifiList is called.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class AWWifiNetworkConfigActivity extends Activity
{
	private EditText ssidEditText;
	private EditText passwordEditText;
	/**
	 * Only chkWifiConfig sets this to true, when the current SSID contains AW21. Every send path
	 * requires it; otherwise Send sends nothing and only rechecks the connection.
	 */
	private boolean connectWithAWWifiAp;
	/**
	 * Selects the key type for the autoDetect == 0 send path and for hexToChar: 1 is WEP 64, 2 is
	 * WEP 128, and 3 or 4 skip the length check. It is private and no code here assigns it, so it
	 * stays 1.
	 */
	private int encryption = 1;
	/**
	 * When 0, Send checks the key length against encryption and quotes the password. Any other
	 * value, including the initial 1, sends the password unquoted with no length check.
	 */
	private int autoDetect = 1;

	ReadWriteData rwData = new ReadWriteData();	
	/**
	 * Raw comma-separated SSID history as last read from storage. getWifiList splits this field,
	 * so it must be reloaded before each call.
	 */
	private String wifiList = new String();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		//no title bar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//keep on portrait and don't rotate
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		
		// This follows requestWindowFeature because Android requires window features to be
		// requested before content is set.
		setContentView(R.layout.activity_aw_wi_fi_network_config);
		
		//read saved wifi list
		wifiList = rwData.readWifiList();	
		//convert wifi list to array
		final String wifiArr[] = getWifiList();
		//show the last wifi ssid
		ssidEditText = (EditText) findViewById(R.id.aw2101NetworkConfigSsidEditText);
		passwordEditText = (EditText) findViewById(R.id.aw2101NetworkConfigPasswordEditText);
		// The last SSID is shown only when getWifiList returned entries. An empty stored list
		// still splits into one empty element, so the check passes in that case too.
		if(wifiArr.length > 0)
			ssidEditText.setText(rwData.readLastWifiSsid());
		
		//avoid send socket check android error
		if (Build.VERSION.SDK_INT > 9)
		{
			// permitAll lifts StrictMode's ban on network work on the main thread, where the click
			// handlers below make their socket sends.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		//chk current connect wifi ssid if aw2101
		String ssid = chkWifiConfig();
		// chkWifiConfig has already set the flag to true on a match; this covers only the no-match
		// case, where it has also shown a toast.
		if(ssid == null)
		{
			connectWithAWWifiAp = false;
		}
		
		final String cancelStr = getResources().getString(R.string.cancel);
		Button selectWifiBtn = (Button) findViewById(R.id.selectWifiSsidButton);
		selectWifiBtn.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v) 
			{				
				// The items come from wifiArr as captured at creation, so SSIDs saved by Send
				// during this session don't appear until the screen is recreated.
				AlertDialog ad = new AlertDialog.Builder(AWWifiNetworkConfigActivity.this)
				.setTitle(R.string.wifi_list)
				.setItems(wifiArr , 
						new DialogInterface.OnClickListener() 
						{							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{				
								// which is the tapped row index and maps into wifiArr, because
								// setItems was given that same array.
								ssidEditText.setText(wifiArr[which]);//get which, set text str
								dialog.dismiss();
							}
						})				
				.setNegativeButton(cancelStr, null)
				.create();		
				ad.show();				
			}
		});
		
		//Cancel Button
		Button cancelButton = (Button) findViewById(R.id.aw2101NetworkConfigCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				goMainPage();
			}
		});
		
		//Send Button
		Button sendButton = (Button) findViewById(R.id.aw2101NetworkConfigSendButton);
		sendButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{				
				final String ssidStr = ssidEditText.getText().toString();
				final String passwordStr = passwordEditText.getText().toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(AWWifiNetworkConfigActivity.this);			
				builder.setTitle(R.string.aw2101_network_config);		
	    		
				// An empty SSID only shows a dialog that must be confirmed. The password may be
				// empty on every path except the WEP length checks.
				if(ssidStr.equals(""))
	    		{	   
					builder.setMessage(R.string.please_input_complete_info);
		    		builder.setCancelable(false);					
		    		builder.setPositiveButton(R.string.confirm, 
		    				new DialogInterface.OnClickListener()
		    				{
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) 
			    				{
			    					
			    				}
		    				});
		    		builder.create();		    		
		    		builder.show();
	    		}
				else if(autoDetect == 0)
				{
		    		if(connectWithAWWifiAp == true)
		    		{
		    			if(encryption == 1)//WEP 64
		    			{
		    				// WEP 64 accepts 5 characters or 10 hex digits. Any other length only
		    				// shows a toast, and nothing is saved or sent.
		    				if(passwordStr.length() == 5 || passwordStr.length() == 10) 
    						{
		    					writeWifiList(ssidStr);//write list
			    				{
			    					// Both values are wrapped in single quotes and joined by one
			    					// space; for example, SSID Home and key abcde give 'Home'
			    					// 'abcde'.
			    					String sendStr = "'" + ssidStr + "'" + " " + "'" + passwordStr + "'";
		    						
				    				// Broadcasts the set-Wi-Fi command on port 9999. run is called
				    				// directly, so it executes on the UI thread, and it is called
				    				// twice in a row.
				    				CloudPowerManagerTool ct = new CloudPowerManagerTool(SearchTool.BROADCAST, 9999,
		    														CloudPowerManagerEnum.cloudTimerSetWifiConfig.Getid(), sendStr);
				    				ct.run();					
				    				ct.run();
				    				
				    				final String settingTitle  = getResources().getString(R.string.aw2101_network_config);
				    				final String inSetting = getResources().getString(R.string.setting) + "...";			    				
				    				// Indeterminate progress dialog that the thread below
				    				// dismisses.
				    				final ProgressDialog myDialog = ProgressDialog.show(AWWifiNetworkConfigActivity.this, settingTitle, 
				    						Html.fromHtml("<big>" + inSetting + "</big>"), true);  
				    				
				    				// Waits two seconds off the UI thread. The finally block then
				    				// dismisses the dialog and returns to the main page even if
				    				// the sleep is interrupted.
				    				new Thread(){ 				    					
				    					@Override  
				    					public void run(){
				    						try{
				    							sleep(2000); 				    							
				    						}  
				    						catch (Exception e) 
				    						{				    				
				    							e.printStackTrace();  
				    						}  
				    						finally
				    						{
				    							myDialog.dismiss(); 
				    							goMainPage();
				    						}
				    					}  
				    				}.start();
			    				}
		    				}
		    				else
								Toast.makeText(getApplicationContext(), R.string.input_wep_64_length, Toast.LENGTH_SHORT).show();							
	    				}
		    			else if(encryption == 2)//WEP 128
		    			{	
		    				// WEP 128 accepts 13 characters or 26 hex digits.
		    				if(passwordStr.length() == 13 || passwordStr.length() == 26) 
    						{
		    					writeWifiList(ssidStr);//write list
			    				{
			    					String sendStr = "'" + ssidStr + "'" + " " + "'" + passwordStr + "'";
						    				
				    				CloudPowerManagerTool ct = new CloudPowerManagerTool(SearchTool.BROADCAST, 9999,
		    														CloudPowerManagerEnum.cloudTimerSetWifiConfig.Getid(), sendStr);
				    				ct.run();		
				    				ct.run();
				    				
				    				final String settingTitle  = getResources().getString(R.string.aw2101_network_config);
				    				final String inSetting = getResources().getString(R.string.setting) + "...";			    				
				    				final ProgressDialog myDialog = ProgressDialog.show(AWWifiNetworkConfigActivity.this, settingTitle, 
				    						Html.fromHtml("<big>" + inSetting + "</big>"), true);  
				    				
				    				new Thread(){ 				    					
				    					@Override  
				    					public void run(){
				    						try{
				    							sleep(2000); 				    							
				    						}  
				    						catch (Exception e) 
				    						{				    				
				    							e.printStackTrace();  
				    						}  
				    						finally
				    						{
				    							myDialog.dismiss(); 
				    							goMainPage();
				    						}
				    					}  
				    				}.start();
			    				}
    						}
    						else
    							Toast.makeText(getApplicationContext(), R.string.input_wep_128_length, Toast.LENGTH_SHORT).show();
		    			}
			    		else if(encryption == 3 || encryption == 4)
			    		{				    		
				    		// Types 3 and 4 send any password, with no length check.
				    		writeWifiList(ssidStr);//write list
				    		{
				    			String sendStr = "'" + ssidStr + "'" + " " + "'" + passwordStr + "'";
				    			
								CloudPowerManagerTool ct = new CloudPowerManagerTool(SearchTool.BROADCAST, 9999,
        														CloudPowerManagerEnum.cloudTimerSetWifiConfig.Getid(), sendStr);
								ct.run();			                
								ct.run();
								
								final String settingTitle  = getResources().getString(R.string.aw2101_network_config);
			    				final String inSetting = getResources().getString(R.string.setting) + "...";			    				
			    				final ProgressDialog myDialog = ProgressDialog.show(AWWifiNetworkConfigActivity.this, settingTitle, 
			    						Html.fromHtml("<big>" + inSetting + "</big>"), true);  
			    				
			    				new Thread(){ 				    					
			    					@Override  
			    					public void run(){
			    						try{
			    							sleep(2000); 				    							
			    						}  
			    						catch (Exception e) 
			    						{				    				
			    							e.printStackTrace();  
			    						}  
			    						finally
			    						{
			    							myDialog.dismiss(); 
			    							goMainPage();
			    						}
			    					}  
			    				}.start();
				    		}
			    		}
		    		}
		    		
		    		// Rechecks the current SSID after the attempt. If it no longer contains AW21 a
		    		// toast is shown, but nothing here sets the flag back to false.
		    		chkWifiConfig();
				}
				else
				{
					if(connectWithAWWifiAp == true)
					{		    							
	    				{
	    					writeWifiList(ssidStr);//write list
		    				// Only the SSID is quoted on this path; for example, SSID Home and
		    				// password abc123 give 'Home' abc123.
		    				String sendStr = "'" + ssidStr + "'" + " " + passwordStr;
			    					
							CloudPowerManagerTool ct = new CloudPowerManagerTool(SearchTool.BROADCAST, 9999,
	    														CloudPowerManagerEnum.cloudTimerSetWifiConfig.Getid(), sendStr);
							ct.run();
							ct.run();
							
							final String settingTitle  = getResources().getString(R.string.aw2101_network_config);
		    				final String inSetting = getResources().getString(R.string.setting) + "...";			    				
		    				final ProgressDialog myDialog = ProgressDialog.show(AWWifiNetworkConfigActivity.this, settingTitle, 
		    						Html.fromHtml("<big>" + inSetting + "</big>"), true);  
		    				
		    				new Thread(){ 				    					
		    					@Override  
		    					public void run(){
		    						try{
		    							sleep(2000); 				    							
		    						}  
		    						catch (Exception e) 
		    						{				    				
		    							e.printStackTrace();  
		    						}  
		    						finally
		    						{
		    							myDialog.dismiss(); 
		    							goMainPage();
		    						}
		    					}  
		    				}.start();
	    				}    						
					}	    				
	    			chkWifiConfig();
				}	    		
			}
		});
		
		//show password check box	
		CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.awWifiNetworkConfigShowPasswordCheckBox);
		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					// HideReturnsTransformationMethod shows the typed characters, and
					// PasswordTransformationMethod masks them again.
					EditText password = (EditText)findViewById(R.id.aw2101NetworkConfigPasswordEditText);
					password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());						
				}
				else
				{
					EditText password = (EditText)findViewById(R.id.aw2101NetworkConfigPasswordEditText);
					password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}
	
	///////////////////////////////////////////////////////////////////////////////////	
	@Override
	public void onBackPressed() 
	{
		// Back always starts MainActivity and finishes this screen instead of just popping the
		// back stack.
		goMainPage();
	}
	
	public void goMainPage()
	{
		// Starts a new MainActivity and finishes this one so it is not left on the stack. Called
		// from the buttons and from the send threads.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public String chkWifiConfig()
	{
		WifiManager mng = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		String currentSSID = mng.getConnectionInfo().getSSID();
		// contains matches AW21 anywhere in the name, which also works when getSSID returns the
		// name wrapped in double quotes.
		if((currentSSID != null) && (currentSSID.contains("AW21")))
	    {	    			 
		    connectWithAWWifiAp = true;
	    }	  
	    else
	    {
	    	Toast.makeText(getApplicationContext(), R.string.chk_wifi_ssid_is_aw2101, Toast.LENGTH_SHORT).show();
	    	// Null means no match; onCreate tests for null, not for the flag.
	    	currentSSID = null;
	    }
		return currentSSID;
	}	
	
	public void showCheckConfigDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AWWifiNetworkConfigActivity.this);			
		builder.setTitle(R.string.aw2101_network_config);		
		builder.setMessage(R.string.chk_wifi_ssid_is_aw2101);
		// The dialog can't be cancelled and its confirm handler is empty, so tapping confirm only
		// closes it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{						
					}
			    });
				
		builder.create();		    		
		builder.show();
	}
	
	public String getGwIP()
	{
		SearchTool st = new SearchTool();
        Hashtable<String, String> equTable = st.scanEqu();
        // The scan socket is closed as soon as scanEqu returns, before the table is read.
        st.closeSocket();
    	String devIpStr = new String();
    	
    	if(equTable != null)
    	{        		
    		Set<String> IPset = equTable.keySet();
    		Iterator<String> iterator = IPset.iterator(); 			
    			
    		// Only the first key the Hashtable iterator yields is used. With several devices, that
    		// choice follows hash order, not discovery order.
    		while (iterator.hasNext()) 
    		{  					
    			Object key = iterator.next();  
    			String getIP = String.valueOf(key);					
    			getIP = getIP.replaceAll("/", "");
    			devIpStr = getIP;
    			break;
   			}        		
   		}         		 
        else
        {
        	Toast.makeText(getApplicationContext(), R.string.find_gw_ip_fail, Toast.LENGTH_SHORT).show();	
    		// Null means the scan returned no table. An empty table instead returns the empty
    		// string created above.
    		devIpStr = null;    		
    	}
    	return devIpStr;
	}

	public String hexToChar(String hexStr)
	{
		StringBuilder output = new StringBuilder();

	    // Ten hex digits are read two at a time, one char each; for example, 41 becomes A. The
	    // result is a 5-character WEP 64 key.
	    if(encryption == 1 && hexStr.length() == 10)//hex to char
	    {
	    	for(int i = 0; i < hexStr.length(); i += 2) 
	    	{
		        String str = hexStr.substring(i, i + 2);
		        output.append((char)Integer.parseInt(str, 16));
		    }
	    }
	    else if(encryption == 1 && hexStr.length() == 5)
	    {
	    	// A 5-character WEP 64 key is already plain text and is returned unchanged.
	    	return hexStr;
	    }
	    else if(encryption == 2 && hexStr.length() == 26)
	    {
	    	for(int i = 0; i < hexStr.length(); i += 2) 
	    	{
		        String str = hexStr.substring(i, i + 2);
		        output.append((char)Integer.parseInt(str, 16));
		    }
	    }
	    else if(encryption == 2 && hexStr.length() == 13)
	    {
	    	return hexStr;
	    }
	    // Any other combination of encryption and length falls through with an empty builder and
	    // returns the empty string.
	    hexStr = output.toString();
    	return hexStr;
	}	
	
	public void writeWifiList(String currentSSID)
	{		
		// Reloads from storage so that the duplicate check and the append use the saved list
		// rather than an older copy.
		wifiList = rwData.readWifiList();	
		// If storage returns null, nothing is written, not even the last SSID.
		if(wifiList != null)
		{
			// compared with each saved SSID (quotes dropped, as offered), not as a substring
			if(!Arrays.asList(getWifiList()).contains(currentSSID))
			{
				// An empty list gets the SSID alone, so the stored string never starts with a
				// comma.
				if(wifiList.equals(""))
		    		rwData.writeWifiList(currentSSID);
				else
					rwData.writeWifiList(wifiList + ","+ currentSSID);
			}
			// Saved on every call, even when the SSID was already listed, so onCreate shows it
			// next time.
			rwData.writeLastWifiSsid(currentSSID);
		}
	}
	
	public String[] getWifiList()
	{
		// split drops trailing empty strings, but an empty list still yields one empty element.
		String[] arr = wifiList.split(",");
		Pattern p = Pattern.compile("\"");
		String[] newArr = new String[arr.length]; 
		for(int i = 0; i < arr.length; i++)
		{			
			// Every double quote is removed; for example, "Home" becomes Home.
			newArr[i] = p.matcher(arr[i]).replaceAll("");
		}
		return newArr;		
	}		
}
