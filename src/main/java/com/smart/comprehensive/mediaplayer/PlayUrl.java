/*
 * Builds a playable URL and its extra HTTP headers from an encoded input string. The constructor
 * splits header pairs off the URL and keeps the result as baseurl. It appends a time-based key for
 * URLs under the API domain. For some sources it then swaps the URL for one read from a fetched
 * page, or adds a Referer.
 */
package com.smart.comprehensive.mediaplayer;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PlayUrl extends PlayUrlInfo implements Cloneable {
	
	/**
	 * setkey rebuilds playvideourl from this each time, so keys never pile up.
	 */
	String baseurl = "";

	public PlayUrl(String url,Map<String,String> header) {
		extra_httphead = header;
		decodeurl(url);
	}
	
	@Override
	public PlayUrl clone() {
		PlayUrl f = null;
		try {
			f = (PlayUrl) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return f;
	}
	/**
	 * A null url keeps the current baseurl and only renews the key and time.
	 */
	public void resetkey(String url) {
		if(url != null) {
			this.baseurl = url;
		}
		DebugLog.Verbose("PlayUrl:resetkey:", this.baseurl);
		if(this.baseurl.startsWith(PlayUrlInfo.domain + "/api/tv/veryhd.jsp")) {
			setkey();
		}
	}
	
	private void setkey() {
		if(baseurl.startsWith(PlayUrlInfo.domain)) {
			
			long now;
			final SntpClient client = new SntpClient();
			// NTP time plus the time elapsed since the reply gives the current network time. If
			// the request fails within 3000 ms, the device clock is used.
			if (client.requestTime("hk.pool.ntp.org", 3000)) {
			    now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			} else {
				now = System.currentTimeMillis();
			}
			
			String time = Long.toString(now);
			PaseKey pasekey = new PaseKey();
			String key = pasekey.getkey(time);
			
			playvideourl = baseurl;
			// Joins with "&" when the URL already has a query, otherwise with "?".
			if(playvideourl.indexOf("?") != -1) {
				playvideourl += "&key="+key+"&time="+time + "&id=YOUR_APP_ID";
			}else {
				playvideourl += "?key="+key+"&time="+time + "&id=YOUR_APP_ID";
			}
			
		}
	}
	private void decodeurl(final String url) {

		// Must run first, because it sets playvideourl and the headers that the source-specific
		// steps use.
		decode_url(url);
		baseurl = playvideourl;
		setkey();
		DebugLog.Verbose("PlayUrl:",playvideourl);

		if(url.startsWith(PlayUrlInfo.domain + "/api/tv/cntv.jsp")) {
			decode_cntvurl(playvideourl);
		} else if(url.startsWith("http://interface.hifuntv.com")) {
			decode_mgtv(playvideourl);
		} else if(url.startsWith(PlayUrlInfo.domain + "/api/tv/brtn.jsp")) {
			decode_brtn(playvideourl);
		}
	}
	


	public void clean() {
		
	}
	/**
	 * Creates the map on first use, and a repeated key overwrites the earlier value.
	 */
	public void setheader(String key, String value) {
		if(extra_httphead == null) {
			extra_httphead = new HashMap<String, String>();
		}
		
		extra_httphead.put(key, value);
	}
	
	private void decode_url(String url) {
		clean();
		int index = url.indexOf(keyvalue);
		if(index != -1) {
			playvideourl = url.substring(0, index);
			String[] para = url.substring(index + keyvalue.length()).split(splitvalue);
			for(int i=0; para != null && i<para.length; i++) {
				index = para[i].indexOf("=");
				if(index != -1) {
					String key = para[i].substring(0, index);
					setheader(key, para[i].substring(index+1));
				}
			}
		} else {
			playvideourl = url;
		}
	}
	
	private void decode_cntvurl(String url) {
		clean();
		try {
			// If the fetch throws, playvideourl keeps its value, and the exception is only
			// printed.
			Document doc = Jsoup.connect(url)
					.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117")
					.timeout(20 * 1000)
					.get();
			if (doc != null) {
				Elements element = doc.select("m3u8");
				playvideourl = element.text();
				
				if(playvideourl != null) { // 解析M3U8格式
					element = doc.select("cookie");
					String str = element.text();
					setheader("Cookie", str);
					setheader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void decode_mgtv(String url) {
		clean();
		HttpConnect httpconnect = new HttpConnect();
		// Requests this object's current URL with its headers. The first url="..." value in the
		// response becomes the new URL.
		if(httpconnect.getResponseFromUrl(this)) {
			InputStream in = httpconnect.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try {
				for(String line = reader.readLine();  line!=null; line = reader.readLine()) {
					int index = line.indexOf("url=\"");
					if(index != -1) {
						playvideourl = line.substring(index+"url=\"".length(), line.indexOf("\"",index+"url=\"".length()) );
						break;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		httpconnect.close();
	}

	private void decode_brtn(String url) {
		setheader("Referer", "http://itv.brtn.cn/images/flowplayer.commercial-3.2.14.swf");
	}
}
