/*
 * Calls M3Uparse and DownLoadServer.senddata directly, with no socket or service, to check url
 * resolution, BANDWIDTH extraction and byte copying.
 */
package com.smart.comprehensive.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The rules that DownLoadServiceTest doesn't reach: urls in other forms, BANDWIDTH's place,
 * bodies of several blocks.
 */
public class M3UparseAndSenddataTest {
	M3Uparse parse = new M3Uparse();

	@Test
	public void makeurlResolvesAgainstTheLastDecodedHttpUrl() {
		// A proxy url holding a percent-encoded source; relative names resolve against the decoded
		// source's directory, root paths against its host, and absolute http or https urls stay
		// unchanged.
		String base = "http://127.0.0.1:9906/http%3A%2F%2Forigin%2Fhls%2Findex.m3u8";
		assertEquals("http://origin/hls/s.ts", parse.makeurl(base, "s.ts"));
		assertEquals("http://origin/root/s.ts", parse.makeurl(base, "/root/s.ts"));
		assertEquals("http://cdn/s.ts", parse.makeurl(base, "http://cdn/s.ts"));
		assertEquals("https://cdn/s.ts", parse.makeurl(base, "https://cdn/s.ts"));
		assertEquals("https://origin/hls/s.ts", parse.makeurl("https://origin/hls/index.m3u8", "s.ts"));
	}

	@Test
	public void parseStreamInfFindsBandwidthAnywhereOrGivesMinusOne() {
		assertEquals(800000, parse.parseStreamInf("#EXT-X-STREAM-INF:BANDWIDTH=800000,PROGRAM-ID=1"));
		assertEquals(1600000, parse.parseStreamInf("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1600000"));
		assertEquals(-1, parse.parseStreamInf("#EXT-X-STREAM-INF:PROGRAM-ID=1"));
		assertEquals(800000, parse.parseStreamInf("#EXT-X-STREAM-INF:CODECS=\"avc1.4d401f,mp4a.40.2\",BANDWIDTH=800000"));
	}

	@Test
	public void senddataCopiesEveryByteAcrossBlocksAndShortReads() {
		// The body is 2 × 5120 + 1000 = 11240 bytes, and byte i holds i mod 256, so misplaced
		// bytes fail the array compare.
		byte[] body = new byte[5120 * 2 + 1000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		ByteArrayInputStream in = new ByteArrayInputStream(body) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most 777 bytes, so senddata must keep reading after short
				// reads.
				return super.read(b, off, Math.min(len, 777));
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(body.length, new DownLoadServer().senddata(out, in));
		assertArrayEquals(body, out.toByteArray());
	}
}
