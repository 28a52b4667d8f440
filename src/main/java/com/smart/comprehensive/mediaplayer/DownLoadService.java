package com.smart.comprehensive.mediaplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The proxy the player connects to: http://127.0.0.1:PORT/<source url>. One thread accepts the
 * player's connections and serves them one at a time with one DownLoadServer, which keeps its
 * state per url across requests.
 */
public class DownLoadService extends Service {
	public static final int PORT = 9906;
	Support_ServerSocket serversocket = null;
	DownLoadServer downloadserver = new DownLoadServer();
	Thread acceptthread = null;
	volatile boolean running = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serversocket = new JavaServerSocket();
		serversocket.setPort(PORT);
		try {
			serversocket.open();
		} catch (IOException e) {
			DebugLog.Error("DownLoadService open err:", e.toString());
			return;
		}
		acceptthread = new Thread() {
			public void run() {
				mainloop();
			}
		};
		acceptthread.start();
	}

	@Override
	public void onDestroy() {
		running = false;
		try {
			serversocket.close();
			if (acceptthread != null)
				acceptthread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		downloadserver.close();
		super.onDestroy();
	}

	private void mainloop() {
		while (running) {
			Support_Socket socket = null;
			try {
				socket = serversocket.accept();
				serve(socket);
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			} finally {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The source url is the request path after its leading '/'; a "Range: bytes=N-" header gives
	 * the offset N, else -1. The player's other headers are not forwarded.
	 */
	private void serve(Support_Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String url = reader.readLine().split(" ")[1].substring(1);
		long range_start = -1;
		String range = "Range: bytes=";
		for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
			if (line.regionMatches(true, 0, range, 0, range.length()) && line.endsWith("-"))
				range_start = Long.parseLong(line.substring(range.length(), line.length() - 1));
		}
		DebugLog.Info("DownLoadService request:", url);
		downloadserver.download(url, null, socket, range_start);
	}
}
