package com.ibm.sslite;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

final class SessionInputStream extends FileInputStream
{
	private SslConnection context;
	private byte[] singleByte;
        
	protected void finalize(){}
        
	public long skip(long byteCount) throws IOException{
		long skipped = 0;
		while(skipped < byteCount && read() >= 0) skipped++;
                return skipped;
	}
        
	public int available() throws IOException{
		if(context == null) throw new IOException();
                return context.available();
	}
        
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException{
		if(context == null) throw new IOException();
                return context.read(buffer, offset, length);
	}
        
	public synchronized int read() throws IOException{
		if(read(singleByte, 0, 1) == -1) return -1;
                return singleByte[0] & 0xff;
	}
        
	public int read(byte[] buffer) throws IOException{
		return read(buffer, 0, buffer.length);
	}
        
	public void close() throws IOException{
		SslConnection ctx;
		if((ctx = context) != null){
			if(ctx.passThrough)
				ctx.input.close();
			else
				ctx.protocol.close();
			context = null;
		}
	}
        
	SessionInputStream(SslConnection client) throws IOException{
		// reuse the file descriptor only when the underlying stream is a file stream
		super(client.input instanceof FileInputStream ?
			((FileInputStream)client.input).getFD() : new FileDescriptor());
		context = client;
		singleByte = new byte[1];
	}
}
