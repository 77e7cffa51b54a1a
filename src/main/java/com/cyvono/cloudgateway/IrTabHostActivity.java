/*
 * Shows a portrait, title-less screen with four tabs, each starting its own activity through an
 * Intent, and opens on the first tab.
 */
package com.cyvono.cloudgateway;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

public class IrTabHostActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ir_tab_host);
		addNewTab(this, TabTvActivity.class, getResources().getString(R.string.tv_str));
		addNewTab(this, TabAcActivity.class, getResources().getString(R.string.ac_str));
		// Both learn tabs share the add_device label, so the appended digit keeps their tags and
		// labels apart.
		addNewTab(this, TabLearn1Activity.class, getResources().getString(R.string.add_device) + "1");
		addNewTab(this, TabLearn2Activity.class, getResources().getString(R.string.add_device) + "2");
		
		getTabHost().setCurrentTab(0);
		getTabHost().requestFocus();
        
	}
	
	// 增加页数
	public void addNewTab(Context context, Class<?> cls, String tabName) {
        Resources res = getResources();
		Intent intent = new Intent().setClass(this, cls);
		// The tab name serves as both tag and label, and every tab gets the same tv_icon drawable.
		TabHost.TabSpec spec = getTabHost().newTabSpec(tabName).setIndicator(tabName,	res.getDrawable(R.drawable.tv_icon)).setContent(intent);
		getTabHost().addTab(spec);
	}
}
