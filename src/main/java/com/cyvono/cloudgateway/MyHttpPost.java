/*
 * Every public method is a thin wrapper: it lays out its arguments as alternating field names and
 * values for the single private post, then returns the reply raw or passes it through orFail,
 * toInt or toJsonArray. post builds a UTF-8 form body, sends it with HttpURLConnection on the
 * calling thread after relaxing the StrictMode thread policy, and joins the reply lines with
 * newlines. Apart from versionBase the class keeps no fields, so the calls do not depend on each
 * other or on call order.
 */
package com.cyvono.cloudgateway;

import android.os.Build;
import android.os.StrictMode;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the cloud server's http_post pages. Each method POSTs its arguments as form fields to
 * the url it is given and returns the reply text (as int or JSONArray where callers want those).
 * On failure: "fail" where callers compare the result unguarded, 0 for counts, null elsewhere.
 */
public class MyHttpPost {

	/**
	 * API level that post compares against; only devices above it get the relaxed StrictMode
	 * policy.
	 */
	int versionBase = 8;

	public MyHttpPost(){
	}

	/**
	 * Here the url comes last; cloudPowerDevRegister and cloudPowerDevUnRegister take it third,
	 * and every other method takes it first.
	 */
	public String checkLogin(String user, String password, String url){
		// Raw reply, so callers must be ready for null when the request fails.
		return post(url, "user", user, "password", password);
	}

	public String memberJoin(String url, String email, String password){
		return post(url, "email", email, "password", password);
	}

	public String forgotPassword(String url, String email){
		return post(url, "email", email);
	}

	public String sendMobileRegId(String url, String user, String session, String regId){
		return post(url, "user", user, "session", session, "regId", regId);
	}

	public String getCloudPowerNews(String url, String user, String session, String lang, String platform){
		return orFail(post(url, "user", user, "session", session, "lang", lang, "platform", platform));
	}

	public String memberLogout(String url, String user, String session){
		return post(url, "user", user, "session", session);
	}

	public String memberPassSetting(String url, String user, String session, String oldPassword, String newPassword){
		return orFail(post(url, "user", user, "session", session, "oldPassword", oldPassword, "newPassword", newPassword));
	}

	public String getCloudPowerRegStateBySerialNumberFromServer(String url, String equTypeId, String serial){
		return post(url, "equTypeId", equTypeId, "serial", serial);
	}

	public String getCloudPowerDevShowByUser(String url, String equTypeId, String serial){
		return post(url, "equTypeId", equTypeId, "serial", serial);
	}

	/**
	 * Registration sends the account password, not a session, together with the device's GMT
	 * offset.
	 */
	public String cloudPowerDevRegister(String user, String password, String url, String equTypeId, String serial, String gmtOffset){
		return orFail(post(url, "user", user, "password", password, "equTypeId", equTypeId, "serial", serial, "gmtOffset", gmtOffset));
	}

	public String cloudPowerDevUnRegister(String user, String password, String url, String equTypeId, String serial){
		return post(url, "user", user, "password", password, "equTypeId", equTypeId, "serial", serial);
	}

	public int getCloudPowerNumberOfDevice(String url, String user, String session, String equTypeId){
		// A reply of "3" gives 3, but a failed request or a non-numeric reply also gives 0, so
		// zero devices and failure look the same.
		return toInt(post(url, "user", user, "session", session, "equTypeId", equTypeId));
	}

	public JSONArray getCloudPowerDeviceInfoByUserName(String url, String user, String session, String equTypeId){
		// Null when the request fails or when the reply is not a JSON array, for example an error
		// text.
		return toJsonArray(post(url, "user", user, "session", session, "equTypeId", equTypeId));
	}

	public String sendCloudPowerEquipmentDel(String url, String user, String session, String equTypeId, String serial, String confirm){
		return post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial, "confirm", confirm);
	}

	public String sendCloudPowerActionNotice(String url, String user, String session, String serial, String equTypeId, String action){
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", equTypeId, "action", action);
	}

	public String sendCloudPowerTimezoneSetting(String url, String user, String session, String serial, int equTypeId, String gmtOffset){
		// The int type id is sent as decimal text, the same form the String-typed overloads pass
		// through.
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId), "gmtOffset", gmtOffset);
	}

	public String sendCloudPowerEquPortStateChange(String url, String user, String session, String serial, int equTypeId, String portState, String port){
		// Fields go into the body in the order listed here, so port follows portState even though
		// the parameters put portState first.
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId),
				"portState", portState, "port", port);
	}

	public String sendCloudPowerEquSettingBySerialNumber(String url, String user, String session, String serial, int equTypeId, String name,
			String portState, String voltage, String currentLimit, String electricBill){
		// Sends every setting in one request, so each field must be filled in, even those that are
		// not changing.
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId), "name", name,
				"portState", portState, "voltage", voltage, "currentLimit", currentLimit, "electricBill", electricBill);
	}

	public String getCloudPowerCurrentElectric(String url, String user, String session, String equTypeId, String serial){
		return orFail(post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial));
	}

	public String getCloudPowerKwhUsage(String url, String user, String session, String equTypeId, String serial, String year, String month){
		// Raw reply; CurrentChartGraphActivity reads its first comma-separated field as the
		// month's kWh.
		return post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial, "year", year, "month", month);
	}

	public int getCloudPowerTimerTotalRowsByUserName(String url, String user, String session, String equTypeId, String serial){
		return toInt(post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial));
	}

	public JSONArray getCloudPowerTimerInfoByUserName(String url, String user, String session, String equTypeId, String serial, int startRow, int pageRows){
		// startRow and pageRows page through the timer list and are sent as decimal text.
		return toJsonArray(post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial,
				"startRow", String.valueOf(startRow), "pageRows", String.valueOf(pageRows)));
	}

	public String sendCloudPowerTimerDel(String url, String user, String session, String serial, String timerId, String equTypeId){
		// The field names, not their order, have to match what the server page reads.
		return post(url, "user", user, "session", session, "serial", serial, "timerId", timerId, "equTypeId", equTypeId);
	}

	public String sendCloudPowerTimerAdd(String url, String user, String session, String equTypeId, String serial, String devName,
			String action, String status, String week, String port, String hour, String min,
			String startYear, String startMonth, String startDate, String type){
		// Sixteen name/value pairs; the form body lists them in exactly this order.
		return post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial, "devName", devName,
				"action", action, "status", status, "week", week, "port", port, "hour", hour, "min", min,
				"startYear", startYear, "startMonth", startMonth, "startDate", startDate, "type", type);
	}

	public String sendCloudPowerTimerSetting(String url, String user, String session, String equTypeId, String timerId, String serial,
			String action, String status, String week, String port, String hour, String min,
			String startYear, String startMonth, String startDate, String type){
		// Same fields as sendCloudPowerTimerAdd, except that timerId replaces devName to pick the
		// timer to change.
		return post(url, "user", user, "session", session, "equTypeId", equTypeId, "timerId", timerId, "serial", serial,
				"action", action, "status", status, "week", week, "port", port, "hour", hour, "min", min,
				"startYear", startYear, "startMonth", startMonth, "startDate", startDate, "type", type);
	}

	public String CloudPowerHttpPostBLEDeviceGet(String url, String user, String session, String serial, int equTypeId){
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId));
	}

	public String getBleDeviceInfo(String url, String user, String session, String mac){
		return orFail(post(url, "user", user, "session", session, "mac", mac));
	}

	public String setBleDeviceInfo(String url, String user, String session, String mac, String name){
		return post(url, "user", user, "session", session, "mac", mac, "name", name);
	}

	public String CloudPowerHttpPostBLESensorGet(String url, String user, String session, String serial, int equTypeId){
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId));
	}

	public String CloudPowerHttpPostBLEEventConfigGet(String url, String user, String session, String serial, int equTypeId){
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId));
	}

	public String CloudPowerHttpPostMAPI(String url, String user, String session, String serial, int equTypeId, String msg){
		// msg is form-encoded like every other value, so it may contain spaces, ampersands or
		// non-ASCII text.
		return post(url, "user", user, "session", session, "serial", serial, "equTypeId", String.valueOf(equTypeId), "msg", msg);
	}

	public String CloudPowerHttpPostBleIrCodeGet(String url, String user, String session, String irType, String mac){
		return orFail(post(url, "user", user, "session", session, "irType", irType, "mac", mac));
	}

	public String CloudPowerHttpPostBleIrCodeSet(String url, String user, String session, String irType, String mac, String code){
		return post(url, "user", user, "session", session, "irType", irType, "mac", mac, "code", code);
	}

	public String getCloudPowerFactoryCodeInfoSetting(String url, String user, String session, String equTypeId, String serial){
		return post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial);
	}

	public String setCloudPowerFactoryCodeInfoSetting(String url, String user, String session, String equTypeId, String serial,
			String irType, String code){
		return post(url, "user", user, "session", session, "equTypeId", equTypeId, "serial", serial, "irType", irType, "code", code);
	}

	// POST name=value pairs form-encoded (a null value is sent empty); the reply body, or null on any failure
	private String post(String urlStr, String... namesAndValues){
		// permitAll allows network I/O on the main thread without NetworkOnMainThreadException;
		// the policy stays set on that thread after post returns.
		if (Build.VERSION.SDK_INT > versionBase) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		StringBuilder sb = new StringBuilder();
		try {
			// Arguments are read in pairs; an odd count indexes past the end, and that exception
			// is caught, so the call returns null.
			for (int i = 0; i < namesAndValues.length; i += 2) {
				String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
				// Only values are URL-encoded and names go in as they are: ("user","a
				// b","session","x") becomes "user=a+b&session=x".
				sb.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection urlConn = (HttpURLConnection) new URL(urlStr).openConnection();
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Opening the output stream and writing the body sends the request.
			OutputStream out = urlConn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();

			// For an HTTP error status getInputStream throws, which ends up as a null return.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
			// The builder is reused, so the request body is cleared before the reply is collected.
			sb.setLength(0);
			String line, sep = "";
			while ((line = buffer.readLine()) != null) {
				// Lines are joined with "\n" and no newline is left at the end: a reply of "ok\n"
				// returns "ok", and an empty body returns "".
				sb.append(sep).append(line);
				sep = "\n";
			}
			buffer.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String orFail(String ret){
		// Lets callers compare the result with equals or endsWith without checking for null.
		return ret == null ? "fail" : ret;
	}

	private static int toInt(String ret){
		try {
			// trim lets a reply with surrounding whitespace, such as " 5 ", parse; a null reply
			// throws inside the try and gives 0.
			return Integer.parseInt(ret.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static JSONArray toJsonArray(String ret){
		try {
			// A null reply or text that is not a JSON array throws here and returns null.
			return new JSONArray(ret);
		} catch (Exception e) {
			return null;
		}
	}
}
