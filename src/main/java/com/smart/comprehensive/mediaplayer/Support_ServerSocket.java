/*
 * Describes a listening socket: set the port and timeout, open it, accept connections as
 * Support_Socket objects, then close it.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.IOException;

public interface Support_ServerSocket {
	public void open() throws IOException;
	public void close() throws IOException;
	public void setPort(int port);
	public void setTimeout(int timeout);
	public Support_Socket accept() throws IOException;
	public int getPort();
	public String getIp();
}
