/*
 * Shows and edits a device's network mode, IP, netmask and gateway, prefilled from the launching
 * Intent, and sends the edited values to the device's original IP on port 9999 as one
 * space-separated command. Every exit, whether back, cancel or after a send, returns to the device
 * list named by the FromActivity extra and finishes this screen. Pause and resume times are
 * tracked, and when checkTimeout reports a timeout on resume the member is logged out and the main
 * page opens.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class NetworkSettingActivity extends Activity {
	
	public EquInfoShareObject equInfoShareObj;
    MyHttpPost mhp = new MyHttpPost();
    String usrName = new String();
    String ssid = new String();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Field initializers run in order, so cloudPowerServerInfo exists before serverWebPostUrl is
	 * read from it.
	 */
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	OperationTimeout operationTimeout = new OperationTimeout();
	private String _fromActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_setting);
		
		equInfoShareObj = new EquInfoShareObject();
		usrName = equInfoShareObj.getUserName();
		ssid = equInfoShareObj.getSsid();
		
		// Times are whole seconds since the epoch; both start at the launch second so the first
		// onResume measures from this launch.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		
		Intent intent = getIntent();
		_fromActivity = intent.getStringExtra("FromActivity");
		// final because the send listener uses it: the command goes to this original IP, not to
		// the address typed in the IP field.
		final String ip = intent.getStringExtra("IP");
		String netmask = intent.getStringExtra("Netmask");
		String gateway = intent.getStringExtra("Gateway");
		String networkMode = intent.getStringExtra("NetworkMode");
		
		Spinner networkModeSpinner = (Spinner)findViewById(R.id.networkSettingNetworkModeSpinner);
		String networkModeArray[] = {"dhcp","static"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,networkModeArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		networkModeSpinner.setAdapter(adapter);
		// "static" is index 1 of networkModeArray, and any other mode selects dhcp. The NetworkMode
		// extra must be present.
		networkModeSpinner.setSelection((networkMode.equals("static"))?1:0);
		
		EditText ipEditText = (EditText)findViewById(R.id.networkSettingIpAddressEditText);
		EditText netmaskEditText = (EditText)findViewById(R.id.networkSettingNetmaskEditText);
		EditText gatewayEditText = (EditText)findViewById(R.id.networkSettingGatewayEditText);
		ipEditText.setText(ip);
		netmaskEditText.setText(netmask);
		gatewayEditText.setText(gateway);
		
		final Button backButton = (Button)findViewById(R.id.networkSettingBackbutton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goDeviceList();
			}
		});
		final Button cancelButton = (Button)findViewById(R.id.networkSettingCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goDeviceList();
			}
		});
		final Button sendButton = (Button)findViewById(R.id.networkSettingSendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Fields are read again at click time so the values sent are the current edits.
				EditText ipEditText = (EditText)findViewById(R.id.networkSettingIpAddressEditText);
				EditText netmaskEditText = (EditText)findViewById(R.id.networkSettingNetmaskEditText);
				EditText gatewayEditText = (EditText)findViewById(R.id.networkSettingGatewayEditText);
				Spinner networkModeSpinner = (Spinner)findViewById(R.id.networkSettingNetworkModeSpinner);

				String tmpIP = ipEditText.getText().toString();
				String tmpNetmask = netmaskEditText.getText().toString();
				String tmpGateway = gatewayEditText.getText().toString();
				String tmpNetworkMode = networkModeSpinner.getSelectedItem().toString();
				String sendStr = tmpNetworkMode+" "+tmpIP+" "+tmpNetmask+" "+tmpGateway;
				
				CloudPowerManagerTool ct = new CloudPowerManagerTool(ip, 9999, 
						CloudPowerManagerEnum.cloudTimerSetNetConfig.Getid(), sendStr);
				
				// run is called directly, so the send completes on this thread before getSendState
				// is read.
				ct.run();
				
				int ret = ct.getSendState();
				
				// A state of 0 counts as success; any other value shows the failure message.
				if(ret == 0){
					Toast.makeText(getApplicationContext(), 
		                    R.string.setting_success, 
		                    Toast.LENGTH_LONG ).show();
				} else{
					Toast.makeText(getApplicationContext(), 
		                    R.string.setting_fail, 
		                    Toast.LENGTH_LONG ).show();
				}
				// The screen leaves after either outcome.
				goDeviceList();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		goDeviceList();
	}
	
	public void goDeviceList(){
		
		Intent intent = new Intent();
		// The list named by FromActivity is reopened. The FromActivity extra must be present.
		if(_fromActivity.equals("CloudOutletWifiDeviceListActivity")){
			intent.setClass(this, CloudOutletWifiDeviceListActivity.class);
		}else if(_fromActivity.equals("CloudPower2111BTDeviceListActivity")){
			intent.setClass(this, CloudPower2111BTDeviceListActivity.class);
		}else if(_fromActivity.equals("CloudPower2000BTDeviceListActivity")){
			intent.setClass(this, CloudPower2000BTDeviceListActivity.class);
		}
		// finish removes this screen, so back from the list does not return here.
		startActivity(intent);
		this.finish();
	}
	
	public void goLoginMainPage(){
		
		Intent intent = new Intent(this, MainActivity.class);
		// The logout request for the stored user name and ssid is made before the main page
		// starts.
		mhp.memberLogout(serverWebPostUrl+"CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		startActivity(intent);
		this.finish();
	}
	@Override
	protected void onPause(){
		super.onPause();
		
		// The pause second is stored for the timeout check made on the next onResume.
		operationTimeout.setPauseTime(System.currentTimeMillis()/1000);
	}
	@Override
	protected void onResume(){
		super.onResume();
		
		operationTimeout.setResumeTime(System.currentTimeMillis()/1000);
		// The resume time is stored before checkTimeout is asked, so the check sees both ends of
		// the gap.
		if(operationTimeout.checkTimeout()){
			Toast.makeText(getApplicationContext(), 
                    R.string.operation_timeout, 
                    Toast.LENGTH_LONG ).show();
			goLoginMainPage();
		}
	}
}
