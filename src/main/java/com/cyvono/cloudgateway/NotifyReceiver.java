/*
 * Turns incoming Google Cloud Messaging broadcasts into a single status-bar notification.
 * onReceive sorts the intent by message type, stores the receiving context in a field, and hands a
 * text to sendNotification. sendNotification matches that text against a fixed chain of keys,
 * rewrites it into a localized sentence and posts it. The context field is the only state the two
 * methods share, so sendNotification relies on onReceive having set it first. Every notification
 * is posted with id 1, so a new alert replaces the one shown before instead of stacking.
 */
package com.cyvono.cloudgateway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotifyReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive call and read by sendNotification for resources and system services;
	 * it stays null until the first broadcast arrives.
	 */
	Context ctx;
	/**
	 * Fetched again on each sendNotification call, so it holds no state between notifications.
	 */
	NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
    	String msg;
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        // getMessageType reads the type the GCM library attached to the intent. Send errors and
        // server-side deletions get their own branches, and anything else is treated as a data
        // message.
        String messageType = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
        {
        	// The rendered extras bundle goes through the same key matching as data messages,
        	// falling back to the raw text when no key is found.
        	msg = "Send error: " + intent.getExtras().toString();
        	sendNotification(msg);
            
        } 
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
        {
        	msg = "Deleted messages on server: " + intent.getExtras().toString();
        	sendNotification(msg);
        }
        else 
        {
        	// Only the "message" extra is used; a data message without it is dropped with no
        	// notification and no log.
        	msg = intent.getExtras().getString("message");
        	if(msg != null)
        	{
        		sendNotification(msg);
        		// Logged after posting, so this line appears only for messages that reached
        		// sendNotification.
        		Log.d("GCM", "you receive a message: " + msg);
        	}
        }
    }

    /**
     * Builds the notification body from msg and posts it. The chain tests keys with contains in
     * order, and only the first match applies, so a key that is a substring of another must come
     * after it, as each plain "_clear" key follows its "_clear_critical", "_clear_major" and
     * "_clear_minor" forms. Each matched branch splits msg on single spaces and keeps the first
     * two tokens as the device label, so msg must hold at least two space-separated tokens.
     * isInsistent is raised only for each sensor's critical alert and the CO and CH4 major alerts.
     */
    private void sendNotification(String msg) {
    	
    	 //設定在狀態列,通知訊息的Title
    	 boolean isInsistent = false;
         mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
         String msgTitleStr = ctx.getResources().getString(R.string.member_notice) ;
         // The title string serves as the ticker text and, through setLatestEventInfo below, as
         // the expanded title; the timestamp is the moment of posting.
         Notification ntfy = new Notification(R.drawable.new_app_icon, msgTitleStr, System.currentTimeMillis());
         //設定按下通知訊息,要執行的工作
         Intent intent = new Intent(ctx ,MyNotifyShowPageActivity.class);
         // Uses request code 0 and no flags, and the intent carries no extras, so a tap opens
         // MyNotifyShowPageActivity without passing any alert details.
         PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent ,0);	
         
         // Prefix that opens every rewritten sentence, ahead of the two device tokens.
         String yourStr = ctx.getResources().getString(R.string.your_str);
         String msgStr = "";
         String newMsgStr = "";
         String [] tmpArr;
         if(msg.contains("Electrical Overload") == true) //過載
         {
        	 msgStr = ctx.getResources().getString(R.string.electric_overload) ;
        	 tmpArr = msg.split(" ");
             // Example: msg "Living Room Electrical Overload" splits to [Living, Room, Electrical,
             // Overload] and gives yourStr + " Living Room " + the overload text. Tokens after the
             // second are dropped because msgStr replaces them.
             newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("Power Failure Release") == true) //斷電後送電
         {
        	msgStr = ctx.getResources().getString(R.string.failure_release) ;
        	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("is offline") == true) //有斷網
         {
        	 // "is offline" with a space does not match "ble_device_is_offline", which uses
        	 // underscores, so these two branches do not catch the device keys below.
        	 msgStr = ctx.getResources().getString(R.string.is_offline) ;
        	 tmpArr = msg.split(" ");
             newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("is online") == true) //有斷網後接回
         {
         	msgStr = ctx.getResources().getString(R.string.is_online) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_is_offline") == true) //有設備斷網
         {
         	// Device offline and online reuse the same texts as the branches above, so both cases
         	// read the same in the notification.
         	msgStr = ctx.getResources().getString(R.string.is_offline) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_is_online") == true) //有設備斷網後接回
         {
         	msgStr = ctx.getResources().getString(R.string.is_online) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_critical") == true) //溫度critical
         {
         	// The critical temperature figure is a fixed string added to the text, not a value
         	// read from msg. The degree sign is written as a Unicode escape in the pattern.
         	String overTemp = "75" ;
        	msgStr = ctx.getResources().getString(R.string.temperature_is_over) ;
        	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s %s \u00B0C", yourStr, tmpArr[0], tmpArr[1], msgStr, overTemp);
            // FLAG_INSISTENT is added below only when this is set, which makes the sound repeat
            // until the notification is opened or cleared.
            isInsistent = true;
         }
         else if(msg.contains("ble_device_temperature_major") == true) //溫度major
         {
         	// The major, minor, info and every clear level of temperature share the
         	// normal-temperature text and add no figure or insistent flag.
         	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
        	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_minor") == true) //溫度minor
         {
         	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_info") == true) //溫度info
         {
         	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_clear_critical") == true) //溫度clear_critical
         {
         	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_clear_major") == true) //溫度clear_major
         {
         	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_clear_minor") == true) //溫度clear_minor
         {
         	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
         	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_temperature_clear") == true) //溫度clear
         {
        	msgStr = ctx.getResources().getString(R.string.temperature_is_normal) ;
        	tmpArr = msg.split(" ");
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_humidity_critical") == true) //溼度critical
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_over) ;
          String overHumi = "80";
          tmpArr = msg.split(" ");	
          // The percent sign is passed as an argument instead of being written into the pattern,
          // where a bare % would be read as a format specifier.
          newMsgStr = String.format("%s %s %s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr, overHumi, "%");
          isInsistent = true;
         }
         else if(msg.contains("ble_device_humidity_major") == true) //溼度major
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_humidity_minor") == true) //溼度minor
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_humidity_info") == true) //溼度info
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
          tmpArr = msg.split(" ");	
          newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_humidity_clear_critical") == true) //溼度clear_critical
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_humidity_clear_major") == true) //溼度clear_major
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_humidity_clear_minor") == true) //溼度clear_minor
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_humidity_clear") == true) //溼度clear
         {
          msgStr = ctx.getResources().getString(R.string.humidity_is_normal) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
           
         }
         else if(msg.contains("ble_device_co_critical") == true) //CO critical
         {
          msgStr = ctx.getResources().getString(R.string.co_is_over) ;
           // CO uses a different fixed figure for each of critical, major and minor. Only critical
           // and major set isInsistent, so a minor alert sounds once.
           String overCo = "400";
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s %s ppm", yourStr, tmpArr[0], tmpArr[1], msgStr, overCo);
           isInsistent = true;
         }
         else if(msg.contains("ble_device_co_major") == true) //CO major
         {
           String overCo = "150";
           msgStr = ctx.getResources().getString(R.string.co_is_over) ;
           tmpArr = msg.split(" ");	
           newMsgStr = String.format("%s %s %s %s %s ppm", yourStr, tmpArr[0], tmpArr[1], msgStr, overCo);
           isInsistent = true;
         }
         else if(msg.contains("ble_device_co_minor") == true) //CO minor
         {
             String overCo = "70";
             msgStr = ctx.getResources().getString(R.string.co_is_over) ;
             tmpArr = msg.split(" ");	
             newMsgStr = String.format("%s %s %s %s %s ppm", yourStr, tmpArr[0], tmpArr[1], msgStr, overCo);
         }
         else if(msg.contains("ble_device_co_info") == true) //CO info
         {
            msgStr = ctx.getResources().getString(R.string.co_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_co_clear_critical") == true) //CO clear_critical
         {
            msgStr = ctx.getResources().getString(R.string.co_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_co_clear_major") == true) //CO clear_major
         {
            msgStr = ctx.getResources().getString(R.string.co_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_co_clear_minor") == true) //CO clear_minor
         {
            msgStr = ctx.getResources().getString(R.string.co_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_co_clear") == true) //CO clear
         {
            msgStr = ctx.getResources().getString(R.string.co_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_ch4_critical") == true) //CH4 critical
         {
            // CH4 critical and major both repeat the sound; minor, info and the clear levels use
            // the normal CH4 text.
            String overCh4 = "12500";
            msgStr = ctx.getResources().getString(R.string.ch4_is_over) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s %s ppm", yourStr, tmpArr[0], tmpArr[1], msgStr, overCh4);
            isInsistent = true;
         }
         else if(msg.contains("ble_device_ch4_major") == true) //CH4 major
         {
            String overCh4 = "5000";
            msgStr = ctx.getResources().getString(R.string.ch4_is_over) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s %s ppm", yourStr, tmpArr[0], tmpArr[1], msgStr, overCh4);
            isInsistent = true;
         }
         else if(msg.contains("ble_device_ch4_minor") == true) //CH4 minor
         {
             msgStr = ctx.getResources().getString(R.string.ch4_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_ch4_info") == true) //CH4 info
         {
             msgStr = ctx.getResources().getString(R.string.ch4_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_ch4_clear_critical") == true) //CH4 clear_critical
         {
             msgStr = ctx.getResources().getString(R.string.ch4_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_ch4_clear_major") == true) //CH4 clear_major
         {
             msgStr = ctx.getResources().getString(R.string.ch4_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_ch4_clear_minor") == true) //CH4 clear_minor
         {
             msgStr = ctx.getResources().getString(R.string.ch4_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         else if(msg.contains("ble_device_ch4_clear") == true) //CH4 clear
         {
             msgStr = ctx.getResources().getString(R.string.ch4_is_normal) ;
            tmpArr = msg.split(" ");	
            newMsgStr = String.format("%s %s %s %s", yourStr, tmpArr[0], tmpArr[1], msgStr);
         }
         
         // When no key matches (e.g. a send error or deleted messages), the text itself is the body.
         if(newMsgStr.equals("")) newMsgStr = msg;
         // Fills the expanded view with the title, the rewritten body and the tap intent built
         // above.
         ntfy.setLatestEventInfo(ctx, msgTitleStr, newMsgStr, contentIntent);      
         
         //加入一些常用設定
         ntfy.flags |= Notification.FLAG_AUTO_CANCEL; //點選後,下拉訊息即消失
         if(isInsistent == true)
         {
        	 ntfy.flags |= Notification.FLAG_INSISTENT;	//聲音重複
         }
         // Vibration and the default sound apply to every notification; isInsistent only decides
         // whether the sound loops.
         ntfy.defaults |= Notification.DEFAULT_VIBRATE;	 //震動
         ntfy.defaults |= Notification.DEFAULT_SOUND; //聲音                  
         //執行通知
         mNotificationManager.notify(1,ntfy);
    	
    }

}
