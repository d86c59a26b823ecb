package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Either wraps an existing socket or is itself the connection. wrappedSocket == this marks the
 * second case, and every option and raw stream goes to the chosen socket.
 */
public class SslSocket extends Socket {
	private boolean clientMode, 
    	            allowSessionReuse;
    /**
     * savedTimeout is the read timeout found at construction; soTimeout is the last value the
     * caller set.
     */
    int savedTimeout, soTimeout;
    private SslProtocol protocol;
    private Socket wrappedSocket;
    Object attachment;
    
    public static final boolean ENABLED = true,
                                DISABLED = false;

    public Object getAttachment() {
        return attachment;
    }
    
    public X509Certificate getPeerCertificate() {
    	// While connectionState is 4, no peer certificate is reported and the cipher suite reads
    	// as the null suite.
    	if (protocol.connectionState == 4)
    		return null;
    	return protocol.getSession().peerCert;
    }
    public X509Certificate getLocalCertificate() {
    	return protocol.getSession().signingKey;
    }
    public String getProtocolName() {
    	return "NULL";
    }
    
    public String getCipherSuiteName() {
    	if (protocol.connectionState == 4)
    		return "SSL_NULL_WITH_NULL_NULL";
    	return SslContext.getCipherSuite(protocol.getSession().cipherSuite);
    }
    
    public SessionState getSession() {
    	return protocol.getSession();
    }

    /**
     * Returns the string representation for this Socket
     * Format: SSLSocket[underlying socket]
     */
    public String toString() {
    	return "SSLSocket["+(wrappedSocket == this ? super.toString() : wrappedSocket.toString())+"]";
    }
   
    public boolean getTcpNoDelay() throws SocketException {
        return wrappedSocket == this ? super.getTcpNoDelay() : wrappedSocket.getTcpNoDelay();
    }
    public void setTcpNoDelay(boolean TcpNoDelay) throws SocketException {
        if (wrappedSocket == this)
            super.setTcpNoDelay(TcpNoDelay);
        else
            wrappedSocket.setTcpNoDelay(TcpNoDelay);
    }
    public int getSoLinger() throws SocketException {
        return wrappedSocket == this ? super.getSoLinger() : wrappedSocket.getSoLinger();
    }
    public void setSoLinger (boolean on, int val) throws SocketException {
        if (wrappedSocket == this)
            super.setSoLinger(on, val);
        else
            wrappedSocket.setSoLinger(on, val);
    }
    
    public synchronized int getSoTimeout() throws SocketException {
        return wrappedSocket == this ? super.getSoTimeout() : wrappedSocket.getSoTimeout();
    }
    
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (wrappedSocket == this)
            super.setSoTimeout(timeout);
        else
            wrappedSocket.setSoTimeout(timeout);
        // Recorded only after the socket has accepted the value, so a failed call leaves it
        // unchanged.
        soTimeout = timeout;
    }
    
    public int getLocalPort() {
        return wrappedSocket == this ? super.getLocalPort() : wrappedSocket.getLocalPort();
    }
    
    public int getPort() {
        return wrappedSocket == this ? super.getPort() : wrappedSocket.getPort();	
	}
    
    public InetAddress getLocalAddress() {
        return wrappedSocket == this ? super.getLocalAddress() : wrappedSocket.getLocalAddress();
    }
    
    public InetAddress getInetAddress() {
        return wrappedSocket == this ? super.getInetAddress() : wrappedSocket.getInetAddress();
    }
    
    /**
     * Whether this socket is in client mode.
     */
    public boolean isClientMode() {
        return clientMode;
    }
    
    /**
     * Returns an input stream for this socket.
     */
    public InputStream getInputStream() throws IOException {
    	// Application data goes through the protocol; getRawInputStream reaches the underlying
    	// socket stream.
    	return protocol.getInputStream();
    }
    
    /**
     * Returns an output stream for this socket.
     */
    public OutputStream getOutputStream() throws IOException{
    	return protocol.getOutputStream();
    }

	/**
	 * Close the connection.
	 */
    public void close() throws IOException {
    	// In state 4 the underlying socket is closed directly; otherwise the protocol closes it.
    	if (protocol.connectionState == 4) {
            if (wrappedSocket == this)
                super.close();
            else
                wrappedSocket.close();
    	}    	
    	else
    		protocol.close();
    }

	public void registerParams(SslContext params) throws IOException{
		if (params == null)
			throw new AlertException(1);
		protocol.readStream.initHandshake(params);
    }

  /**
   * Create a SSL socket over an existing socket.
   *
   * @throws IOException if there is a IO exception on the socket.
   */
  public SslSocket(Socket plainSocket, boolean handshakeBegun, SslContext sslParams, boolean clientMode, Object attachment)
    throws SSLiteException, IOException
  {
    // For an unconnected socket getPort returns 0, which then becomes the peer port.
    initSocket(plainSocket, handshakeBegun, sslParams, clientMode, plainSocket.getPort(), attachment);
  }
     
  /**
   * Create a SSL socket and connect to the target host at the given TCP
   * port number.
   *
   * @param host target host
   * @param port target port number
   * @throws IOException if there is a IO exception on the socket.
   */
  public SslSocket(InetAddress host, int port, InetAddress localAddress, int localPort, SslContext sslParams, boolean clientMode, Object attachment)
    throws SSLiteException, UnknownHostException, IOException
  {
    super(host, port, localAddress, localPort);
    initSocket(this, false, sslParams, clientMode, port, attachment);
  }

  /**
   * Create a SSL socket and connect to the target host at the given TCP
   * port number.
   *
   * @param host target host
   * @param port target port number
   * @throws IOException if there is a IO exception on the socket.
   */
  public SslSocket(String host, int port, InetAddress localAddress, int localPort, SslContext sslParams, boolean clientMode, Object attachment)
    throws SSLiteException, UnknownHostException, IOException
  {
    super(host, port, localAddress, localPort);
	initSocket(this, false, sslParams, clientMode, port, attachment);
  }

  /**
   * Create a SSL socket and connect to the target host at the given TCP
   * port number.
   *
   * @param host target host
   * @param port target port number
   * @throws IOException if there is a IO exception on the socket.
   */
  public SslSocket(InetAddress host, int port, SslContext sslParams, boolean clientMode, Object attachment)
    throws SSLiteException, UnknownHostException, IOException
  {
    super(host, port);
    initSocket(this, false, sslParams, clientMode, port, attachment);
  }

  /**
   * Create a SSL socket and connect to the target host at the given TCP
   * port number.
   *
   * @param host target host
   * @param port target port number
   * @throws IOException if there is a IO exception on the socket.
   */
  public SslSocket(String host, int port, SslContext sslParams, boolean clientMode, Object attachment)
    throws SSLiteException, IOException, UnknownHostException
  {
    super(host,port);
	initSocket(this, false, sslParams, clientMode, port, attachment);
  }

  /**
   * Bypasses the protocol and reaches the underlying socket directly.
   */
  final InputStream getRawInputStream() throws IOException {
  	return this == wrappedSocket ? super.getInputStream() : wrappedSocket.getInputStream();
  }

  final OutputStream getRawOutputStream() throws IOException {
  	return this == wrappedSocket ? super.getOutputStream() : wrappedSocket.getOutputStream();
  }
    
  /**
   * Restore the saved timeout, or close the underlying connection.
   */
  final void shutdown(boolean keepAlive) throws IOException {
    // With keepAlive the timeout saved at construction is restored and the connection stays open.
    if (keepAlive)
        setSoTimeout(savedTimeout);
    else if (this == wrappedSocket)
        super.close();
    else
        wrappedSocket.close();
  }

  private void initSocket(Socket plainSocket, boolean handshakeBegun, SslContext sslParams, boolean clientMode, int peerPort, Object attachment) throws AlertException, IOException {
  	if (sslParams == null)
        throw new AlertException(1); // no context

  	this.clientMode = clientMode;
  	// Must be set before the getSoTimeout call below, which delegates through wrappedSocket.
  	this.wrappedSocket = plainSocket; 
  	this.attachment = attachment;
  	this.allowSessionReuse = sslParams.allowSessionReuse;
  	
    // The caller's timeout is read before the 500 ms one is applied, so shutdown(true) can restore
    // it. soTimeout is reset afterwards because setSoTimeout recorded 500.
    savedTimeout = getSoTimeout();
    setSoTimeout(500); 
    soTimeout = savedTimeout;
    
    // Client mode builds a Handshaker, which also gets the peer port, and server mode builds a
    // ServerProtocol. Both receive the negation of allowSessionReuse.
    protocol = clientMode ? new Handshaker  (this, handshakeBegun, sslParams, peerPort, !allowSessionReuse) :
    						 new ServerProtocol(this, handshakeBegun, sslParams, !allowSessionReuse);
  }
}
