package com.cyvono.cloudgateway;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gives the device time zone's offset from GMT as "+hhmm" text, as whole hours, or as the hour
 * difference from a server's offset.
 */
public class GmtOffset {

	// 取得目前時區與GMT差異時數與分鐘 EX:+0800
	public String getGmtOffset(){
		// The calendar's GMT zone does not change the result, because SimpleDateFormat formats in
		// the default zone, so "Z" gives the local offset.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"),  Locale.getDefault());

	    // Date object
	    Date currentLocalTime = calendar.getTime();

	    // 得到時區與GMT差異時數與分鐘 
	    DateFormat date = new SimpleDateFormat("Z");

	    // 格式化後為"+0800"形式
	    return date.format(currentLocalTime);
	}
	
	// 取得目前時區與GMT差異時數
	public String getGmtHourOffset(){
		String str = getGmtOffset();
		char[] strData = str.toCharArray();
		String gmtOffsetStr = new String();
		
		// For example, "+0800" gives "8", "-1000" gives "-10" and "+0530" gives "5": the minutes
		// are dropped and a plus sign is not kept.
		if(strData[0] == '-'){
			gmtOffsetStr = gmtOffsetStr+ strData[0];
		}
		if(strData[1] != '0'){
			gmtOffsetStr = gmtOffsetStr+ strData[1];
		}
		
		gmtOffsetStr = gmtOffsetStr+strData[2];
		return gmtOffsetStr;
	}

	public String withServerGmtHourOffset(String serverGmtHourOffsetStr){
		// 取得本機GMT時數差異
		String localGmtHourOffset = getGmtHourOffset();
		// 取得伺服器GMT時數差異
		int serverHourOffset = Integer.valueOf(serverGmtHourOffsetStr);
		int localHourOffset = Integer.valueOf(localGmtHourOffset);
		// For example, a local offset of "8" and a server offset of "-5" give "13".
		return String.valueOf(localHourOffset-serverHourOffset);
	}
}
