/*
 * One playlist entry: duration text, sequence number, segment URL.
 */
package com.smart.comprehensive.mediaplayer;

public class Item {
	String duration; 
	int value;
	PlayUrlInfo playurlinfo = new PlayUrlInfo();
	
}
