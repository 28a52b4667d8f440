/*
 * Adapts a java.net.Socket to Support_Socket, passing close and both streams straight through, so
 * closing the wrapper closes the socket and its streams.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Support_Socket over java.net.Socket.
 */
public class JavaSocket implements Support_Socket {
	Socket socket = null;

	public JavaSocket(Socket socket) {
		this.socket = socket;
	}

	public void close() throws IOException {
		socket.close();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
