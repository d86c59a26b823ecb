/*
 * Presents a connection's data as a FileInputStream by forwarding bulk reads and available to the
 * SslConnection, with single-byte reads and skip built on top of the bulk read. After close drops
 * the connection reference, every read or available call fails with IOException.
 */
package com.ibm.sslite;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

final class SessionInputStream extends FileInputStream
{
	private SslConnection connection;
	private byte[] singleByte;
        
	/**
	 * The empty override keeps the FileInputStream finalizer from running, so garbage collection
	 * does not close the connection.
	 */
	protected void finalize(){}
        
	public long skip(long byteCount) throws IOException{
		long skipped = 0;
		while(skipped < byteCount && read() >= 0) skipped++;
                return skipped;
	}
        
	public int available() throws IOException{
		if(connection == null) throw new IOException();
                return connection.available();
	}
        
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException{
		if(connection == null) throw new IOException();
                return connection.read(buffer, offset, length);
	}
        
	/**
	 * singleByte is shared by the whole stream, so the lock keeps concurrent callers from
	 * overwriting each other's byte.
	 */
	public synchronized int read() throws IOException{
		if(read(singleByte, 0, 1) == -1) return -1;
                return singleByte[0] & 0xff;
	}
        
	public int read(byte[] buffer) throws IOException{
		return read(buffer, 0, buffer.length);
	}
        
	public void close() throws IOException{
		SslConnection c;
		if((c = connection) != null){
			// passThrough decides whether the raw input or the protocol layer is closed; clearing
			// connection makes a second close do nothing.
			if(c.passThrough)
				c.input.close();
			else
				c.protocol.close();
			connection = null;
		}
	}
        
	SessionInputStream(SslConnection c) throws IOException{
		// reuse the file descriptor only when the underlying stream is a file stream
		super(c.input instanceof FileInputStream ?
			((FileInputStream)c.input).getFD() : new FileDescriptor());
		connection = c;
		singleByte = new byte[1];
	}
}
