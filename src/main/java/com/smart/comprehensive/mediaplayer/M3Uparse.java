/*
 * Fetches an HLS/M3U playlist for a PlayUrl and parses it into segment entries (itemList) or
 * variant streams (hlsList). Parsing also clears IsLive when an end-list tag appears and sets
 * duration from the target-duration tag or the first segment. The first Set-Cookie value found is
 * copied into the PlayUrl's headers. Relative entries are resolved by makeurl, and variant
 * bandwidths are read by parseStreamInf.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class M3Uparse {
	List<Item> itemList = new ArrayList<Item>();
	List<Item> hlsList = new ArrayList<Item>();
	boolean IsLive = true;
	int duration = -1;
	
	
	/**
	 * Resets all four fields first so results never mix with an earlier parse; callers read the
	 * fields after this returns.
	 */
	public void parseStringFromUrl(PlayUrl playurl) {
		itemList.clear();
		hlsList.clear();
		IsLive = true;
		duration = -1;
		boolean b_run = true;
		// Up to three attempts, but b_run is cleared once a response arrives, so an exception
		// while parsing ends the loop without a retry.
		for(int count=0; b_run && count<3; count++) {
			HttpConnect httpconnect = new HttpConnect();
			try {
				if(httpconnect.getResponseFromUrl(playurl)) {
					b_run = false;
				
					{
						Header[] header = httpconnect.getAllHeaders();
						for(int i=1; i<header.length; i++)
						{
							// header values may carry session cookies, so only the name is logged
							DebugLog.Verbose("M3Uparse.parseStringFromUrl:", header[i].getName());
							if(header[i].getName().equals("Set-Cookie"))
							{
								// Keeps only the name=value part before the first semicolon, e.g.
								// "sid=abc; Path=/" becomes "sid=abc".
								playurl.setheader("Cookie", header[i].getValue().replaceAll(";.*", ""));
								break;
							}
						}
					}
					int bandwidth = 0;
					boolean stream_inf = false;
					InputStream in = httpconnect.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					int media_sequence = 1;// EXT-X-MEDIA-SEQUENCE
					// Compares exactly the first seven characters with "#EXTM3U"; the readLine
					// below discards the rest of that line. Any other start leaves both lists
					// empty.
					char buf[] = new char[7];
					reader.read(buf, 0, 7);
					String line = new String(buf);
					
					String extinf = ";";//EXTINF 秒数
					DebugLog.Info("connect url sccuess:", line);
					if(line.equals("#EXTM3U")) {
						line = reader.readLine();// 过滤掉本行
						 
						while((line = reader.readLine()) != null) {
							line = line.replace(" ", ""); // 去掉所有空格
							if(line.startsWith("#EXT-X-TARGETDURATION")) {
								duration = Integer.parseInt(line.substring(line.indexOf(":")+1));
							} else if(line.startsWith("#EXT-X-MEDIA-SEQUENCE")) { 
								media_sequence = Integer.parseInt(line.substring(line.indexOf(":")+1));
							} else if(line.startsWith("#EXT-X-KEY") ) {
								
							} else if(line.startsWith("#EXT-X-ENDLIST")){
								IsLive = false;
							} else if(line.startsWith("#EXT-X-PLAYLIST-TYPE:EVENT")) {
								
							} else if(line.startsWith("#EXTINF")) {
								// Keeps the text between the colon and the first comma, e.g.
								// "#EXTINF:10,title" gives "10".
								extinf = line.substring(line.indexOf(":")+1).replaceAll(",.*", "");
							} else if(line.startsWith("#EXT-X-DISCONTINUITY")) {
								
							} else if(line.startsWith("#EXT-X-STREAM-INF")){
								// continue skips the reset at the loop's end, so the flag reaches
								// the URI line that follows.
								bandwidth = parseStreamInf(line);
								stream_inf = true;
								// the stream URL is expected on the next line
								continue;
							} else if(line.startsWith("#EXT-X-BYTERANGE")) {
								
							}
							
							// A non-empty line that isn't a tag is a URI: a variant if the line
							// before was a stream-inf tag, otherwise a segment.
							if(line.startsWith("#") == false && line.length() > 0) {
								if(stream_inf == true) {
									Item item = new Item();
									
									item.value = bandwidth;
									item.playurlinfo.playvideourl = makeurl(playurl.playvideourl, line);
									hlsList.add(item);
								} else {
									Item item = new Item();
									item.value = media_sequence++;
									item.playurlinfo.playvideourl = makeurl(playurl.playvideourl, line);
									item.playurlinfo.extra_httphead = playurl.extra_httphead;
									item.duration = extinf;
									if(duration == -1) {
										duration = Integer.parseInt(extinf);
									}
									itemList.add(item);
								}
							}
							stream_inf = false;
						}
					}
					httpconnect.close();
					DebugLog.Info("m3u paress end");
				} 
							
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpconnect.close();
			}
		}
	
	}


	public  String makeurl(String baseurl, String url) {
		baseurl = URLDecoder.decode(baseurl);
		String playvideourl = baseurl.substring(Math.max(baseurl.lastIndexOf("http://"), baseurl.lastIndexOf("https://")));
		
		if(url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		
		String ret_url = null;
		if(url.startsWith("/")) {
			int index = playvideourl.indexOf("//")+2;
			index = playvideourl.indexOf("/", index);
			ret_url = playvideourl.substring(0, index);
		} else {
			int index = playvideourl.lastIndexOf("/");
			ret_url = playvideourl.substring(0,index+1);
		}
		DebugLog.Verbose(ret_url, url);
		ret_url += url;

		return ret_url;
	}


	/**
	 * The appended comma ends the last attribute, e.g.
	 * "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000" gives 800000. Returns -1 when there's no
	 * BANDWIDTH.
	 */
	public int parseStreamInf(String line) {
		line += ",";
		
		for(int pos = line.indexOf(":"); pos >= 0;) {
			pos++;
			int n = line.indexOf(",", pos);
			if(n > 0) {
				String value = line.substring(pos, n);
				int eq = value.indexOf("=");
				pos = n;
				if(eq != -1 && value.substring(0, eq).equals("BANDWIDTH")){
					return Integer.parseInt(value.substring(eq+1));
				}
				
			} else {
				return -1;
			}
		}
		return -1;
	}
}
