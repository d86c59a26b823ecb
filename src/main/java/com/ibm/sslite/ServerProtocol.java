/*
 * Runs the server side of the handshake as a state machine fed by processRecord. Each incoming
 * message is accepted only when its bit is set in pendingFlags. Its handler adds it to the
 * transcript, answers it, and sets the bits for what may come next. SSL 3.0/TLS goes through
 * handleHello, handleKeyExchange, CertificateVerify and Finished; SSL 2.0 goes through
 * handleV2Hello, handleMasterKey, sendV2Verify and handleClientFinished using raw records. The
 * temporary key that handleHello keeps in numbers is used up by handleKeyExchange. Results are 0
 * to go on, -1 when a send fails, and otherwise a TLS alert description such as 10 or 40.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The server side: waits for the client's hello (SSL 2.0 form or SSL 3.0/TLS form) and answers.
 * pendingFlags holds the messages expected next: 2 hello, 4 client Certificate (SSL 2.0:
 * CLIENT-MASTER-KEY), 8 ClientKeyExchange, 0x20 CertificateVerify, 1 ChangeCipherSpec,
 * 16 Finished (SSL 2.0: CLIENT-FINISHED), 0x40 handshake done.
 */
class ServerProtocol extends SslProtocol {

  ServerProtocol(SslSocket socket, boolean closeOnFinish, SslContext context, boolean synchronousIO) throws SSLiteException, IOException {
    performHandshake(socket, closeOnFinish, 1, context, synchronousIO);
  }

  /**
   * First call: wait for the client's hello; a context with no protocol enabled runs the
   * connection without SSL (state 4). On a finished connection: a HelloRequest, with the given
   * context (null: the current one).
   */
  synchronized int initHandshake(SslContext context) {
    if (pendingFlags == 0 && connectionState == 0) {
      if (handler.getProtocolVersion() == 0) {
        connectionState = 4;
        readStream.passThrough = true;
      } else
        pendingFlags = 2;
      return 0;
    }
    if (pendingFlags != 0x40)
      return 0;
    if (context != null)
      handler = context;
    // Flag 2 is set before the HelloRequest goes out, so the client's new hello will be accepted.
    pendingFlags = 2;
    connectionState = 0;
    // A HelloRequest is type 0 with an empty body; the buffer holds only its 4-byte header.
    return sendHandshakeRecord(0, new byte[4], 0, 0, true);
  }

  int processRecord(byte[] data, byte type, int offset, int length, int mode) {
    try {
      // Mode 0 carries SSL 2.0 messages, which have their own type codes; the other modes carry
      // 3.0/TLS handshake messages.
      if (mode == 0) {
        switch (type) {
          case 1: // CLIENT-HELLO
            if ((2 & pendingFlags) != 0)
              return handleHello(data, offset, length, true);
            break;
          case 2: // CLIENT-MASTER-KEY
            if ((4 & pendingFlags) != 0)
              return handleMasterKey(data, offset, length);
            break;
          case 3: // CLIENT-FINISHED
            if ((16 & pendingFlags) != 0)
              return handleClientFinished(data, offset, length);
            break;
        }
        return 10;
      }
      switch (type) {
        case 1: // ClientHello, also on a finished connection (renegotiation)
          // Mask 0x42 accepts a hello either while one is awaited or after the handshake has
          // finished.
          if ((0x42 & pendingFlags) != 0)
            return handleHello(data, offset, length, false);
          break;
        case 11: // Certificate
          if ((4 & pendingFlags) != 0) {
            if ((mode = parseCertificates(data, offset, length)) != 0)
              return mode;
            // The Certificate joins the transcript only after it has parsed without error.
            appendToBuffer(data, offset, length);
            pendingFlags = 8;
            return 0;
          }
          break;
        case 16: // ClientKeyExchange
          if ((8 & pendingFlags) != 0)
            return handleKeyExchange(data, offset, length);
          break;
        case 15: // CertificateVerify
          if ((0x20 & pendingFlags) != 0) {
            X509Certificate cert = pendingSession.peerCert;
            // The hash is taken before this message joins the transcript, because the signature
            // covers only the messages before it.
            byte[] hash = computeVerifyData(null, null, 0, cert.keyType == 1);
            int size = CryptoUtil.readInt(data, offset + 4, 2);
            // The body is a 2-byte length followed by the signature, which must fill the message.
            // SSL 3.0 has no decrypt_error alert, so it gets 40 instead of 51.
            if (size != length - 6 || !cert.verifyBlock(hash, 0, hash.length, 0, data, offset + 6, size))
              return protocolVersion == 769 ? 51 : 40;
            appendToBuffer(data, offset, length);
            // Keys are derived only after the client has proven its key.
            deriveKeys();
            pendingFlags = 1;
            return 0;
          }
          break;
        case 20: // Finished
          if ((16 & pendingFlags) != 0) {
            if ((mode = verifyFinished(data, offset, length)) == 0) {
              // On a valid Finished, the handshake state is reset, marked done, and the session is
              // installed for resumption.
              reset();
              pendingFlags = 0x40;
              SessionState.install(pendingSession, this);
            }
            return mode;
          }
          break;
      }
    } catch (Exception e) {
      // Any exception becomes a handshake failure, and its cause is kept in lastError.
      lastError = e;
      return 40;
    }
    return 10;
  }

  /** A no_certificate warning (SSL 3.0) in place of the client's Certificate. */
  int processAlert(int level, int description) {
    // Allowed only while a Certificate is awaited and the handler accepts an unauthenticated
    // client; key exchange then comes next.
    if (description == 41 && (4 & pendingFlags) != 0) {
      try {
        if (handler.handleNoPeerAuthentication(peer)) {
          pendingFlags = 8;
          return 0;
        }
      } catch (Exception e) {
        lastError = e;
      }
    }
    return 40;
  }

  /**
   * The client hello: v2 for the SSL 2.0 form (type, version, spec/id/challenge lengths, 3-byte
   * cipher specs, session id, challenge), else the SSL 3.0/TLS form.
   */
  private int handleHello(byte[] data, int offset, int length, boolean v2) throws Exception {
    int version, specs, specLength, idOffset, idLength, step;
    // In the SSL 2.0 form, the version is at 1, the cipher-spec, session-id and challenge lengths
    // are at 3, 5 and 7, and the data starts at 9.
    if (v2) {
      version = CryptoUtil.readInt(data, offset + 1, 2);
      specLength = CryptoUtil.readInt(data, offset + 3, 2);
      idLength = CryptoUtil.readInt(data, offset + 5, 2);
      specs = offset + 9;
      idOffset = specs + specLength;
      step = 3;
    } else {
      // In the 3.0/TLS form, after the 4-byte header, come the version, the 32-byte random at 6,
      // and the session id length at 38.
      version = CryptoUtil.readInt(data, offset + 4, 2);
      idLength = data[offset + 38];
      idOffset = offset + 39;
      specLength = CryptoUtil.readInt(data, idOffset + idLength, 2);
      specs = idOffset + idLength + 2;
      step = 2;
    }
    // Picks the highest version that both sides allow: 769 (3.1), then 768 (3.0), and 512 only for
    // an SSL 2.0 hello. For example, a client asking for 0x0302 with TLS enabled gets 769.
    protocolVersion = version >= 769 && handler.tls1Enabled ? 769 : version >= 768 && handler.ssl3Enabled ? 768 : v2 && handler.ssl2Enabled ? 512 : 0;
    if (protocolVersion == 0) {
      protocolVersion = version >= 769 ? 769 : 768;
      return 40;
    }
    // a session this context installed, named by the hello
    SessionState cached = null;
    if (idLength > 0 && handler.resumeEnabled) {
      cached = SessionState.allocate(handler, remoteAddress, 0, handler.timeouts[1]);
      int i = idLength;
      // A cached session counts only if it has the same id length, the same id bytes and the same
      // version, and the handler agrees.
      if (cached.sessionId == null || cached.sessionId.length != idLength || cached.version != protocolVersion)
        cached = null;
      else
        while (--i >= 0)
          if (cached.sessionId[i] != data[idOffset + i])
            cached = null;
      if (cached != null && !handler.acceptSession(peer))
        cached = null;
    }
    if (protocolVersion == 512)
      return handleV2Hello(data, offset, specs, specLength, idOffset + idLength, cached);

    // the first suite of the context's list that the client offers and the server's key serves
    if (cached != null && !offers(data, specs, specLength, step, cached.cipherSuite))
      cached = null;
    short[] suites = handler.cipherSuiteIds;
    short suite = 0;
    X509Certificate key = null;
    search:
    for (int i = 0; cached == null && i < suites.length; i++) {
      // A zero top half of getCS means the suite needs no server key. Otherwise each byte of the
      // top half names a key type, and type 1, or type 2 when the 0xF00 field is not 256, must
      // find a private certificate.
      int cs = getCS(suites[i]);
      if (!offers(data, specs, specLength, step, suites[i]))
        continue;
      if ((cs >>> 16) == 0) {
        suite = suites[i];
        break;
      }
      for (int types = cs >>> 16; types != 0; types >>>= 8) {
        int type = types & 0x7F;
        if ((type == 1 || type == 2 && (cs & 0xF00) != 256)
            && (key = handler.findPrivateCertificate(peer, null, 0, 0, type == 1 ? 1 : 0, (cs & 0x1000) != 0)) != null) {
          suite = suites[i];
          break search;
        }
      }
    }
    if (suite == 0 && cached == null)
      return 40;

    // The hello joins the transcript only once a suite or a session has been chosen.
    appendToBuffer(data, offset, length);
    if (v2) {
      setPeerRandom(data, idOffset + idLength, CryptoUtil.readInt(data, offset + 7, 2));
    } else {
      setPeerRandom(data, offset + 6, 32);
      // The first four bytes of the client random, read as unsigned seconds, are passed to the
      // handler in milliseconds.
      handler.onSessionExpired(peer, (CryptoUtil.bytesToInt(data, offset + 6, 4) & 0xffffffffL) * 1000L);
    }
    generateRandom();
    if (cached != null) {
      pendingSession = cached;
    } else {
      pendingSession = new SessionState(handler.contextId, remoteAddress, 0, handler.timeouts[1]);
      // A new session gets a random 32-byte id, and the handler may still refuse it.
      CryptoUtil.randomBytes(pendingSession.sessionId = new byte[32], 0, 32);
      pendingSession.version = protocolVersion;
      pendingSession.cipherSuite = suite;
      pendingSession.signingKey = key;
      if (!handler.handleSession(peer, pendingSession))
        return 40;
    }

    // ServerHello
    byte[] id = pendingSession.sessionId;
    // The buffer takes 42 + id length bytes: a 4-byte header, 2 bytes of version, 32 of random, 1
    // of id length, the id, 2 bytes of suite and 1 byte of compression.
    int start = appendToBuffer(null, 0, 42 + id.length);
    byte[] buffer = handshakeBuffer;
    buffer[start + 4] = (byte)(protocolVersion >>> 8);
    buffer[start + 5] = (byte)protocolVersion;
    System.arraycopy(randoms[1], 0, buffer, start + 6, 32);
    buffer[start + 38] = (byte)id.length;
    System.arraycopy(id, 0, buffer, start + 39, id.length);
    buffer[start + 39 + id.length] = (byte)(pendingSession.cipherSuite >>> 8);
    buffer[start + 40 + id.length] = (byte)pendingSession.cipherSuite;
    if (sendHandshakeRecord(2, buffer, start, 38 + id.length, cached != null) != 0)
      return -1;
    if (cached != null) {
      // abbreviated handshake: the server's Finished comes first
      deriveKeys();
      pendingFlags = 1;
      return sendFinished(true);
    }
    if (key != null && sendCertificate() != 0)
      return -1;

    int cs = getCS(suite);
    // Sent for any key exchange other than RSA, and for RSA suites with the 0x1000 flag whose
    // certificate modulusLength is above 64.
    if ((cs & 0xF00) != 256 || (cs & 0x1000) != 0 && key.modulusLength > 64) {
      // ServerKeyExchange: a temporary 512-bit RSA key, or Diffie-Hellman p, g and Ys
      BigInteger[] values;
      if ((cs & 0xF00) == 256) {
        // numbers keeps the temporary private key for handleKeyExchange; only n and e are sent.
        numbers = CryptoUtil.generateRSAKeys(64, true, true);
        values = new BigInteger[] { numbers[0], numbers[2] };
      } else {
        // A new group is made for each handshake using DSA parameter generation: p is 512 bits
        // with the 0x1000 flag and 1024 bits otherwise.
        BigInteger[] group = CryptoUtil.generateDSAKeys((cs & 0x1000) != 0 ? 64 : 128, null);
        numbers = CryptoUtil.generateDhKeys(group[0], group[2], 0, false);
        values = new BigInteger[] { group[0], group[2], numbers[2] };
      }
      // There is room for three values of up to 128 bytes each, plus their 2-byte lengths.
      byte[] params = new byte[6 + 3 * 130];
      int size = 0;
      for (int i = 0; i < values.length; i++) {
        byte[] value = values[i].toByteArray();
        // Drops the sign byte from toByteArray, so each value goes out unsigned behind its 2-byte
        // length.
        int skip = value[0] == 0 && value.length > 1 ? 1 : 0;
        params[size++] = (byte)((value.length - skip) >>> 8);
        params[size++] = (byte)(value.length - skip);
        System.arraycopy(value, skip, params, size, value.length - skip);
        size += value.length - skip;
      }
      byte[] signature = null;
      if (key != null) {
        // Suites without a server key send the parameters unsigned.
        byte[] hash = hashServerParams(params, 0, size, null, 0, key.keyType == 1);
        signature = key.cipherBlock(hash, 0, hash.length, key.keyType == 0 ? 0 : 16777216);
      }
      int n = size + (signature == null ? 0 : 2 + signature.length);
      start = appendToBuffer(null, 0, 4 + n);
      System.arraycopy(params, 0, handshakeBuffer, start + 4, size);
      if (signature != null) {
        handshakeBuffer[start + 4 + size] = (byte)(signature.length >>> 8);
        handshakeBuffer[start + 5 + size] = (byte)signature.length;
        System.arraycopy(signature, 0, handshakeBuffer, start + 6 + size, signature.length);
      }
      if (sendHandshakeRecord(12, handshakeBuffer, start, n, false) != 0)
        return -1;
    }

    pendingFlags = 8;
    // A CertificateRequest is sent only by a server that authenticated itself.
    if (handler.clientAuthEnabled && key != null) {
      // CertificateRequest: certificate types, then the names the context's stores accept
      byte[] names = new byte[0];
      for (int i = 0; i < handler.sessionCount; i++) {
        byte[] more = handler.sessions[i].getAcceptedIssuers();
        if (more != null) {
          // Arguments are evaluated left to right: the first argument is the old array, while
          // names.length - more.length reads the new array and so equals the old length.
          System.arraycopy(names, 0, names = new byte[names.length + more.length], 0, names.length - more.length);
          System.arraycopy(more, 0, names, names.length - more.length, more.length);
        }
      }
      // RSA key exchange suites ask for both certificate types 1 and 2; other suites ask for one
      // type, chosen by the server key's type.
      int types = (cs & 0xF00) == 256 ? 2 : 1;
      start = appendToBuffer(null, 0, 7 + types + names.length);
      buffer = handshakeBuffer;
      buffer[start + 4] = (byte)types;
      buffer[start + 5] = (byte)(types == 2 || key.keyType == 1 ? 1 : 2);
      if (types == 2)
        buffer[start + 6] = 2;
      buffer[start + 5 + types] = (byte)(names.length >>> 8);
      buffer[start + 6 + types] = (byte)names.length;
      System.arraycopy(names, 0, buffer, start + 7 + types, names.length);
      if (sendHandshakeRecord(13, buffer, start, 3 + types + names.length, false) != 0)
        return -1;
      pendingFlags = 4;
    }
    // ServerHelloDone
    start = appendToBuffer(null, 0, 4);
    return sendHandshakeRecord(14, handshakeBuffer, start, 0, true);
  }

  /** Whether the hello's cipher suite list (2-byte codes, or 3-byte SSL 2.0 specs) holds suite. */
  private static boolean offers(byte[] data, int specs, int specLength, int step, short suite) {
    // SSL 2.0 lists use 3-byte entries and match a 3.0 suite only when the first byte is zero; for
    // example, suite 4 appears as 00 00 04.
    for (int p = specs; p + step <= specs + specLength; p += step)
      if ((step == 2 || data[p] == 0) && CryptoUtil.readInt(data, p + step - 2, 2) == suite)
        return true;
    return false;
  }

  private int handleKeyExchange(byte[] data, int offset, int length) {
    byte[] premaster;
    int p = offset + 4;
    int n = length - 4;
    // Decrypts with the temporary key when one was sent, and with the certificate's private key
    // otherwise.
    if ((getCS(pendingSession.cipherSuite) & 0xF00) == 256) {
      // RSA: TLS puts a length before the encrypted premaster
      if (protocolVersion == 769) {
        p += 2;
        n -= 2;
      }
      premaster = numbers != null ? CryptoUtil.rsa(false, 2, numbers, data, p, n)
          : pendingSession.signingKey.privateDecrypt(data, p, n);
    } else {
      // For Diffie-Hellman, the client's public value is preceded by a 2-byte length.
      byte[] y = new byte[CryptoUtil.readInt(data, p, 2)];
      System.arraycopy(data, p + 2, y, 0, y.length);
      premaster = CryptoUtil.computeDhSecret(numbers, new BigInteger(1, y), false);
    }
    numbers = null;
    // The 48-byte master secret comes from the premaster secret and both randoms.
    pendingSession.masterSecret = computePrf(premaster, 4, randoms[0], randoms[1], 48, 0);
    appendToBuffer(data, offset, length);
    // A client that sent a certificate must prove it with CertificateVerify before any keys are
    // derived.
    if (pendingSession.peerCert != null) {
      pendingFlags = 0x20;
      return 0;
    }
    deriveKeys();
    pendingFlags = 1;
    return 0;
  }

  /** SSL 2.0: SERVER-HELLO with the certificate and the cipher specs both have. */
  private int handleV2Hello(byte[] data, int offset, int specs, int specLength, int challenge, SessionState cached) {
    // The challenge (its length is at offset 7) becomes the client random, and a fresh 16-byte
    // connection id becomes the server's.
    randoms[0] = new byte[CryptoUtil.readInt(data, offset + 7, 2)];
    System.arraycopy(data, challenge, randoms[0], 0, randoms[0].length);
    CryptoUtil.randomBytes(randoms[1] = new byte[16], 0, 16);
    byte[] cert = new byte[0];
    byte[] common = new byte[6];
    int size = 0;
    if (cached == null) {
      X509Certificate key = handler.findPrivateCertificate(peer, null, 0, 0, 1, false);
      short[] suites = handler.cipherSuiteIds;
      for (int i = 0; key != null && i < suites.length; i++) {
        // Suites 4 and 3 map to the 2.0 cipher kinds 0x010080 and 0x020080; each kind the client
        // lists is added once.
        int kind = suites[i] == 4 ? 65664 : suites[i] == 3 ? 131200 : 0;
        for (int p = specs; kind != 0 && p + 3 <= specs + specLength; p += 3)
          if (CryptoUtil.readInt(data, p, 3) == kind) {
            common[size] = (byte)(kind >>> 16);
            common[size + 1] = (byte)(kind >>> 8);
            common[size + 2] = (byte)kind;
            size += 3;
            break;
          }
      }
      if (size == 0)
        return sendErrorRecord(2, 1);
      pendingSession = new SessionState(handler.contextId, remoteAddress, 0, handler.timeouts[1]);
      pendingSession.version = 512;
      pendingSession.signingKey = key;
      cert = key.encoded;
    } else
      pendingSession = cached;
    // The layout is type 4, the session-id-hit flag, certificate type 1, version 0x0002 at 3..4,
    // the certificate and spec lengths, and connection id length 16 at 9..10.
    byte[] hello = new byte[27 + cert.length + size];
    hello[0] = 4;
    hello[1] = (byte)(cached == null ? 0 : 1);
    hello[2] = 1;
    hello[4] = 2;
    hello[5] = (byte)(cert.length >>> 8);
    hello[6] = (byte)cert.length;
    hello[8] = (byte)size;
    hello[10] = 16;
    System.arraycopy(cert, 0, hello, 11, cert.length);
    System.arraycopy(common, 0, hello, 11 + cert.length, size);
    System.arraycopy(randoms[1], 0, hello, 11 + cert.length + size, 16);
    if (sendRaw(hello, 0, hello.length, cached == null) != 0)
      return -1;
    // A fresh session waits for CLIENT-MASTER-KEY, while a resumed one goes straight to
    // SERVER-VERIFY.
    if (cached == null) {
      pendingFlags = 4;
      return 0;
    }
    pendingFlags = 16;
    return sendV2Verify();
  }

  /** SSL 2.0 CLIENT-MASTER-KEY: cipher kind, clear and encrypted key lengths, key arg length, keys. */
  private int handleMasterKey(byte[] data, int offset, int length) {
    // The fields sit at offsets 1, 4, 6 and 8, and the key bytes start at 10, with the clear part
    // before the encrypted part.
    int kind = CryptoUtil.readInt(data, offset + 1, 3);
    int clear = CryptoUtil.readInt(data, offset + 4, 2);
    byte[] secret = pendingSession.signingKey.privateDecrypt(data, offset + 10 + clear, CryptoUtil.readInt(data, offset + 6, 2));
    // Only the two known kinds are accepted, and the clear and decrypted parts together must make
    // 16 bytes.
    if (kind != 65664 && kind != 131200 || secret == null || clear + secret.length != 16)
      return sendErrorRecord(2, 1);
    byte[] master = pendingSession.masterSecret = new byte[16];
    System.arraycopy(data, offset + 10, master, 0, clear);
    System.arraycopy(secret, 0, master, clear, secret.length);
    pendingSession.cipherSuite = (short)(kind == 65664 ? 4 : 3);
    pendingFlags = 16;
    return sendV2Verify();
  }

  /** SSL 2.0 keys from master key, challenge and connection id, then SERVER-VERIFY. */
  private int sendV2Verify() {
    byte[] challenge = randoms[0];
    // The material is the master key, one selector byte, the challenge and the connection id.
    // Selector 0x30 gives the write key and 0x31 gives the read key, each one an MD5 digest.
    byte[] material = new byte[33 + challenge.length];
    System.arraycopy(pendingSession.masterSecret, 0, material, 0, 16);
    System.arraycopy(challenge, 0, material, 17, challenge.length);
    System.arraycopy(randoms[1], 0, material, 17 + challenge.length, 16);
    // digest finishes on a clone of this fresh state, so the same state serves both keys
    // unchanged.
    CryptoUtil.initDigest(hashState = new int[86]);
    material[16] = 0x30;
    byte[] writeKey = new byte[16];
    CryptoUtil.digest(hashState, material, 0, material.length, writeKey, 0);
    writeStream.setKey(writeKey);
    material[16] = 0x31;
    byte[] readKey = new byte[16];
    CryptoUtil.digest(hashState, material, 0, material.length, readKey, 0);
    readStream.setKey(readKey);
    byte[] verify = new byte[1 + challenge.length];
    verify[0] = 5;
    System.arraycopy(challenge, 0, verify, 1, challenge.length);
    return sendRaw(verify, 0, verify.length, true);
  }

  /** SSL 2.0 CLIENT-FINISHED returns the connection id; SERVER-FINISHED carries the session id. */
  private int handleClientFinished(byte[] data, int offset, int length) {
    byte[] id = randoms[1];
    int i = id.length;
    // A wrong length, or any byte that differs from the connection id, returns -1.
    if (length - 1 != i)
      return -1;
    while (--i >= 0)
      if (data[offset + 1 + i] != id[i])
        return -1;
    // Only a session without an id gets 16 random bytes; the id goes out in SERVER-FINISHED, type
    // 6.
    if (pendingSession.sessionId == null)
      CryptoUtil.randomBytes(pendingSession.sessionId = new byte[16], 0, 16);
    byte[] finished = new byte[1 + pendingSession.sessionId.length];
    finished[0] = 6;
    System.arraycopy(pendingSession.sessionId, 0, finished, 1, finished.length - 1);
    if (sendRaw(finished, 0, finished.length, true) != 0)
      return -1;
    try {
      if (!handler.handleConnection(peer, session = pendingSession, pendingSession.masterSecret))
        return -1;
    } catch (Exception e) {
      lastError = e;
      return -1;
    }
    connectionState = 1;
    writeStream.setTimeout(0L);
    readStream.setTimeout(handler.timeouts[0]);
    // In asynchronous mode, this wakes the threads waiting on this object and then waits until
    // notified; an interrupt just ends the wait.
    if (!synchronousIO && waiting) {
      notifyAll();
      waiting = false;
      try {
        wait();
      } catch (InterruptedException e) {}
    }
    // The session is installed for resumption only after the handler has accepted the connection.
    SessionState.install(pendingSession, this);
    reset();
    pendingFlags = 0x40;
    return 0;
  }
}
