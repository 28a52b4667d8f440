/*
 * End-to-end tests that start DownLoadService under Robolectric and speak raw HTTP to it on the
 * fixed PORT, while an Origin on a random loopback port serves the sources. Each test builds a
 * fresh origin and service and destroys both, so the next test can bind PORT again. Asking one url
 * twice shows state that the service keeps between requests.
 */
package com.smart.comprehensive.mediaplayer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What the proxy does, one test each: the service runs as the program starts it and is asked over
 * HTTP as the player asks it, with the source on a small origin that PlayUrlInfo.domain points at.
 */
@RunWith(RobolectricTestRunner.class)
public class DownLoadServiceTest {
	Origin origin;
	DownLoadService service;

	@Before
	public void start() throws IOException {
		origin = new Origin();
		// Makes the /api/tv channel urls built from the domain land on this origin.
		PlayUrlInfo.domain = origin.url("");
		DebugLog.setPrintLog(false);
		service = Robolectric.setupService(DownLoadService.class);
	}

	@After
	public void stop() throws IOException {
		service.onDestroy();
		origin.close();
	}

	static String ask(String url, String headers) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", DownLoadService.PORT)) {
			// The source url is the path after '/'; readAllBytes returns once the proxy closes the
			// connection, which mainloop does after each request.
			socket.getOutputStream().write(("GET /" + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "\r\n").getBytes(ISO_8859_1));
			return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	static String playlist(int first, int count, String end) {
		// Builds count one-second segments numbered from first, as relative segN.ts names; an
		// empty end leaves out ENDLIST.
		StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
		for (int i = first; i < first + count; i++)
			m3u.append("#EXTINF:1,\nseg").append(i).append(".ts\n");
		return m3u.append(end).toString();
	}

	/** The live reply's tail: its three entries from first on, and no ENDLIST. */
	String window(int first) {
		// For example, window(101) expects seg101 to seg103 as absolute /api/tv urls, followed by
		// two extra newlines.
		StringBuilder m3u = new StringBuilder("#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
		for (int i = first; i < first + 3; i++)
			m3u.append("#EXTINF:1,\n").append(origin.url("/api/tv/seg" + i + ".ts")).append("\n");
		return m3u.append("\n\n").toString();
	}

	void awaitFetches(String path, int count) throws InterruptedException {
		// Polls at most 100 times at 50 ms, about five seconds, for background fetches to reach
		// count.
		for (int i = 0; i < 100 && origin.seen(path).size() < count; i++)
			Thread.sleep(50);
		assertTrue(origin.seen(path).size() >= count);
	}

	@Test
	public void stopClosesThePortAndTheLiveRefetch() throws Exception {
		String live = "/api/tv/veryhd.jsp";
		origin.put(live, playlist(0, 2, ""));
		String reply = ask(PlayUrlInfo.domain + live, "");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith(origin.url("/api/tv/seg1.ts") + "\n\n\n"));
		// Without ENDLIST the playlist counts as live, and two fetches after one player request
		// show that the proxy refetches it by itself.
		awaitFetches(live, 2);
		service.onDestroy();
		int fetches = origin.seen(live).size();
		// The count must not grow for 1.5 s after onDestroy, and the port must refuse connections.
		Thread.sleep(1500);
		assertEquals(fetches, origin.seen(live).size());
		try {
			new Socket("127.0.0.1", DownLoadService.PORT).close();
			fail("the port still accepts");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void directStreamIsRelayedFromTheRangeOffsetAndAnEmptyUrlIsNotFound() throws Exception {
		// The assertions expect bytes=4- forwarded upstream, the 206 relayed, the header rewritten
		// as X-Origin:yes and the body 456789.
		origin.put("/movie.mp4", "200", "X-Origin: yes\r\n", "0123456789");
		String reply = ask(origin.url("/movie.mp4"), "Range: bytes=4-\r\n");
		assertTrue(reply, reply.startsWith("HTTP/1.1 206 OK\r\n"));
		assertTrue(reply, reply.contains("\r\nX-Origin:yes\r\n"));
		assertTrue(reply, reply.endsWith("\r\n\r\n456789"));
		List<String> seen = origin.seen("/movie.mp4");
		assertTrue(seen.get(seen.size() - 1).contains("\nRange: bytes=4-\n"));
		assertEquals("HTTP/1.1 404 NOT FOUND\r\n\r\n", ask("", ""));
	}

	@Test
	public void vodPlaylistComesBackWithAbsoluteSegments() throws Exception {
		origin.put("/vod/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n"
				+ "#EXTINF:4,\na.ts\n#EXTINF:3,\n/b/b.ts\n#EXT-X-ENDLIST\n");
		String reply = ask(origin.url("/vod/index.m3u8"), "");
		assertTrue(reply, reply.endsWith("\r\n\r\n#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-MEDIA-SEQUENCE:7\n"
				+ "#EXTINF:4,\n" + origin.url("/vod/a.ts") + "\n#EXTINF:3,\n" + origin.url("/b/b.ts") + "\n#EXT-X-ENDLIST\n\n\n\n"));
	}

	@Test
	public void masterPlaylistFollowsItsFirstVariant() throws Exception {
		// The first variant listed, low, which is also the lower BANDWIDTH, is expected, and high
		// is never fetched.
		origin.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\nlow/index.m3u8\n"
				+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1600000\nhigh/index.m3u8\n");
		origin.put("/low/index.m3u8", playlist(1, 2, "#EXT-X-ENDLIST\n"));
		origin.put("/high/index.m3u8", playlist(1, 2, "#EXT-X-ENDLIST\n"));
		String reply = ask(origin.url("/master.m3u8"), "");
		assertTrue(reply, reply.contains(origin.url("/low/seg1.ts") + "\n#EXTINF:1,\n" + origin.url("/low/seg2.ts")));
		assertTrue(origin.seen("/high/index.m3u8").isEmpty());
	}

	@Test
	public void liveChannelSlidesItsWindowAndKeepsTheCookie() throws Exception {
		String live = "/api/tv/veryhd.jsp";
		// Five segments are served but three are shown, and the window moves one step per request:
		// 100, then 101.
		origin.put(live, "200", "Set-Cookie: sid=42; Path=/\r\n", playlist(100, 5, ""));
		assertTrue(ask(PlayUrlInfo.domain + live, "").endsWith(window(100)));
		assertTrue(origin.seen(live).get(0).matches("(?s)GET /api/tv/veryhd\\.jsp\\?key=\\w+&time=\\d+&id=\\w+ .*"));
		assertTrue(ask(PlayUrlInfo.domain + live, "").endsWith(window(101)));

		// Seven segments and a new cookie; waiting for two background fetches lets the proxy take
		// both in before windows 102 and 103.
		origin.put(live, "200", "Set-Cookie: sid=43\r\n", playlist(100, 7, ""));
		awaitFetches(live, origin.seen(live).size() + 2);
		assertTrue(ask(PlayUrlInfo.domain + live, "").endsWith(window(102)));
		assertTrue(ask(PlayUrlInfo.domain + live, "").endsWith(window(103)));
		List<String> seen = origin.seen(live);
		// No cookie on the first fetch, then sid=42 from the first reply, then sid=43 once it
		// changes; Path is dropped.
		assertFalse(seen.get(0).contains("Cookie"));
		assertTrue(seen.get(1).contains("\nCookie: sid=42\n"));
		assertTrue(seen.get(seen.size() - 1).contains("\nCookie: sid=43\n"));
	}

	@Test
	public void sourceUrlsAreDecoded() throws Exception {
		origin.put("/h.m3u8", playlist(1, 1, "#EXT-X-ENDLIST\n"));
		// The suffix after the url must reach the origin as the headers X-One and X-Two.
		ask(origin.url("/h.m3u8") + "&valvilin:X-One=1lz:X-Two=2", "");
		String request = origin.seen("/h.m3u8").get(0);
		assertTrue(request, request.contains("\nX-One: 1\n") && request.contains("\nX-Two: 2\n"));

		// The HTML page gives the m3u8 url and a cookie in tags, and the proxy fetches that url
		// with the cookie.
		origin.put("/api/tv/cntv.jsp", "<html><body><m3u8>" + origin.url("/c/c.m3u8") + "</m3u8><cookie>c=7</cookie></body></html>");
		origin.put("/c/c.m3u8", playlist(1, 1, "#EXT-X-ENDLIST\n"));
		assertTrue(ask(PlayUrlInfo.domain + "/api/tv/cntv.jsp", "").contains(origin.url("/c/seg1.ts")));
		assertTrue(origin.seen("/c/c.m3u8").get(0).contains("\nCookie: c=7\n"));

		origin.put("/api/tv/brtn.jsp", playlist(1, 1, "#EXT-X-ENDLIST\n"));
		assertTrue(ask(PlayUrlInfo.domain + "/api/tv/brtn.jsp", "").contains(origin.url("/api/tv/seg1.ts")));
		assertTrue(origin.seen("/api/tv/brtn.jsp").get(0).contains("\nReferer: http://itv.brtn.cn/"));
	}

	@Test
	public void redirectIsFollowedAndRemembered() throws Exception {
		// The old url is fetched once in all, the new one once per ask.
		origin.put("/old.m3u8", "302", "Location: " + origin.url("/new/index.m3u8") + "\r\n", "");
		origin.put("/new/index.m3u8", playlist(1, 1, "#EXT-X-ENDLIST\n"));
		assertTrue(ask(origin.url("/old.m3u8"), "").contains(origin.url("/new/seg1.ts")));
		assertTrue(ask(origin.url("/old.m3u8"), "").contains(origin.url("/new/seg1.ts")));
		assertEquals(1, origin.seen("/old.m3u8").size());
		assertEquals(2, origin.seen("/new/index.m3u8").size());
	}

	@Test
	public void debugLogWritesTaggedEntriesOnlyWhenSwitchedOn() throws Exception {
		// Printing is still off from start(), so the first 404 logs nothing under the tag.
		DebugLog.setTag("proxy");
		ask("", "");
		assertTrue(ShadowLog.getLogsForTag("proxy").isEmpty());
		DebugLog.setPrintLog(true);
		ask("", "");
		assertTrue(ShadowLog.getLogsForTag("proxy").stream().anyMatch(entry -> entry.msg.endsWith("url err!!!!")));
	}
}
