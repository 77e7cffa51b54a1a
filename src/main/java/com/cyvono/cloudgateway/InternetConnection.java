package com.cyvono.cloudgateway;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

/**
 * Network checks used before talking to the cloud server.
 */
public class InternetConnection {

	public static boolean checkInternetConnection(Context context){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// true when the host name resolves
	public static boolean checkInternetConnectionByName(String host){
		try {
			InetAddress.getByName(host);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
