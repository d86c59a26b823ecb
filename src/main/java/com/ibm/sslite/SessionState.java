/*
 * Keeps a process-wide, singly linked cache of sessions, and every change to it holds the class
 * lock. allocate walks the list, unlinking expired entries as it goes, and returns a live session
 * that matches context id, cache type and peer, or else a new session that is not yet in the list.
 * install links a session at the head after dropping any entry with the same key. uninstall
 * unlinks one session when a connection ends badly.
 */
package com.ibm.sslite;

import java.net.InetAddress;

/**
 * A negotiated session. Installed sessions form the cache, looked up by context, peer address and
 * cache type (the client passes the peer port) until their lifetime runs out (0: no limit).
 */
public class SessionState {
  byte[] sessionId, masterSecret;
  int version;
  short cipherSuite;
  X509Certificate peerCert, signingKey;
  private int contextId, cacheType;
  private InetAddress peer;
  private long expires;
  private SessionState next;
  private static SessionState cache;

  SessionState(int contextId, InetAddress peer, int cacheType, int lifetime) {
    this.contextId = contextId;
    this.peer = peer;
    this.cacheType = cacheType;
    // Lifetime is in milliseconds; 0 becomes Long.MAX_VALUE, so the expiry test in allocate never
    // removes such a session.
    expires = lifetime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + lifetime;
  }

  static synchronized SessionState allocate(SslContext context, InetAddress peer, int cacheType, int lifetime) {
    long now = System.currentTimeMillis();
    for (SessionState s = cache, prev = null; s != null; s = s.next) {
      // An expired entry is unlinked in place and prev is not moved, so the next surviving entry
      // links to the right node.
      if (s.expires <= now) {
        if (prev == null) cache = s.next; else prev.next = s.next;
        continue;
      }
      if (s.contextId == context.contextId && s.cacheType == cacheType && s.peer.equals(peer))
        return s;
      prev = s;
    }
    return new SessionState(context.contextId, peer, cacheType, lifetime);
  }

  static synchronized void install(SessionState session, SslProtocol connection) {
    for (SessionState s = cache, prev = null; s != null; s = s.next) {
      // replaces an older session with the same key, or this one
      if (s.contextId == session.contextId && s.cacheType == session.cacheType && s.peer.equals(session.peer)) {
        if (prev == null) cache = s.next; else prev.next = s.next;
      } else prev = s;
    }
    session.next = cache;
    cache = session;
  }

  static synchronized void uninstall(SessionState session, SslProtocol connection, boolean clean) {
    // A clean ending keeps the session cached for later reuse; only a connection that failed drops
    // its session.
    if (session == null || clean) return;
    for (SessionState s = cache, prev = null; s != null; prev = s, s = s.next)
      if (s == session) {
        if (prev == null) cache = s.next; else prev.next = s.next;
        return;
      }
  }
}
