package com.cyvono.cloudgateway;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Push registration: tells whether GCM can be had and gives this phone's registration id, registering
 * once and keeping the id in SharedPreferences.
 */
public class MagicLenGCM {

	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	Context context;

	public MagicLenGCM(Context context){
		this.context = context;
	}

	public String startGCM(){
		return GoogleCloudMessaging.getInstance(context) != null ? "AVAILABLE" : "UNAVAILABLE";
	}

	public String getRegistrationId(){
		SharedPreferences prefs = context.getSharedPreferences("MagicLenGCM", Context.MODE_PRIVATE);
		String regId = prefs.getString("registration_id", null);
		if (regId == null) {
			try {
				regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
				prefs.edit().putString("registration_id", regId).commit();
			} catch (IOException e) {
				return null;
			}
		}
		return regId;
	}
}
