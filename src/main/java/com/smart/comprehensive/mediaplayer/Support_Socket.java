/*
 * Describes one accepted connection as input and output byte streams that can be closed.
 */
package com.smart.comprehensive.mediaplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Support_Socket {
	public void close() throws IOException;
	public InputStream getInputStream() throws IOException;	  
	public OutputStream getOutputStream() throws IOException;
}
