package com.smart.comprehensive.mediaplayer;

import android.os.SystemClock;

import java.net.InetAddress;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Asks an NTP server for the time through commons-net's NTPUDPClient.
 */
public class SntpClient {
	private long ntpTime;
	private long ntpTimeReference;

	/**
	 * True when the server answered within timeout ms; any failure gives false.
	 */
	public boolean requestTime(String host, int timeout) {
		NTPUDPClient client = new NTPUDPClient();
		try {
			client.setDefaultTimeout(Duration.ofMillis(timeout));
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			info.computeDetails();
			ntpTime = info.getReturnTime() + info.getOffset();
			ntpTimeReference = SystemClock.elapsedRealtime();
			return true;
		} catch (Exception e) {
			DebugLog.Info("SntpClient:", e.toString());
			return false;
		} finally {
			client.close();
		}
	}

	/** The server's time in ms when its answer came. */
	public long getNtpTime() {
		return ntpTime;
	}

	/** SystemClock.elapsedRealtime() when the answer came. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}
}
