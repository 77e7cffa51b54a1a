/*
 * Pulls fields out of JSON text listing devices, event rules and status readings, each method
 * parsing its own string argument with org.json. Array methods collect one field per entry,
 * optionally keeping only entries whose bleType matches, and status methods return the value or
 * lapse of the last entry matching a mac and statusType. Parse errors are printed, not thrown.
 * When the text does not parse, the object, unfiltered array and event rule methods return null,
 * filtered arrays come back empty, and status lookups return an empty string.
 */
package com.cyvono.cloudgateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonParser {
	
	private static JSONObject jsonObject;
	private static JSONArray devArray;
	private int parserType = 0;
	
	
	public void setParserType(int parserType){
		this.parserType = parserType;
	}
	
	public JSONObject stringToJsonObject(String data){

		JSONObject retJson = null;
		try {
			retJson = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retJson;
	}
	/**
	 * One slot per entry in array order; if an entry lacks bleType, the array is returned with
	 * that slot and all later ones left null.
	 */
	public String[] getAllbID(String data){
		
		String[] retArr = null;
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			retArr = new String[arrLen];
			for(int i=0;i<arrLen;i++){
				retArr[i] = array.getJSONObject(i).getString("bleType");
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		return retArr;
	}
	public String[] getAllName(String data){
		
		String[] retArr = null;
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			retArr = new String[arrLen];
			for(int i=0;i<arrLen;i++){
				retArr[i] = array.getJSONObject(i).getString("name");
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		return retArr;
	}
	/**
	 * Names are joined with commas while scanning and then split back. A comma follows each match
	 * except at the last index, and split drops a trailing empty piece: entries a(x), b(x), c(y)
	 * with bID x give "a,b," and then {a, b}. Names must not contain commas, since the joined
	 * string is split on them.
	 */
	public String[] getAllNameBybID(String data,String bID){
		
		String[] retArr = null;
		String tmpStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			retArr = new String[arrLen];
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String tmpID = obj.getString("bleType");
				if(tmpID.equals(bID)){
					tmpStr += obj.getString("name");
					if(i<arrLen-1){
						tmpStr += ",";
					}
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty joined string maps to an empty array, because splitting "" would give one empty
		// element.
		if(tmpStr != null){
			retArr = tmpStr.equals("") ? new String[0] : tmpStr.split(",");
		}
		return retArr;
	}
	
	/**
	 * Same as the two-argument form but also requires the entry's integer ready field to equal
	 * ready. Every entry must carry ready, or the scan stops at the first that lacks it.
	 */
	public String[] getAllNameBybID(String data,String bID,int ready){
		
		String[] retArr = null;
		String tmpStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			retArr = new String[arrLen];
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String tmpID = obj.getString("bleType");
				int tmpReady = obj.getInt("ready");
				if(tmpID.equals(bID) && tmpReady == ready){
					tmpStr += obj.getString("name");
					if(i<arrLen-1){
						tmpStr += ",";
					}
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(tmpStr != null){
			retArr = tmpStr.equals("") ? new String[0] : tmpStr.split(",");
		}
		return retArr;
	}
	
	public String[] getAllMac(String data){
	
		String[] retArr = null;
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			retArr = new String[arrLen];
			for(int i=0;i<arrLen;i++){
				retArr[i] = array.getJSONObject(i).getString("mac");
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		return retArr;
	}
	
	/**
	 * Same comma join and split as getAllNameBybID, collecting mac instead of name.
	 */
	public String[] getAllMacBybID(String data,String bID){
		
		String[] retArr = null;
		String tmpStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String tmpID = obj.getString("bleType");
				if(tmpID.equals(bID)){
					tmpStr += obj.getString("mac");
					if(i<arrLen-1){
						tmpStr += ",";
					}
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(tmpStr != null){
			retArr = tmpStr.equals("") ? new String[0] : tmpStr.split(",");
		}
		return retArr;
	}
	
	/**
	 * Keeps entries of the given bleType whose integer lapse is below 60, so lapse 59 passes and
	 * 60 does not. lapse is read from every entry before the bleType test, so each entry must
	 * carry it.
	 */
	public String[] getAllMacBybID(String data,String bID,int ready){
		
		String[] retArr = null;
		String tmpStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String tmpID = obj.getString("bleType");
				int lapse = obj.getInt("lapse");
				if(tmpID.equals(bID) && lapse < 60){
					tmpStr += obj.getString("mac");
					if(i<arrLen-1){
						tmpStr += ",";
					}
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(tmpStr != null){
			retArr = tmpStr.equals("") ? new String[0] : tmpStr.split(",");
		}
		return retArr;
	}
	
	public MyEventConfigObject[] getEventConfigToEventObject(String data){
		
		System.out.println("data: "+data);
		MyEventConfigObject[] myEventConfigObject = null;
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			myEventConfigObject = new MyEventConfigObject[arrLen];
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				int index = obj.getInt("index");
				System.out.println("index: "+index);
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		return myEventConfigObject;
	}
	
	/**
	 * Each entry must carry all seven fields, since they are read before the mac test and a
	 * missing one ends the scan with null returned. Matches fill a full-length scratch array
	 * counted by j and are then copied into an exact-size result: 5 entries with 2 matching give a
	 * length-2 array.
	 */
	public MyEventConfigObject[] getEventConfigToEventObjectByMac(String data,String mac){
		
		System.out.println("data: "+data);
		MyEventConfigObject[] myEventConfigObjectRet = null;
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			MyEventConfigObject[] myEventConfigObject = new MyEventConfigObject[arrLen];
			int j = 0;
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				int index = obj.getInt("index");
				String tmpMac = obj.getString("mac");
				int enabled = obj.getInt("enabled");
				int eventType = obj.getInt("eventType");
				int eventCmpr = obj.getInt("eventCmpr");
				int eventValue = obj.getInt("eventValue");
				int actType = obj.getInt("actType");
				if(mac.equals(tmpMac)){
					myEventConfigObject[j] = new MyEventConfigObject(
							index,
							enabled,
							mac,
							eventType,
							eventCmpr,
							eventValue,
							actType);
					j++;
				}
			}
			myEventConfigObjectRet = new MyEventConfigObject[j];
			for( int i=0;i<j;i++){
				myEventConfigObjectRet[i]  = myEventConfigObject[i];
			}
			
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		return myEventConfigObjectRet;
	}
	
	/**
	 * Scans every entry, so when several share the mac and statusType "4" the last one's
	 * statusValue wins. Each entry must have mac and statusType.
	 */
	public String getTempByMac(String data,String mac){
		
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("4") ){
					retStr = obj.getString("statusValue");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * As getTempByMac, but for statusType "6".
	 */
	public String getHumiByMac(String data,String mac){
	
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("6") ){
					retStr = obj.getString("statusValue");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * Returns the lapse field of the last entry for mac with statusType "4", read as a string.
	 */
	public String getTempLapseByMac(String data,String mac){
		
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("4") ){
					retStr = obj.getString("lapse");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * As getTempLapseByMac, but for statusType "6".
	 */
	public String getHumiLapseByMac(String data,String mac){
		
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("6") ){
					retStr = obj.getString("lapse");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * statusValue of the last entry for mac with statusType "7".
	 */
	public String getCoByMac(String data,String mac){
		
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("7") ){
					retStr = obj.getString("statusValue");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * statusValue of the last entry for mac with statusType "8".
	 */
	public String getCh4ByMac(String data,String mac){
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("8") ){
					retStr = obj.getString("statusValue");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
	
	/**
	 * lapse of the last entry for mac with statusType "7".
	 */
	public String getCoLapseByMac(String data,String mac){
		String retStr = new String();
		try{
			JSONArray array = new JSONArray(data);
			int arrLen = array.length();
			for(int i=0;i<arrLen;i++){
				JSONObject obj = array.getJSONObject(i);
				String getMac = obj.getString("mac");
				String getStatusType = obj.getString("statusType");
				if(mac.equals(getMac) && getStatusType.equals("7") ){
					retStr = obj.getString("lapse");
				}
			}
		}	catch (JSONException e) {
			e.printStackTrace();
		}
		if(retStr == null){
			retStr = "";
		}
		return retStr;
	}
}
