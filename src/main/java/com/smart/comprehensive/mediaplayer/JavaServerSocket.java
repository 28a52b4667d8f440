/*
 * Wraps a java.net.ServerSocket as a Support_ServerSocket that listens only on loopback. setPort
 * must be called before open. accept re-applies the current timeout each time, so setTimeout also
 * works after open.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Support_ServerSocket over java.net.ServerSocket, bound to 127.0.0.1.
 */
public class JavaServerSocket implements Support_ServerSocket {
	ServerSocket serversocket = null;
	int port = 0;
	int timeout = 0;

	public void open() throws IOException {
		// The backlog is 50; a port of 0 lets the system choose, and getPort reports the chosen
		// port.
		serversocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public void close() throws IOException {
		serversocket.close();
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * The accept timeout in ms; 0 waits for ever.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Support_Socket accept() throws IOException {
		serversocket.setSoTimeout(timeout);
		return new JavaSocket(serversocket.accept());
	}

	public int getPort() {
		return serversocket.getLocalPort();
	}

	public String getIp() {
		return serversocket.getInetAddress().getHostAddress();
	}
}
