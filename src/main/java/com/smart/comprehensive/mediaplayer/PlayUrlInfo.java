/*
 * Holds a playback URL and its extra request headers, plus static markers and the API domain.
 */
package com.smart.comprehensive.mediaplayer;

import java.util.Map;

public class PlayUrlInfo {
	public static String keyvalue = "&valvilin:";
	public static String splitvalue = "lz:";
	public static String domain = "http://tvapi.example";
	
	String playvideourl = null;
	Map<String,String> extra_httphead = null;
	
}
