/*
 * Answers one client request for a playback URL, either with an HLS playlist through M3UServer or
 * by relaying the remote body byte for byte. download() keeps state across calls. A new URL closes
 * the old M3UServer, builds a fresh PlayUrl and resets playstatus, while repeat requests reuse
 * them. The first successful playlist open fixes the URL in m3u mode. If the open fails first, the
 * URL switches to stream mode and mainloop relays it through HttpConnect.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class DownLoadServer {
	/**
	 * State codes for playstatus: none until the first request for a URL decides, then m3u or
	 * stream for the rest of that URL.
	 */
	int none = 0;
	int m3u = 1;
	int stream = 2;
	int playstatus = none;
	PlayUrl playurl = null;
	M3UServer m3userver = null;
	String lastplayurl = "";
 	long update_key_time = 0; //更新密钥时间
 	long update_Interval_time =  1000 * 60 * 30; //更新密钥间隔30分钟
	
	public int download(String url,Map<String,String> header, Support_Socket socket,long range_start){
		if(!lastplayurl.equals(url)){
			lastplayurl = url;
			if(m3userver != null)
				m3userver.close();
			playurl =new PlayUrl(url, header);	
			update_key_time = System.currentTimeMillis() + update_Interval_time;
			m3userver = new M3UServer();
			m3userver.setparam(playurl,this);
			playstatus = none;
		}
		
		// The key refresh is checked only when a request arrives. Once the deadline has passed,
		// resetkey runs and the deadline moves 30 minutes ahead.
		if(playurl != null && update_key_time < System.currentTimeMillis()){
			playurl.resetkey(null);
		    update_key_time = System.currentTimeMillis() + update_Interval_time;
		}

		if (playurl == null || playurl.playvideourl == null || playurl.playvideourl.length() == 0) {
			sendStat(socket,404,null);
			DebugLog.Error("url err!!!!");
			DebugLog.Info("exit downloadserver"); 	
			return 0;
		}

		// A stream decision skips the playlist path, and otherwise any open result but -1 marks
		// the URL as m3u. If open fails on a URL already marked m3u, the request gets no response
		// and the thread waits 3 seconds instead of streaming.
		if(playstatus != stream && ( m3userver == null || m3userver.open(socket) != -1)){
			playstatus = m3u;
		}else{
			if(playstatus != m3u){
				playstatus = stream;	
				mainloop(playurl,socket,range_start);
			}else{
		        try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}
		
		DebugLog.Info("exit downloadserver");
		return 0;
	}
	
	public void close(){
		if(m3userver != null)
			m3userver.close();
	}
	
	public void mainloop(PlayUrl playurl,Support_Socket socket,long range_start){
		HttpConnect httpconnect = new HttpConnect();
	    try{
			DebugLog.Info("down:",playurl.playvideourl);
			// A client byte offset becomes an open-ended Range request, so 5000 gives
			// "bytes=5000-". A value of -1 sends no range.
			if(range_start != -1)
				playurl.setheader("Range","bytes=" + range_start + "-");
			if(httpconnect.getResponseFromUrl(playurl)){	      
				Map<String,String> header = new HashMap<String,String>();
				boolean isnoread = false;
				Header[] hd = httpconnect.getAllHeaders();
				int l = hd.length;
				// Headers are copied from index 1 on. A chunked Transfer-Encoding header is
				// dropped, since senddata writes the body without chunk framing.
				for(int i = 1; i < l;i++){
				    DebugLog.Verbose("mainloop:",hd[i].getName(),":",hd[i].getValue());			    	
				    if(hd[i].getName().equals("Transfer-Encoding") && hd[i].getValue().equals("chunked")){
				    	DebugLog.Verbose("mainloop:","no set");
				    }else{
				    	header.put(hd[i].getName(), hd[i].getValue());
				    }
				}
 
				// The reply always carries status 206 with the reason phrase OK, whatever status
				// the remote server gave.
				sendStat(socket,206,header);
				
				if(isnoread){
					socket.getOutputStream().write("".getBytes("utf-8"));
					socket.getOutputStream().flush();
					return;
				}
				   
			    InputStream inputstream = httpconnect.getInputStream();
				OutputStream outputstream = socket.getOutputStream();
			    senddata(outputstream,inputstream);
				httpconnect.close();
				outputstream.close();
			} 
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }finally{
	    	httpconnect.close();
	    }
	}
	
	public void sendStat(Support_Socket socket,int status,Map<String,String> header){
		String strstatus = "OK";
		try { 
		    OutputStream os = socket.getOutputStream();
		    if(status == 404){
		    	strstatus = "NOT FOUND";
		    }
			os.write(("HTTP/1.1 " + status + " " + strstatus +"\r\n").getBytes("utf-8"));		
			setheader(os,header);
			os.write("\r\n".getBytes("utf-8"));
			os.flush(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendLocation(Support_Socket socket,String desurl,Map<String,String> header){
		try{
			OutputStream os = socket.getOutputStream();
		    os.write("HTTP/1.1 302 OK\r\n".getBytes("utf-8"));	
			setheader(os,header);
		    os.write(("Location: " + desurl + "\r\n").getBytes("utf-8"));
			os.write("Connection: close\r\n".getBytes("utf-8"));
			os.write("Cache-Control: no-cache\r\n".getBytes("utf-8"));
			os.write("\r\n".getBytes("utf-8"));
		    os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void setheader(OutputStream os,Map<String,String> header){
	    if(header != null){
		    for(Map.Entry<String,String> map:header.entrySet()){
			    try {
					os.write((map.getKey() + ":" + map.getValue() + "\r\n").getBytes("utf-8"));
				} catch (IOException e) {
				}
		    }
	    }
	}
	
	/**
	 * Copies in 5120-byte blocks and writes only when the buffer is full, so reads of 4000 and
	 * 1120 bytes produce one 5120-byte write. The partial remainder is written at end of stream.
	 * Returns the bytes written, counting only blocks finished before any IOException.
	 */
	public int senddata(OutputStream outputstream,InputStream inputstream){
		int buffersize = 1024 * 5;
		int offset = 0;
		int length = buffersize;
		byte buffer[] = new byte[buffersize];
		int readsize = 0;
		int sendsize = 0;
 
		try {
			while ((readsize = inputstream.read(buffer, offset, length)) != -1) {
				offset += readsize;
				length -= readsize;
				if (offset == buffersize) {
					outputstream.write(buffer, 0, offset);
					outputstream.flush();
					sendsize += offset;
					offset = 0;
					length = buffersize;
				}	
			}
			outputstream.write(buffer, 0, offset);
			outputstream.flush();
			sendsize += offset;
		} catch (IOException e) {
			e.printStackTrace();
		}	
        DebugLog.Verbose("senddata end");
        return sendsize;
	}
}
