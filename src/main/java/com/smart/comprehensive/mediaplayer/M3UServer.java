/*
 * Answers HLS requests with a playlist rebuilt from a parsed remote one. open() parses the URL,
 * follows the first variant of a master playlist and writes the entries back after sendStat. For
 * the is_huasu source it instead serves a window of at most three entries from urllist, which
 * LiveThread refills in the background. urllist is shared with LiveThread under putLock, and
 * getlistcond lets open() and close() end LiveThread's wait early.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class M3UServer{
	LiveThread livethread = null;
	/**
	 * Segments queued for is_huasu playback, oldest first, guarded by putLock.
	 */
	List<Item> urllist = new ArrayList<Item>();
	protected M3Uparse m3uparse = new M3Uparse();
	protected final ReentrantLock putLock = new ReentrantLock();
	protected final Condition download = putLock.newCondition();
	protected final ReentrantLock getlistLock = new ReentrantLock();
	protected final Condition getlistcond  = getlistLock.newCondition();
	int buffersize = 1024 * 5;
	boolean live = true;
	/**
	 * Number of the newest queued item, copied into LiveThread when it is built.
	 */
	int sequence = -1;
	boolean quit_err = false;
	int err_times = 0;
	int readtimeout = 1000 * 10; //10秒
	boolean running = true;
	PlayUrl playurl = null;
	DownLoadServer downloadServer = null;
	boolean is_huasu = false;
	
	public void setparam(PlayUrl playurl,DownLoadServer downloadserver){
		quit_err = false;
	    err_times = 0;
		running = true;
		this.playurl = playurl;
		downloadServer = downloadserver;
		is_huasu =false;
	}
	
	/**
	 * Returns -1 only when no entries could be parsed, which makes DownLoadServer fall back to
	 * streaming. Otherwise it returns 0, even when nothing was written.
	 */
	public int open(Support_Socket socket){
		 DebugLog.Verbose("m3userver playvideo:",playurl.playvideourl);
		 if(!is_huasu){
			 m3uparse.parseStringFromUrl(playurl);

			 // a master playlist: follow only its first variant stream
			 if(m3uparse.hlsList.size() > 0){
				playurl.playvideourl = m3uparse.hlsList.get(0).playurlinfo.playvideourl;
				DebugLog.Info("new hls:",playurl.playvideourl);
				m3uparse.parseStringFromUrl(playurl);				
			 }
			 if(m3uparse.itemList.size() == 0){
			     DebugLog.Error("m3u parse err!!!!!!!!!");
			     return -1;
			 }
        }
		 
		 // The first match copies the parsed entries, records the last sequence number and starts
		 // LiveThread. The number is set before the thread is built because the constructor copies
		 // it. After that is_huasu stays true and later calls skip parsing.
		 if(is_huasu || playurl.playvideourl.startsWith(PlayUrlInfo.domain + "/api/tv/veryhd.jsp")){
			 if(livethread == null){
				 for(int i = 0;i < m3uparse.itemList.size(); i++){
					 urllist.add(m3uparse.itemList.get(i));
				 }
				 sequence = urllist.get(urllist.size() - 1).value;
			     livethread = new LiveThread(this);
			     livethread.start();
			 }
			 is_huasu = true;
		 }

		 ReentrantLock mainLock = putLock;
		 if(is_huasu)
		     mainLock.lock();
		 List<Item> listitem = null;
		 if(is_huasu)
			 listitem = urllist;
		 else
			 listitem = m3uparse.itemList;
		 int s = listitem.size();
	     // This return comes before the try, so it releases the lock itself.
	     if(s == 0){
	    	 DebugLog.Info("hls", ":no play list");
	    	 if(is_huasu)
	    	     mainLock.unlock();
	    	 return 0;
	     }
		 try{
		    StringBuilder senddata = new StringBuilder();
		    senddata.append("#EXTM3U\n");
		    if(m3uparse.duration != -1){
			    senddata.append("#EXT-X-TARGETDURATION:").append(m3uparse.duration).append("\n");
		    }
		    senddata.append("#EXT-X-ALLOW-CACHE:NO\n");
		    if(listitem.size() > 0){
			    senddata.append("#EXT-X-MEDIA-SEQUENCE:").append(listitem.get(0).value).append("\n");
		    }
			     
		    // For is_huasu, at most three entries are written.
		    int l = is_huasu?Math.min(3, listitem.size()):listitem.size();
			for(int i = 0; i < l;i++){
			    Item tmpitem = listitem.get(i);
			    senddata.append("#EXTINF:").append(tmpitem.duration).append(",").append("\n");
			    senddata.append(tmpitem.playurlinfo.playvideourl).append("\n");
			}
			if(!m3uparse.IsLive){
				senddata.append("#EXT-X-ENDLIST\n\n");
			}
			senddata.append("\n");
			senddata.append("\n");
			
			if(is_huasu){
				// While more than three entries remain, each reply drops the oldest one. With
				// items 10 to 14, this reply lists 10, 11 and 12, and the next lists 11, 12 and
				// 13. With three or fewer, LiveThread is woken to refetch and the reply waits 5
				// seconds.
				if(urllist.size() > 3)
				    urllist.remove(0);
				else{
					try{
						getlistLock.lock();
					    getlistcond.signalAll();
					}finally{
						getlistLock.unlock();
					}
					Thread.sleep(1000 * 5);
				}
			}

			if(is_huasu)
			    mainLock.unlock();

			OutputStream outputstream = socket.getOutputStream();
			Map<String,String> header = new HashMap<String,String>();
			// Content-Length counts characters, which matches the bytes from getBytes() when the
			// playlist text is ASCII.
			header.put("Content-Length",Integer.toString(senddata.length()));
            downloadServer.sendStat(socket,200,header);
			outputstream.write(senddata.toString().getBytes());
			outputstream.flush();
		 }catch (Exception e) {
			e.printStackTrace();
		 }finally{
			if(mainLock.isHeldByCurrentThread())
			    mainLock.unlock();
		 }
	     return 0;
	}

	private void mainloop(Support_Socket socket,long timeout) {	
		while (running) {
			ReentrantLock mainLock = putLock;
			PlayUrlInfo playurlinfo = null;
            mainLock.lock();
			if(urllist.size() > 0){
			    playurlinfo = urllist.get(0).playurlinfo;
			    urllist.remove(0);
			}else{
				if(!live){
					mainLock.unlock();
					return;
				}
				try {
					if(!download.await(timeout,TimeUnit.SECONDS)){
						mainLock.unlock();
						return;
					}
					mainLock.unlock();
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mainLock.unlock();
			try {
				DebugLog.Verbose("m3userver down:",playurlinfo.playvideourl);
				URLConnection urlconnect = connect(playurlinfo);
				if (urlconnect == null) {
					DebugLog.Error("m3userver err down:",playurlinfo.playvideourl);
					continue;
				}
			    urlconnect.setReadTimeout(readtimeout);
			    InputStream inputstream  = urlconnect.getInputStream();
			    OutputStream outputstream = socket.getOutputStream();
				if(downloadServer.senddata(outputstream,inputstream) != 0){
				    inputstream.close();
				    DebugLog.Verbose("m3userver send end:");
				    continue;
				}
			}catch (Exception ex) {
				ex.printStackTrace();
				try {
					socket.getOutputStream();
					continue;
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
			break;
		}
    }
	/**
	 * Opens the segment URL with its extra headers and a 5-second connect timeout. Any failure
	 * yields null rather than an exception.
	 */
	public static URLConnection connect(PlayUrlInfo playurlinfo){
		URLConnection urlconnect = null; 
		try {
			URL url = new URL(playurlinfo.playvideourl);
			urlconnect = url.openConnection();
			if (urlconnect != null) {
				if(playurlinfo.extra_httphead != null)
					for(Map.Entry<String,String>  ma :playurlinfo.extra_httphead.entrySet()){
						urlconnect.setRequestProperty(ma.getKey(),ma.getValue());
						DebugLog.Verbose("set header:",ma.getKey(),":",ma.getValue());
					}
			    urlconnect.setConnectTimeout(1000 * 5);
			    urlconnect.connect();
			}
		} catch (Exception e) {
				e.printStackTrace();
				urlconnect = null;
		}
		return urlconnect;
	}
	
	/**
	 * The stop flag is set before getlistcond is signalled, so LiveThread sees it when its wait
	 * ends early. join then blocks until run() returns.
	 */
	public void close(){
	    running = false;
	    if(livethread != null){
	    	livethread.setstop();
	    	try {
	    		getlistLock.lock();
	    	    getlistcond.signalAll();
	    	    getlistLock.unlock();
				livethread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	livethread = null;
	    }
	}

	/**
	 * Background refresher. Its running, sequence, playurl and m3uparse shadow the outer fields,
	 * but urllist in run() is the enclosing server's list.
	 */
	public class LiveThread extends Thread {
		boolean running = true;
		private long update_key_time = -1; //更新密钥时间
	    private long update_Interval_time =  1000 * 60 * 30; //更新密钥间隔30分钟
		protected M3Uparse m3uparse = new M3Uparse();
		private int sequence = -1; 
		private PlayUrl playurl = null;
		M3UServer m3u8server;

		public LiveThread(M3UServer server) {
			m3u8server = server;
			this.sequence = m3u8server.sequence;
			// If clone() returns null, a PlayUrl is rebuilt from baseurl with no headers.
			this.playurl = m3u8server.playurl.clone();
			if(playurl == null)
				this.playurl = new PlayUrl(m3u8server.playurl.baseurl,null);
		}

		public void setstop() {
			running = false;
		}

		public void run() {
			while (running) {
				// The starting deadline of -1 makes the first pass reset the key, and later passes
				// reset it every 30 minutes.
				if( update_key_time < System.currentTimeMillis()){
					playurl.resetkey(null);
					update_key_time = System.currentTimeMillis() + update_Interval_time;
				}
				m3uparse.parseStringFromUrl(playurl);
			    ReentrantLock mainLock = m3u8server.putLock;		
				mainLock.lock();
				// Only entries newer than the last seen number are appended, so overlapping
				// fetches add no duplicates. With sequence 12 and fetched items 11 to 14, items 13
				// and 14 are added and sequence becomes 14.
				for(int i = 0; i < m3uparse.itemList.size();i++){
					Item tmpitem = m3uparse.itemList.get(i);
					if(tmpitem.value > sequence){
						urllist.add(tmpitem);
						sequence = tmpitem.value;
			            DebugLog.Verbose("add new item:",tmpitem.playurlinfo.playvideourl, Integer.toString(tmpitem.value));
					}
				}
				m3u8server.download.signalAll();
				mainLock.unlock();
				try{
					int sleeptime = m3uparse.duration;
					// The wait lasts the playlist's target duration in seconds unless open() or
					// close() signals sooner. A duration of zero or less loops again at once.
					if(sleeptime > 0){
					    ReentrantLock exitLock = m3u8server.getlistLock;
				        Condition exitcond = m3u8server.getlistcond;
						exitLock.lock();
					    exitcond.await(sleeptime,TimeUnit.SECONDS);
					    exitLock.unlock();
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
}
