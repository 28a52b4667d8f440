/*
 * Runs the proxy by hand inside a Robolectric test, with logs sent to standard output. The test
 * blocks on the accept thread, so it runs until the service stops.
 */
package com.smart.comprehensive.mediaplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs DownLoadService in Robolectric until it is stopped.
 * mvn -q test -Dtest=ProxyLauncher [-Ddomain=http://127.0.0.1:8000]
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyLauncher {
	@Test
	public void serve() throws Exception {
		ShadowLog.stream = System.out;
		DebugLog.setTag("proxy");
		DebugLog.setPrintLog(true);
		// Without -Ddomain, PlayUrlInfo.domain keeps the value it already has.
		if (System.getProperty("domain") != null)
			PlayUrlInfo.domain = System.getProperty("domain");
		DownLoadService service = Robolectric.setupService(DownLoadService.class);
		// serversocket is already open here, so the port and address printed are the ones actually
		// bound.
		System.out.println("serving on http://" + service.serversocket.getIp() + ":" + service.serversocket.getPort() + "/");
		service.acceptthread.join();
	}
}
