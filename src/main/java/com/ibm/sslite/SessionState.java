package com.ibm.sslite;

import java.net.InetAddress;

public class SessionState {
  byte[] sessionId, masterSecret;
  int version;
  short cipherSuite;
  X509Certificate peerCert, signingKey;

  SessionState(int contextId, InetAddress peer, int cacheType, int lifetime) { throw new UnsupportedOperationException(); }
  static SessionState allocate(SslContext context, InetAddress peer, int cacheType, int lifetime) { throw new UnsupportedOperationException(); }
  static void install(SessionState session, SslConnection2 connection) { throw new UnsupportedOperationException(); }
  static void uninstall(SessionState session, SslConnection2 connection, boolean clean) { throw new UnsupportedOperationException(); }
}
