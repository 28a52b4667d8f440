/*
 * Static logging wrapper over android.util.Log. Each level method writes only after
 * setPrintLog(true), uses the tag last passed to setTag, and joins its arguments after a bracketed
 * GMT timestamp.
 */
package com.smart.comprehensive.mediaplayer;

import android.util.Log;

import java.util.Date;

public class DebugLog {
	private static boolean printlog = false;
    private static String TAG = "";
	
    public static void setTag(String tag){
    	TAG = tag;
    }
    public static void setPrintLog(boolean enable){
    	printlog = enable;
    }
    
	public static void Verbose(String ...message){
		if(printlog)
			Log.v(TAG,getmessage(message));
	}
	
	public static void Info(String ...message){
		if(printlog)
			Log.i(TAG,getmessage(message));
	}
	
	public static void Error(String ...message){
		if(printlog)
			Log.e(TAG,getmessage(message));
	}
	
	public static void Warn(String ...message){
		if(printlog)
			Log.w(TAG,getmessage(message));
	}
	
	private static String getmessage(String ...message){
		StringBuilder result = new StringBuilder("");
		// With no arguments the message is an empty string and carries no timestamp.
		if(message != null && message.length > 0){
			result.append("[").append((new Date()).toGMTString()).append("]");
			for(String s : message){
				result.append(s);
			}
		}
		return result.toString();
	}
}
