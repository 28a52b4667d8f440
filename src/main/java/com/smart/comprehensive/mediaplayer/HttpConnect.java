/*
 * Runs one Apache HttpClient GET per call to getResponseFromUrl and keeps the client, request and
 * response in fields. Callers then read headers and body, and finally call close. A redirect
 * handler subclass records each redirect target, and on success the caller's PlayUrl is rewritten
 * to the last one.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class HttpConnect {
	DefaultHttpClient httpclient = null; 
	HttpGet httpget = null;
	HttpResponse httpresponse = null;
	String Locationurl = null;

	/**
	 * Builds a fresh client on each call and applies the extra headers. Returns true for any
	 * status below 400. A 4xx or 5xx status, or any exception, returns false and leaves the fields
	 * set for close to clear.
	 */
	public boolean getResponseFromUrl(PlayUrl playurl){
		try {
			DebugLog.Info("HttpConnect:",playurl.playvideourl);
			Locationurl = null;
			httpclient = new DefaultHttpClient();
			httpclient.setRedirectHandler(new MyDefaultRedirectHandler());
			httpget = new HttpGet(playurl.playvideourl);
			
			if(playurl.extra_httphead != null)
				for(Map.Entry<String,String>  ma :playurl.extra_httphead.entrySet()){
					httpget.setHeader(ma.getKey(),ma.getValue());
					DebugLog.Info("set header:",ma.getKey(),":",ma.getValue());
				}
			
			httpresponse = httpclient.execute(httpget);
			if(httpresponse.getStatusLine().getStatusCode() < 400){
				if(Locationurl != null)
					playurl.playvideourl = Locationurl;
			    return true;
			}
			DebugLog.Info("getResponseFromUrl:",Integer.toString(httpresponse.getStatusLine().getStatusCode()));		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public InputStream getInputStream(){
		InputStream result = null;
		try {
			result = (httpresponse == null?null:httpresponse.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void close(){
		if (httpclient != null) {
			// Nulling the fields makes a second close do nothing and makes getInputStream and
			// getAllHeaders return null afterwards.
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
			httpget = null;
			httpresponse = null;
		}
	}
	
	public Header[] getAllHeaders(){
		return (httpresponse == null?null:httpresponse.getAllHeaders());
	}

	public void setReadTimeOUt(){}
	
	public String getLocationUrl(){
		return Locationurl;
	}
	
	/**
	 * Inner class so it can write the enclosing Locationurl. With several redirects, the last
	 * target wins.
	 */
	class MyDefaultRedirectHandler extends DefaultRedirectHandler{
		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context)throws ProtocolException {
			URI uri = super.getLocationURI(response, context);
			Locationurl = uri.toString();
			DebugLog.Verbose("Location:",Locationurl);
			return uri;
		}
		
	}
}
