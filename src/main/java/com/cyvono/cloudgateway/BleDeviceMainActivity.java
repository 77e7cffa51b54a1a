/*
 * Landing screen for the BLE sensor types. Four buttons each lead to a sensor list screen, and
 * opening the screen starts a background download of two IR code files from the operation server.
 * onCreate wires the buttons to the go* methods and starts the download thread. That thread runs
 * myDownFile and hands its "success" or "fail" string to the main-thread handler, which shows a
 * toast on "fail". Each go* method first checks for Bluetooth LE support and then either shows a
 * notice or opens its list screen and finishes this one, so returning from those screens creates
 * this activity again.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class BleDeviceMainActivity extends Activity {
	private Button bleDeviceMainCloudPower2001Button = null, 
			bleDeviceMainCloudPower2002Button = null, 
			bleDeviceMainCloudPower2003Button = null,
			bleDeviceMainCloudPower2005Button = null;

	
	/**
	 * Built during activity construction on the main thread, so results posted by the download
	 * thread are handled there. Only the literal "fail" raises a toast, and myDownFile returns
	 * that only when the server cannot be reached.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String val = msg.getData().getString("value");
			System.out.println("result:" + val);
			if(val.equals("fail")){
				Toast.makeText(getApplicationContext(), R.string.update_data_error ,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Keeps the network work off the main thread and passes myDownFile's result to handler under
	 * the key "value".
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			Bundle data = new Bundle();

			String ret = myDownFile(serverName);

			data.putString("value", ret);
			msg.setData(data);
			handler.sendMessage(msg);
		}

	};	
	
	MyFileDownloader downloader = new MyFileDownloader();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	/**
	 * Field initializers run in textual order, so cloudPowerServerInfo must stay declared above
	 * this line for the server name to be read from it.
	 */
	String serverName = cloudPowerServerInfo.getOperationServerName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        // requestWindowFeature must be called before setContentView, which is why the window setup
        // comes before everything else.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_device_main);
		
		bleDeviceMainCloudPower2001Button = (Button) findViewById( R.id.bleDeviceMainCloudPower2001Button);
		bleDeviceMainCloudPower2001Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				goThList();
			}
		}
			);
		
		bleDeviceMainCloudPower2002Button = (Button) findViewById( R.id.bleDeviceMainCloudPower2002Button);
		bleDeviceMainCloudPower2002Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				goCoList();
			}
		}
			);
		
		bleDeviceMainCloudPower2003Button = (Button) findViewById( R.id.bleDeviceMainCloudPower2003Button);
		bleDeviceMainCloudPower2003Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				goCoCh4List();
			}
		}
			);
		
		bleDeviceMainCloudPower2005Button = (Button) findViewById( R.id.bleDeviceMainCloudPower2005Button);
		bleDeviceMainCloudPower2005Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				goIrList();
			}
		}
			);
		
		// Started on every onCreate, so each return to this screen downloads both IR files again.
		new Thread(runnable).start();
	}

	@Override
	public void onBackPressed() {
		// Back opens MainActivity and finishes this screen, rather than popping the back stack.
		goLoginMainPage();
		return;
	}
	public void goLoginMainPage() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	public void goThList() {
		/*before moving out, check currently supported ble*/
		PackageManager packageManager = this.getPackageManager();
        // When LE is missing, the dialog's only button has an empty listener, so pressing it just
        // closes the dialog and the user stays here. Because setCancelable(false) is set, the back
        // key cannot close the dialog.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder  builder1 = new AlertDialog.Builder(BleDeviceMainActivity.this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.ble_not_supported);
			builder1.setCancelable(false);
			
	        builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

				}
			});
	        builder1.create();
	        builder1.show();
		}
        else{
			Intent intent = new Intent(this, BleDeviceThListActivity.class);
			startActivity(intent);
			// finish removes this screen from the stack, so the list screen's back handling has to
			// start it again.
			finish();
        }
	}
	public void goCoList() {
		/*before moving out, check currently supported ble*/
		PackageManager packageManager = this.getPackageManager();
        // Same LE check as goThList; only the target screen differs.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder  builder1 = new AlertDialog.Builder(BleDeviceMainActivity.this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.ble_not_supported);
			builder1.setCancelable(false);
			
	        builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

				}
			});
	        builder1.create();
	        builder1.show();
		}
        else{
			Intent intent = new Intent(this, BleDeviceCoListActivity.class);
			startActivity(intent);
			finish();
        }
	}
	public void goCoCh4List() {
		/*before moving out, check currently supported ble*/
		PackageManager packageManager = this.getPackageManager();
        // Same LE check as goThList, leading to BleDeviceCoCh4ListActivity.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder  builder1 = new AlertDialog.Builder(BleDeviceMainActivity.this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.ble_not_supported);
			builder1.setCancelable(false);
			
	        builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

				}
			});
	        builder1.create();
	        builder1.show();
		}
        else{
			Intent intent = new Intent(this, BleDeviceCoCh4ListActivity.class);
			startActivity(intent);
			finish();
        }
	}	
	
	public void goIrList() {
		/*before moving out, check currently supported ble*/
		PackageManager packageManager = this.getPackageManager();
        // Same LE check as goThList, leading to BleDeviceIrListActivity.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder  builder1 = new AlertDialog.Builder(BleDeviceMainActivity.this);
			builder1.setTitle(R.string.quit_program);
			builder1.setMessage(R.string.ble_not_supported);
			builder1.setCancelable(false);
			
	        builder1.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

				}
			});
	        builder1.create();
	        builder1.show();
		}
        else{
			Intent intent = new Intent(this, BleDeviceIrListActivity.class);
			startActivity(intent);
			finish();
        }
	}	
	
	/**
	 * Returns "success" as soon as the server is reachable, even if one or both downloads return
	 * -1; each failed download only produces its own toast. Both files are saved to the same
	 * CloudOutlet/ folder, irCodeTv.json first and irCodeAc.json second.
	 */
	public String myDownFile(String serverName){
		
		String ret = "fail";
		
		if(InternetConnection.checkInternetConnectionByName(serverName)){
			ret = "success";
			
			int result = -1;
			String urlStr = "http://" + serverName + "/download/irCodeTv.json";
			String path = "CloudOutlet/"; 
			String fileName = "irCodeTv.json";			 		
			result = downloader.downFile(urlStr, path, fileName);

			if(result == -1){
				Toast.makeText(getApplicationContext(), R.string.download_data_fail ,
						Toast.LENGTH_SHORT).show();			
			}
			
			urlStr = "http://" + serverName + "/download/irCodeAc.json";
			path = "CloudOutlet/"; 
			fileName = "irCodeAc.json";			 		
			result = downloader.downFile(urlStr, path, fileName);

			if(result == -1){
				Toast.makeText(getApplicationContext(), R.string.download_data_fail,
						Toast.LENGTH_SHORT).show();			
			}			
		}
		return ret;
	}
	
}
