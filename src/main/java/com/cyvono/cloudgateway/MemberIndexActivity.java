/*
 * Member home screen shown after a successful login; it loads the saved user name, password and
 * login result string into fields and a shared EquInfoShareObject. Without internet it only shows
 * a dialog that closes the screen. Otherwise it may add an ad banner, sends the cloud messaging
 * registration id to the server and starts a background registration. It also shows server news
 * once per process and wires buttons to the device-list, logout and password screens. Pause and
 * resume times in seconds feed OperationTimeout, and a timeout on resume sends the user back to
 * the login screen after a server logout.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

public class MemberIndexActivity extends Activity {
	
	/**
	 * Static, so it survives new instances within the same process; the news dialog is shown only
	 * while it is 0.
	 */
	static int firstLogin = 0;
	
	private AdView  adView;
	/**
	 * While false, the ad banner block in onCreate is skipped.
	 */
	private boolean    withAd = false;
	/**
	 * Set in onCreate before signGCMServer runs; that task uses it off the main thread.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Filled from MagicLenGCM, set to an empty string when none was produced, and later
	 * overwritten by the background registration.
	 */
	String reg_id;
	/**
	 * Sender id passed to gcm.register by signGCMServer.
	 */
	String senderId = "YOUR_GCM_SENDER_ID";
	private long exitTime = 0;
	
	MyDBHelper dbhelper = new MyDBHelper(this);
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);
	MyHttpPost mhp = new MyHttpPost();
	String usrName = new String();
	String password = new String();
	String ssid = new String();
	/**
	 * Public so other code can read the user name, password and login result string copied into it
	 * in onCreate.
	 */
	public EquInfoShareObject equInfoShareObj;

	
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	/**
	 * Receives pause and resume timestamps in seconds; checkTimeout decides whether the gap ended
	 * the session.
	 */
	OperationTimeout operationTimeout = new OperationTimeout();
	
	int loadingSleepTime = 300;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_member_index);
		// Expects the record saved by MainActivity on login: entries 0, 1 and 2 are the user name,
		// password and login result string.
		String[] userInfo = myDBOp.getUserInfo();
		usrName = userInfo[0];
		password = userInfo[1];
		ssid = userInfo[2];
		
		equInfoShareObj = new EquInfoShareObject();
		equInfoShareObj.setUserName(usrName);
		equInfoShareObj.setPassword(password);
		equInfoShareObj.setSsid(ssid);
		
		//check network connect
		if(!InternetConnection.checkInternetConnection(this)){
			System.out.println("e0411111111");
			AlertDialog.Builder builder = new AlertDialog.Builder(MemberIndexActivity.this);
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
			
			//ad
			if( withAd ){
				// Builds the banner in code and adds it to the layout container before loading a
				// request.
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.BANNER); //广告条尺寸
				
				LinearLayout layout = (LinearLayout)findViewById(R.id.memberIndex_admob_Layout);
				layout.addView(adView); //把AdView 添加到LinearLayout
				
				//请求一个通用广告

				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
	
		
		// The registration id is sent to the server only when startGCM reports "AVAILABLE" and an
		// id comes back.
		MagicLenGCM mgcm = new MagicLenGCM(this);
	    // 掃描手機是否裝有 GCM架構
      if (mgcm.startGCM().equals("AVAILABLE")) {
    	  //取得註冊後獲得的註冊碼
          reg_id = mgcm.getRegistrationId();
      }

      
      //判斷註冊碼是否產生成功
      if (reg_id == null) {
    	  //註冊碼如果沒產生就放空字串
          reg_id = "";
      }
      else{
    	  //連線到server
    	  mhp.sendMobileRegId(serverWebPostUrl + "CloudPowerHttpPostMobileRegIdSetting.php", 
    	  usrName, ssid, reg_id);
      }
	
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		
		// Runs registration on a background thread; its result replaces reg_id after the upload
		// above has already used the earlier value.
		new signGCMServer().execute();
		// Pause and resume are both set to the same current second, so the first timeout check
		// starts from a zero gap.
		operationTimeout.setPauseTime(System.currentTimeMillis() / 1000L);
	    operationTimeout.setResumeTime(System.currentTimeMillis() / 1000L);
		// Example: the first member screen in a process fetches news with the device language
		// code, such as "en", and raises firstLogin to 1; later screens skip this block.
		if(firstLogin <= 0){
			
		    String localLang = Locale.getDefault().getLanguage();
			
			String ret = mhp.getCloudPowerNews(serverWebPostUrl + "CloudPowerHttpPostNewsGet.php", 
		    	      usrName, ssid, localLang, "android");
			// Both an empty reply and "fail" mean there is no news to show.
			if(!ret.equals("") && !ret.equals("fail")){
				AlertDialog.Builder builder = new AlertDialog.Builder(MemberIndexActivity.this);
				builder.setTitle(R.string.news_title);
				builder.setMessage(ret);
				builder.setCancelable(true);
		    	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int id){
			    	}
			    });
				builder.create();
				builder.show();
			}
			firstLogin++;
		}	
		
		// Each device family has both a button and a layout row that open the same list screen,
		// and each finishes this one.
		Button cloudOutletWifiBtn = (Button)findViewById(R.id.cloudOutletWifiButton);
		cloudOutletWifiBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				//activity
				Intent intent = new Intent(MemberIndexActivity.this, CloudOutletWifiDeviceListActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		Button cloudPower2111BTBtn = (Button)findViewById(R.id.cloudPower2111BTButton);
		cloudPower2111BTBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
		//		activity
				Intent intent = new Intent(MemberIndexActivity.this, CloudPower2111BTDeviceListActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
		
		LinearLayout cloudPower2111BTLinearLayout = (LinearLayout)findViewById(R.id.memberIndexCloudPower2111BTLinearLayout);
		cloudPower2111BTLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
	//			activity
				Intent intent = new Intent(MemberIndexActivity.this, CloudPower2111BTDeviceListActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
		
		LinearLayout outletWifiLinearLayout = (LinearLayout)findViewById(R.id.memberIndexCloudOutletWifiLinearLayout);
		outletWifiLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
	//			activity
				
				Intent intent = new Intent(MemberIndexActivity.this, CloudOutletWifiDeviceListActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
		
		//2000
		LinearLayout cloudPower2000BTLinearLayout = (LinearLayout)findViewById(R.id.memberIndexAw2000BTLinearLayout);
		cloudPower2000BTLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
	//			activity
				
				Intent intent = new Intent(MemberIndexActivity.this, CloudPower2000BTDeviceListActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
		
		Button cloudPower2000BTBtn = (Button)findViewById(R.id.memberIndexCloudPower2000BTButton);
		cloudPower2000BTBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
		//		activity
				Intent intent = new Intent(MemberIndexActivity.this, CloudPower2000BTDeviceListActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
		
		Button logoutBtn = (Button)findViewById(R.id.memberIndexLogoutBtn);
		logoutBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				
				// Logout asks for confirmation first, because logout also removes the saved
				// account from the phone.
				AlertDialog.Builder builder = new AlertDialog.Builder(MemberIndexActivity.this);
				builder.setTitle(R.string.logout);
		        builder.setMessage(R.string.account_remove);
		        builder.setCancelable(true);
		    	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int id){
		    			logout();
		    		}
		    	});
		    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int id){
		    			
		    		}
		    	});
				builder.create();
				builder.show();
			}
		});
		
		Button passwordSettingBtn = (Button)findViewById(R.id.memberIndexPasswordSettingBtn);
		passwordSettingBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				passwordSetting();
			}
		});
	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.member_index, menu);
		return true;
	}
	
	/**
	 * Catches IOException from register and prints it, leaving reg_id as it was.
	 */
	public class signGCMServer extends AsyncTask<Void,Integer,Void> {
        protected Void doInBackground(Void... arg0) {
        
            try {
				reg_id = gcm.register(senderId);
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            return null;
        }
	}
	
	/**
	 * Back is routed to exit; other keys use the default handling.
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
		// Same two-second double-press rule as the login screen, but the second press logs out to
		// the login page instead of ending the process. Example: presses at 5000 ms and 6200 ms
		// are 1200 ms apart, so the second one leaves.
		if((System.currentTimeMillis() - exitTime) > 2000){
			Toast.makeText(getApplicationContext(), R.string.press_again_to_quit_program, Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		}
		else{
			goLoginMainPage();
		}
	}
	
	/**
	 * Tells the server to log out, then deletes the local record by id, so MainActivity finds no
	 * saved user and its next successful login inserts a new row.
	 */
	public void logout(){
		mhp.memberLogout(serverWebPostUrl + "CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		//delete data
		long id = myDBOp.getID();
		myDBOp.del(id);
		//activity
		Intent intent = new Intent(MemberIndexActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	public void passwordSetting(){
		Intent intent = new Intent(MemberIndexActivity.this, PasswordSettingActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Unlike logout, this keeps the local record, so the login screen comes back prefilled.
	 */
	public void goLoginMainPage(){
	  	Intent intent = new Intent(MemberIndexActivity.this, MainActivity.class);
  		mhp.memberLogout(serverWebPostUrl + "CloudPowerHttpPostMemberLogout.php", usrName, ssid);
		startActivity(intent);
  		finish();
	}
	
	 @Override
	  protected void onPause(){
	    super.onPause();
	    // Timestamps are whole seconds since the epoch, from milliseconds divided by 1000.
	    operationTimeout.setPauseTime(System.currentTimeMillis() / 1000L);
	  } 
	  
	  @Override
	  protected void onResume(){
	    super.onResume();
	    operationTimeout.setResumeTime(System.currentTimeMillis() / 1000L);
	    // Checked only after the resume time is stored, so the measured gap runs from the last
	    // pause to now.
	    if(operationTimeout.checkTimeout()){
	      Toast.makeText(getApplicationContext(), R.string.operation_timeout, Toast.LENGTH_LONG).show();
	      this.goLoginMainPage();

	    }
	  }
}
