/*
 * Turns digit-flag strings into display text: a week mask becomes localized day names, and a port
 * mask becomes port numbers, each followed by a space. Both methods read characters by position
 * and treat only '1' as set.
 */
package com.cyvono.cloudgateway;

import android.content.Context;

public class ResolveData {
	
	/**
	 * Index 0 is Sunday through index 6 Saturday; "0100010" gives the monday string, a space, the
	 * friday string and a space. Fewer than seven characters make the array read throw.
	 */
	public String resolveTimerWeek(String timerWeek, Context context){
		char[] weekData = timerWeek.toCharArray();
		String newStr = new String();
		
		String sunStr = context.getResources().getString(R.string.sunday) + " ";
		String monStr = context.getResources().getString(R.string.monday) + " ";
		String tueStr = context.getResources().getString(R.string.tuesday) + " ";
		String wedStr = context.getResources().getString(R.string.wednesday) + " ";
		String thuStr = context.getResources().getString(R.string.thursday) + " ";
		String friStr = context.getResources().getString(R.string.friday) + " ";
		String satStr = context.getResources().getString(R.string.saturday) + " ";	
		for(int i=0; i<7; i++){
			switch (i) {
			case 0:
				if(weekData[i]=='1'){
					newStr += sunStr;
				}
				break;
			case 1:
				if(weekData[i]=='1'){
					newStr += monStr;
				}
				break;
			case 2:
				if(weekData[i]=='1'){
					newStr += tueStr;
				}
				break;
			case 3:
				if(weekData[i]=='1'){
					newStr += wedStr;
				}
				break;
			case 4:
				if(weekData[i]=='1'){
					newStr += thuStr;
				}
				break;
			case 5:
				if(weekData[i]=='1'){
					newStr += friStr;
				}
				break;
			case 6:
				if(weekData[i]=='1'){
					newStr += satStr;
				}
				break;
			default:
				break;
			}
		}
		return newStr;
	}
	
	/**
	 * Only positions 0 to 3 are read, as ports 1 to 4; cases 4 to 6 fall to default. "1010" gives
	 * "1 3 ". At least four characters are needed.
	 */
	public String resolveSocketPort(String sockPort){
		char[] sockPortData = sockPort.toCharArray();
		String newStr = new String();
		for(int i=0; i<7; i++){
			switch (i) {
			case 0:
				if(sockPortData[i]=='1'){
					newStr += "1 ";
				}
				break;
			case 1:
				if(sockPortData[i]=='1'){
					newStr += "2 ";
				}
				break;
			case 2:
				if(sockPortData[i]=='1'){
					newStr += "3 ";
				}
				break;
			case 3:
				if(sockPortData[i]=='1'){
					newStr += "4 ";
				}
				break;
			default:
				break;
			}
		}
		return newStr;
	}

	
}
