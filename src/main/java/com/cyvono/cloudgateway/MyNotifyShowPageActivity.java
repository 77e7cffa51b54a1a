/*
 * Shows the notification page layout in a portrait-only window with no title bar; the title
 * feature is requested before content is set, as Android requires.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

public class MyNotifyShowPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_notify_show_page);
		
	}
}
