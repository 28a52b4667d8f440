/*
 * Wraps a native function from the "pase" library that turns a time string into a key.
 */
package com.smart.comprehensive.mediaplayer;

public class PaseKey {
	static {
		try {
			System.loadLibrary("pase");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getkey(String input_time) {
		return enc(input_time);
		
	}
	private native String enc(String input_time);
}
