/*
 * Runs the client side of an SSL2, SSL3 or TLS handshake as a state machine over state held in
 * SslProtocol. initHandshake allocates a pending SessionState and sends a ClientHello.
 * processRecord then passes each received message to its handler only if that message's bit is set
 * in pendingFlags, and every handler sets pendingFlags to the messages it accepts next. Handlers
 * buffer messages, fill pendingSession with suite, certificate, secrets and session id, and the
 * session is installed once the server's finished message is accepted. Handlers return 0 to
 * continue, and -1 or another nonzero status to stop.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;

class Handshaker extends SslProtocol {

    // handshake state flags
    static final int STATE_SERVER_HELLO_DONE   = 0x0080;
    /**
     * Set alone once the server's Finished is verified; a HelloRequest is acted on, and
     * initHandshake accepts a new context, only in this state.
     */
    static final int STATE_FINISHED_SENT       = 0x0040;
    /**
     * Kept by handleServerKeyExchange through pendingFlags & 0x20, so a CertificateRequest may
     * still follow the key exchange message.
     */
    static final int STATE_CERTIFICATE_REQUEST = 0x0020;

    /**
     * Set by handleCertificateRequest; it tells handleServerHelloDone to send a Certificate
     * message, an empty one, or a no-certificate alert before ClientKeyExchange.
     */
    private boolean certificateRequested;
    /**
     * Passed to every SessionState this class creates, so replacement sessions keep the cache type
     * given to the constructor.
     */
    private int cacheType;

    /**
     * Initiate SSL Handshake.
     *
     * @param socket         - opened socket object to perform SSL handshake on.
     * @param closeOnFinish  - passed on to the handshake setup
     * @param context        - Handshaker configuration settings.
     * @param sessionCache   - session cache type
     * @param synchronousIO  - passed on to the handshake setup
     *
     * @throws java.io.IOException, SSLiteException
     */
    Handshaker(final SslSocket socket,
               final boolean closeOnFinish,
               final SslContext context,
               final int sessionCache,
               final boolean synchronousIO) throws SSLiteException, IOException {
        // Assigned before performHandshake because initHandshake and both hello handlers read
        // cacheType when they create sessions.
        cacheType = sessionCache;
        performHandshake(socket, closeOnFinish, 0, context, synchronousIO);
    }

    // SSL2 REQUEST-CERTIFICATE is not supported
    private int handleRequestCertificate(final byte[] bytes,
                                         final int offset,
                                         final int length) {
        // Leaves only bit 0x10 (SERVER-FINISHED) set, but the -1 result already reports the
        // request as failed.
        pendingFlags = 16;
        return -1;
    }

    /**
     * Handles SSL2 SERVER-FINISHED. The bytes after the type byte become the session id, so a
     * length of 17 gives a 16-byte id. handler.handleConnection then approves the connection, a
     * thread waiting for the handshake is woken, and the session is installed before reset().
     */
    private int handleFinished(final byte[] bytes,
                               final int offset,
                               final int length) {
        // SSL2 SERVER-FINISHED carries the session id
        System.arraycopy(bytes, offset + 1, pendingSession.sessionId = new byte[length - 1],
                         0, length - 1);
        // session is set to pendingSession before the call so the handler sees the new session; a
        // false result or any exception fails with -1, and the exception is kept in lastError.
        try {
            // if exception was thrown or connection is refused - report connection problem.
            if (!handler.handleConnection(peer, session = pendingSession, pendingSession.masterSecret))
                return -1;
        } catch (final Exception exc) {
            lastError = exc;
            return -1;
        }
        // Signal connecting thread that handshake is completed
        connectionState = 1;
        writeStream.setTimeout(0L);
        readStream.setTimeout(handler.timeouts[0]);
        // notifyAll and wait need this object's monitor, and this method does not take it, so the
        // caller must hold it; otherwise IllegalMonitorStateException reaches processRecord, which
        // swallows it and returns -1. Here the waiting connecting thread is released, and this
        // thread waits until it is notified back; an interrupt simply ends the wait.
        if (!synchronousIO && waiting) {
            notifyAll();
            waiting = false;
            try {
                wait();
            } catch (final InterruptedException ex) {
            }
        }
        // add connection to connectionTable
        SessionState.install(pendingSession, this);
        reset();                        // Client handshake completed
        return 0;
    }

    /**
     * Checks that an SSL2 SERVER-VERIFY returns the challenge sent in CLIENT-HELLO.
     */
    private int handleServerVerify(final byte[] bytes, final int offset, final int length) {
        // Set even when the check fails: afterwards only SERVER-FINISHED (0x10) or
        // REQUEST-CERTIFICATE (0x20) is accepted.
        pendingFlags = 48;
        // The body must be exactly the 16-byte challenge that sendClientHello stored at
        // randoms[0][16..31], compared from bytes[offset + 1].
        if (length - 1 == 16) {
            int index = offset + 1;
            final byte[] challenge = randoms[0];
            int challengeIndex = 16;
            int count = 16;
            // count ends at -1 only when all 16 bytes match; a mismatch at the first byte leaves
            // count at 15, so the method returns -1.
            while (--count >= 0 && bytes[index++] == challenge[challengeIndex++]) {}
            if (count < 0)
                return 0;
        }
        return -1;
    }

    /**
     * Handles an SSL2 SERVER-HELLO and answers with CLIENT-MASTER-KEY (new sessions)
     * and CLIENT-FINISHED.
     */
    private int handleV2ServerHello(final byte[] bytes, final int offset, final int length) {
        // SSL2 SERVER-HELLO header: session-id-hit flag at +1, version at +3, certificate length
        // at +5, cipher specs length at +7, connection id length at +9. The certificate, specs and
        // connection id follow in that order from +11.
        int position = offset + 11;
        short cipher = 0;
        int selection = 0;
        // A body of 11 bytes or less, a version field other than 2, or SSL2 being disabled all end
        // in -1.
        if (length > 11) {
            final int versionOffset = offset + 3;
            if (((bytes[versionOffset] & 0xff) << 8 | bytes[versionOffset + 1] & 0xff) == 2
                    && handler.ssl2Enabled) {
                byte[] reply;
                // Zero at +1 means the server did not take the offered session id, so a full key
                // exchange follows; a nonzero value reuses the cached session's master secret.
                if (bytes[offset + 1] == 0) {
                    // no session id hit: start a new session
                    if (pendingSession.sessionId != null) {
                        // An offered cached session that was not resumed is uninstalled and
                        // replaced by a fresh one with the same context, address, cacheType and
                        // timeouts[1].
                        SessionState.uninstall(pendingSession, this, false);
                        pendingSession = new SessionState(handler.contextId,
                                                          remoteAddress, cacheType,
                                                          handler.timeouts[1]);
                    }

                    // The certificate length is big-endian, so bytes 0x03 0x20 give 800; the
                    // certificate is copied from +11.
                    final int certLengthOffset = offset + 5;
                    final byte[] peerCertificate =
                            new byte[(bytes[certLengthOffset] & 0xff) << 8 | bytes[certLengthOffset + 1] & 0xff];
                    System.arraycopy(bytes, position, peerCertificate, 0, peerCertificate.length);

                    // if certificate is not acceptable, quit
                    X509Certificate x509;
                    try {
                        x509 = new X509Certificate(peerCertificate, null);
                        // A rejected certificate, or an exception from parsing or verifying it,
                        // returns 4, with the exception kept in lastError.
                        if (!handler.verifyPeerCertificate(peer, x509, false)) {
                            return 4;
                        }
                    } catch (final Exception exc) {
                        lastError = exc;
                        return 4;
                    }
                    final int specStart = position + peerCertificate.length;
                    // Client preference wins. The outer loop walks handler.cipherSuiteIds in order
                    // and the inner one scans the server's 3-byte specs. Only suites 4 and 3 have
                    // a matching SSL2 spec, the same codes sendClientHello writes. The first match
                    // ends both loops, with selection holding that spec.
                    final short[] suites = handler.cipherSuiteIds;
                    final int specLengthOffset = offset + 7;
                    // position now marks the end of the cipher specs, which start right after the
                    // certificate; 0x00 0x06 at +7 means two specs.
                    position = specStart + ((bytes[specLengthOffset] & 0xff) << 8
                            | bytes[specLengthOffset + 1] & 0xff);   // end of cipher specs
                    search:
                    for (int candidate = 0; candidate < suites.length; candidate++) {
                        final short suite = suites[candidate];
                        if (suite == 4 || suite == 3) {
                            for (int i = specStart; i + 3 <= position; i += 3) {
                                selection = CryptoUtil.bytesToInt(bytes, i, 3);
                                if (suite == 4 && selection == 65664
                                        || suite == 3 && selection == 131200) {
                                    cipher = suite;
                                    break search;
                                }
                            }
                        }
                    }
                    // With no common spec, suite 0 is stored in the session and the method returns
                    // 1.
                    if ((pendingSession.cipherSuite = cipher) == 0)
                        return 1;

                    // offeredVersion keeps the version sent in CLIENT-HELLO; the session and the
                    // connection switch to 512, the value sendClientHello uses for SSL2.
                    offeredVersion = protocolVersion;
                    pendingSession.version = protocolVersion = 512;

                    // The low bit of the suite decides how much of the 16-byte master key travels
                    // in clear: suite 3 sends 11 bytes in clear and encrypts 5, while suite 4
                    // sends none in clear and encrypts all 16.
                    final int clearLength = (cipher & 1) * 11;   // length of the clear key part
                    // CLIENT-MASTER-KEY layout: type, 3-byte spec, 2-byte clear length, 2-byte
                    // encrypted length, bytes 8 and 9 left zero, clear key bytes from 10, then
                    // modulusLength bytes of encrypted key. Suite 3 with modulusLength 128 gives
                    // 149 bytes.
                    final int replyLength = 10 + clearLength + x509.modulusLength;
                    reply = new byte[replyLength];
                    reply[0] = 2;   // CLIENT-MASTER-KEY
                    int index = 1;
                    int shift = 3;
                    // Writes the low 3 bytes of selection big-endian into reply[1..3], with shift
                    // going 2, 1, 0; 0x0A0B0C becomes 0A 0B 0C.
                    do {
                        shift--;
                        reply[index++] = (byte)(selection >>> shift * 8);
                    } while (shift > 0);

                    reply[4] = (byte)(clearLength >>> 8);
                    reply[5] = (byte)clearLength;
                    reply[6] = (byte)(x509.modulusLength >>> 8);
                    reply[7] = (byte)x509.modulusLength;

                    // The master key is stored in the session before encryption, so the key
                    // derivation below reads the same bytes on both paths.
                    final byte[] masterKey = new byte[16];
                    pendingSession.masterSecret = masterKey;
                    CryptoUtil.randomBytes(masterKey, 0, 16);
                    if (clearLength != 0)
                        System.arraycopy(masterKey, 0, reply, 10, 16);

                    pendingSession.peerCert = x509;
                    // Only the bytes after the clear part, 16 - clearLength of them, are
                    // RSA-encrypted with the peer certificate's key values and placed right after
                    // the clear part.
                    final byte[] encryptedKeyData =
                            CryptoUtil.rsaEncrypt(true, 2, x509.keyValues, masterKey,
                                                  clearLength, 16 - clearLength);
                    System.arraycopy(encryptedKeyData, 0, reply, clearLength + 10,
                                     encryptedKeyData.length);

                    // Any nonzero send result fails the handshake before keys are derived.
                    if (sendRaw(reply, 0, replyLength, false) != 0)
                        return -1;
                } else {
                    // session id hit: the key material of the cached session is reused
                    if (pendingSession.sessionId == null)
                        return -1;
                    // On a session-id hit only CLIENT-FINISHED is sent, so reply only has to hold
                    // that message; the cached session must have an id, else -1.
                    reply = new byte[33];
                }

                // On the hit path position is still offset + 11, so the connection id is read
                // right after the header.
                final int connectionIdOffset = offset + 9;
                randoms[1] = new byte[(bytes[connectionIdOffset] & 0xff) << 8
                        | bytes[connectionIdOffset + 1] & 0xff];
                System.arraycopy(bytes, position, randoms[1], 0, randoms[1].length);

                // Obtain 2 keys by hashing key material, challenge and connection id.
                final byte[] keyMaterial = new byte[33 + randoms[1].length];
                // keyMaterial holds the master key (16 bytes), a selector byte at 16, the 16
                // challenge bytes at 17, and the connection id from 33.
                System.arraycopy(pendingSession.masterSecret, 0, keyMaterial, 0, 16);
                System.arraycopy(randoms[0], 16, keyMaterial, 17, 16);
                System.arraycopy(randoms[1], 0, keyMaterial, 33, randoms[1].length);
                // One digest state is created, and the two digests differ only in the selector
                // byte: 0x30 yields the read key and 0x31 the write key, each 16 bytes.
                CryptoUtil.initDigest(hashState = new int[86]);
                keyMaterial[16] = 0x30;
                final byte[] readKey = new byte[16];
                CryptoUtil.digest(hashState, keyMaterial, 0, keyMaterial.length, readKey, 0);
                readStream.setKey(readKey);
                keyMaterial[16] = 0x31;
                final byte[] writeKey = new byte[16];
                CryptoUtil.digest(hashState, keyMaterial, 0, keyMaterial.length, writeKey, 0);
                writeStream.setKey(writeKey);

                // reply is reused from index 0, overwriting the CLIENT-MASTER-KEY already sent;
                // CLIENT-FINISHED echoes the server's connection id.
                reply[0] = 3;   // CLIENT-FINISHED
                final int idLength = randoms[1].length;
                System.arraycopy(randoms[1], 0, reply, 1, idLength);
                // Only SERVER-VERIFY (bit 4) is accepted next.
                pendingFlags = 4;
                return sendRaw(reply, 0, idLength + 1, true);
            }
        }
        return -1;
    }

    /**
     * Sends ClientKeyExchange (type 16), then derives the 48-byte master secret from the premaster
     * secret and both randoms. Diffie-Hellman suites need numbers from ServerKeyExchange; RSA
     * suites use numbers in place of the certificate key when numbers is set.
     */
    private int sendClientKeyExchange() {
        byte[] encrypted = null;
        byte[] premaster = null;
        int prefixLength = 0;
        // The suite's low byte indexes cipherSuiteTable, with values of 98 and above moved down by
        // 70, so a low byte of 100 maps to entry 30.
        int suite = pendingSession.cipherSuite & 0xff;
        // Map cipherSuite into cipherSuiteTable Index
        if (suite >= 98) suite -= 70;

        // Bits 8..11 of the table entry select the key exchange: 256 is handled as RSA and
        // anything else as Diffie-Hellman.
        if ((cipherSuiteTable[suite] & 0xf00) == 256) {
            // RSA: send a random premaster secret encrypted with the server key
            premaster = new byte[48];
            // The premaster secret is 48 bytes: the negotiated protocolVersion big-endian, then 46
            // random bytes.
            premaster[0] = (byte)(protocolVersion >>> 8);
            premaster[1] = (byte)protocolVersion;
            CryptoUtil.randomBytes(premaster, 2, 46);
            // numbers is only set after a ServerKeyExchange; without one, the peer certificate's
            // key values are used.
            encrypted = CryptoUtil.rsaEncrypt(true, 2,
                                              numbers == null? pendingSession.peerCert.keyValues: numbers,
                                              premaster, 0, 48);
            // Only with protocolVersion 769 is the encrypted value preceded by a 2-byte length;
            // 768 sends it bare.
            if (protocolVersion == 769)
                prefixLength = 2;
        } else {
            // Diffie-Hellman: send the public value, keep the shared secret
            final BigInteger[] dhKeys =
                    CryptoUtil.generateDhKeys(numbers[0], numbers[1], 0,
                                              (pendingSession.cipherSuite & 0xff00) == 0xff00);
            // The public value dhKeys[2] is sent with a 2-byte length, and the secret computed
            // with numbers[2] becomes the premaster secret. The last argument to generateDhKeys is
            // true when the suite's high byte is 0xff.
            if (dhKeys != null) {
                encrypted = dhKeys[2].toByteArray();
                prefixLength = 2;
                premaster = CryptoUtil.computeDhSecret(dhKeys, numbers[2], false);
            }
        }

        // Reserves the 4-byte handshake header, the optional length and the data, and returns
        // where they start; a 128-byte TLS RSA value reserves 134 bytes with length bytes 0x00
        // 0x80.
        final int startOffset = appendToBuffer(null, 0, 4 + prefixLength + encrypted.length);
        int index = startOffset + 4;
        if (prefixLength != 0) {
            final int size = encrypted.length;
            handshakeBuffer[index] = (byte)(size >>> 8);
            handshakeBuffer[index + 1] = (byte)size;
            index += 2;
        }
        System.arraycopy(encrypted, 0, handshakeBuffer, index, encrypted.length);
        // Clearing numbers makes the next RSA handshake use the certificate key unless a new
        // ServerKeyExchange arrives.
        numbers = null;

        if (sendHandshakeRecord(16, handshakeBuffer, startOffset,
                                encrypted.length + prefixLength, prefixLength > 2) != 0)
            return -1;
        // masterSecret is replaced only after the record was sent; a send failure returns -1 and
        // leaves it untouched.
        pendingSession.masterSecret = computePrf(premaster, 4, randoms[0], randoms[1], 48, 0);
        return 0;
    }

    private int sendCertificateVerify() {
        // The hash from computeVerifyData is signed with the signing key chosen in
        // handleCertificateRequest; the last argument is true when that key's keyType is 1.
        final byte[] hash =
                computeVerifyData(null, null, 0, pendingSession.signingKey.keyType == 1);

        try {
            final byte[] signature = pendingSession.signingKey.cipherBlock(hash, 0,
                                                                           hash.length, 0);
            // The body is a 2-byte signature length followed by the signature, sent as handshake
            // type 15.
            final int startOffset = appendToBuffer(null, 0, signature.length + 6);
            handshakeBuffer[startOffset + 4] = (byte)(signature.length >>> 8);
            handshakeBuffer[startOffset + 5] = (byte)signature.length;
            System.arraycopy(signature, 0, handshakeBuffer, startOffset + 6, signature.length);
            return sendHandshakeRecord(15, handshakeBuffer, startOffset,
                                       signature.length + 2, false);
        } catch (final Exception exc) {
            // Exceptions from signing or sending are kept in lastError and reported as 40.
            lastError = exc;
            return 40;
        }
    }

    private int sendClientHello() {
        // Sends an SSL2 CLIENT-HELLO when SSL2 is allowed for this session, otherwise an SSL3/TLS
        // ClientHello; the second form needs at least one entry in handler.cipherSuiteIds.
        final short[] suites = handler.cipherSuiteIds;
        final int idLength = pendingSession.sessionId == null? 0:
                pendingSession.sessionId.length;
        int index;
        // On the first call a resumed session keeps its version; otherwise the highest enabled
        // version is used: 769 if tls1Enabled, 768 if ssl3Enabled, 512 if ssl2Enabled, and -1 is
        // returned if none is enabled. Later calls record the version in use as offeredVersion.
        if (protocolVersion == 0) {
            protocolVersion = idLength != 0? pendingSession.version:
                    handler.tls1Enabled? 769:
                            handler.ssl3Enabled? 768:
                                    handler.ssl2Enabled? 512: 0;
            if (protocolVersion == 0) return -1;
        } else {
            offeredVersion = protocolVersion;
        }
        // The SSL2 format needs ssl2Enabled, no version offered before, and a session version of
        // at most 512.
        if (handler.ssl2Enabled && offeredVersion == 0 && pendingSession.version <= 512) {
            // SSL2 CLIENT-HELLO
            int specLength = 3 * suites.length;
            // SSL2 layout: type 1, version at 1, spec length at 3, session id length at 5,
            // challenge length at 7, specs from 9, then the session id and the 16-byte challenge.
            appendToBuffer(null, 0, 31 + specLength + idLength);
            handshakeBuffer[0] = 1;
            handshakeBuffer[1] = (byte)(protocolVersion >>> 8);
            handshakeBuffer[2] = (byte)protocolVersion;
            index = 9;
            // Send CipherSpecs to server
            for (int i = 0; i < suites.length; i++) {
                // Every suite becomes a 3-byte spec 00 hi lo. Suites 4 and 3 are also preceded by
                // their SSL2-only spec, which adds 3 to specLength, so suites {4, 47} give 9
                // bytes.
                int cipher = 0;
                final short sslCipherSuite = suites[i];

                switch (sslCipherSuite) {
                    case 4:
                        cipher = 65664;
                        break;
                    case 3:
                        cipher = 131200;
                        break;
                }
                if (cipher != 0) {
                    int position = index;
                    int shift = 3;
                    do {
                        shift--;
                        handshakeBuffer[position++] = (byte)(cipher >>> shift * 8);
                    } while (shift > 0);
                    index += 3;
                    specLength += 3;
                }
                handshakeBuffer[index + 1] = (byte)(sslCipherSuite >>> 8);
                handshakeBuffer[index + 2] = (byte)sslCipherSuite;
                index += 3;
            }
            handshakeBuffer[3] = (byte)(specLength >>> 8);
            handshakeBuffer[4] = (byte)specLength;
            handshakeBuffer[5] = (byte)(idLength >>> 8);
            handshakeBuffer[6] = (byte)idLength;
            if (idLength != 0) {
                System.arraycopy(pendingSession.sessionId, 0, handshakeBuffer,
                                 index, idLength);
                index += idLength;
            }
            // The challenge fills randoms[0][16..31] and the first 16 bytes stay zero;
            // handleServerVerify and the SSL2 key derivation read it from offset 16.
            randoms[0] = new byte[32];
            CryptoUtil.randomBytes(randoms[0], 16, 16);
            handshakeBuffer[7] = 0;
            handshakeBuffer[8] = 16;
            System.arraycopy(randoms[0], 16, handshakeBuffer, index, 16);
            // bufferLength is set to the number of bytes actually used.
            return sendRaw(handshakeBuffer, 0, bufferLength = index + 16, true);
        }
        // SSL3 / TLS ClientHello
        generateRandom();
        // 43 covers the 4-byte header, version, 32-byte random, id length, suites length,
        // compression count and one method; two suites and no session id give 47 bytes.
        appendToBuffer(null, 0, 43 + idLength + 2 * suites.length);
        handshakeBuffer[4] = (byte)(protocolVersion >>> 8);
        handshakeBuffer[5] = (byte)protocolVersion;
        System.arraycopy(randoms[0], 0, handshakeBuffer, 6, 32);
        // The session id length sits at 38, and a nonzero id follows from 39.
        if ((handshakeBuffer[38] = (byte)idLength) != 0)
            System.arraycopy(pendingSession.sessionId, 0, handshakeBuffer, 39, idLength);
        final int suitesLength = 2 * suites.length;
        index = 39 + idLength;
        handshakeBuffer[index] = (byte)(suitesLength >>> 8);
        handshakeBuffer[index + 1] = (byte)suitesLength;
        int suiteKey = 0;
        // Send CipherSpecs to server
        do {
            // index starts at the 2-byte suites length and moves 2 before each write, so the last
            // suite lands at index and index + 1; an empty suites array makes suites[0] throw.
            final short suite = suites[suiteKey];
            index += 2;
            handshakeBuffer[index] = (byte)(suite >>> 8);
            handshakeBuffer[index + 1] = (byte)suite;
            suiteKey++;
        } while (suiteKey < suites.length);
        // The compression count follows the last suite, and the method byte after it stays 0.
        handshakeBuffer[index + 2] = 1; // one compression method: null
        return sendHandshakeRecord(1, handshakeBuffer, 0, bufferLength - 4, true);
    }

    /**
     * Checks the ServerHello version, session id and suite. It then either resumes the offered
     * session (keys derived, pendingFlags 1) or starts a new session; if the handler approves, it
     * waits for Certificate (4) or, for suites without key types, ServerKeyExchange (8). Returns
     * 47 for a malformed message and 40 for a refused one.
     */
    private int handleServerHello(final byte[] bytes,
                                  final int offset,
                                  final int length) {
        int index = 0;
        byte count = 0;
        byte compression = 0;
        short sslCipherSuite = -1;

        // Validate packet length and version values.
        if (length >= 39) {
            // The 39-byte minimum checked above covers the 4-byte header, 2-byte version, 32-byte
            // random and id length byte read here.
            final int versionOffset = offset + 4;
            final int serverVersion = (bytes[versionOffset] & 0xff) << 8 | bytes[versionOffset + 1] & 0xff;
            if (offeredVersion == 0) {
                // On the first hello the server may choose a lower version but not a higher one,
                // and the client must have asked for at least 768; 768 is refused with 40 when
                // SSL3 is disabled. On a renegotiation the server must repeat the version exactly.
                offeredVersion = protocolVersion;

                // Ensure the server version is not above the requested one
                // and the requested one is at least SSL3.
                if (serverVersion > protocolVersion
                        || protocolVersion < 768)
                    return 47;

                // SSL3 cannot be used if disabled.
                if (!handler.ssl3Enabled && serverVersion == 768)
                    return 40;

                // Set version and continue.
                protocolVersion = serverVersion;
            } else if (offeredVersion != serverVersion)
                return 40;

            // Accept and use the server random value
            handler.onSessionExpired(peer, (CryptoUtil.bytesToInt(bytes, offset + 6, 4) & 0xffffffffL) * 1000L);
            // The server random starts at offset + 6. Just before this, its first 4 bytes, read as
            // unsigned seconds and multiplied by 1000, were passed to onSessionExpired, so 3600
            // becomes 3600000.
            setPeerRandom(bytes, offset + 6, 32);
            count = bytes[(index = offset + 39) - 1];
            // The id length must be 0..32, and the body must be exactly 42 + count bytes because
            // the suite and compression byte follow the id. Any trailing extensions therefore make
            // the message invalid; a 32-byte id needs length 74.
            if (count >= 0 && count <= 32 && length - 42 == count) {
                final int suiteOffset = index + count;
                sslCipherSuite = (short)((bytes[suiteOffset] & 0xff) << 8
                        | bytes[suiteOffset + 1] & 0xff);
                compression = bytes[index + count + 2];
            }
        }

        // If serverhello is invalid, flunk.
        if (sslCipherSuite == -1) return 47;

        // The message is buffered before any outcome is decided.
        appendToBuffer(bytes, offset, length);
        int mode;
        if ((mode = sslCipherSuite & 0xff) >= 98) mode -= 70;
        mode = cipherSuiteTable[mode];
        try {
            // Resumption needs the same id bytes, the same suite and compression 0. It also needs
            // either key types in the table entry's upper bits or the handler's consent to no peer
            // authentication; a matching id with anything else is refused with 40.
            if (pendingSession.sessionId != null) {
                if (pendingSession.sessionId.length == count) {
                    int position = index;
                    final byte[] sessionId = pendingSession.sessionId;
                    int idIndex = 0;
                    int remaining = count;
                    while (--remaining >= 0 && bytes[position++] == sessionId[idIndex++]) {}
                    if (remaining < 0) {
                        // server resumes the offered session
                        if (sslCipherSuite == pendingSession.cipherSuite && compression == 0
                                && ((mode & ~0xffff) != 0 || handler.handleNoPeerAuthentication(peer))) {
                            deriveKeys();
                            pendingFlags = 1;
                            return 0;
                        }
                        return 40;
                    }
                }
                // An id that does not match discards the offered session and starts a new one.
                SessionState.uninstall(pendingSession, this, false);
                pendingSession = new SessionState(handler.contextId, remoteAddress, cacheType,
                                                  handler.timeouts[1]);
            }
            // The server's id, possibly empty, is stored, and the session adopts the negotiated
            // version.
            System.arraycopy(bytes, index,
                             pendingSession.sessionId = new byte[count], 0, count);
            pendingSession.version = protocolVersion;

            // if accepted cipherSuite is not in advertised list - quit
            final short[] cipherSuiteIds = handler.cipherSuiteIds;
            int position;
            // The server's suite must be one the client offered, else 40.
            for (position = 0; position < cipherSuiteIds.length
                    && cipherSuiteIds[position] != sslCipherSuite; position++) {}

            if (position != cipherSuiteIds.length) {
                pendingSession.cipherSuite = sslCipherSuite;
                // Ensure the compression method selected by the server is acceptable
                if (compression == 0) {
                    // handleSession can still veto the new session; nonzero compression falls
                    // through to 40.
                    if (!handler.handleSession(peer, pendingSession))
                        return 40;
                    // Suites with key types expect a Certificate next (4). Others expect
                    // ServerKeyExchange (8), allowed only when the handler accepts no peer
                    // authentication.
                    if ((mode & ~0xffff) != 0 || handler.handleNoPeerAuthentication(peer)) {
                        pendingFlags = (mode & ~0xffff) != 0 ? 4 : 8;
                        return 0;
                    }
                }
            }
        } catch (final Exception exc) {
            lastError = exc;
        }
        return 40;
    }

    /**
     * Parses CertificateRequest: count at +4, certificate types from +5, a 2-byte names length
     * after them, then the names. Each type is checked against the key exchange and passed to
     * handler.findPrivateCertificate until one yields a signing key. If none does, the request
     * still succeeds with signingKey null.
     */
    private int handleCertificateRequest(final byte[] bytes,
                                         final int offset,
                                         final int length) {
        // if there isn't a certificate - quit
        if (pendingSession.peerCert == null)
            return 40;

        // The key exchange bits of this table entry decide which certificate types are allowed.
        int options = pendingSession.cipherSuite & 0xff;
        // Map cipherSuite into cipherSuiteTable Index
        if (options >= 98) options -= 70;
        options = cipherSuiteTable[options];

        int byteCount;
        // read certificateTypes advertised by the server
        final int count = bytes[offset + 4] & 0xff;

        // byteCount is what remains after the header, count byte, types and 2-byte length, and it
        // must equal that length; count 2 and length 40 give byteCount 31.
        if (count > 0 && (byteCount = length - count - 7) >= 0) {
            final int limit = offset + count + 5;
            if (((bytes[limit] & 0xff) << 8 | bytes[limit + 1] & 0xff) == byteCount) {
                int typeIndex = 0;
                while (true) {
                    final byte certType = bytes[offset + typeIndex + 5];
                    // With key exchange 256, types 1 and 2 are allowed. With 768, type 1 needs a
                    // server key type 1 and type 2 needs a server key type 0. The first type
                    // outside these ends with 47, even if later types would pass.
                    if (((options & 0xf00) != 256 || certType != 1 && certType != 2)
                            && ((options & 0xf00) != 768
                                || (pendingSession.peerCert.keyType != 1 || certType != 1)
                                   && (pendingSession.peerCert.keyType != 0 || certType != 2)))
                        return 47;
                    // A null result moves on to the next type. After the last type signingKey
                    // stays null and the request is accepted anyway; an exception gives 40.
                    try {
                        // try the next certificate type when no certificate was found
                        if ((pendingSession.signingKey = handler.findPrivateCertificate(
                                peer, bytes, limit + 2, byteCount,
                                certType == 1 ? 1 : 0,
                                (options & 0x1000) != 0)) == null && ++typeIndex < count)
                            continue;
                    } catch (final Exception exc) {
                        lastError = exc;
                        return 40;
                    }
                    // From here only ServerHelloDone (0x80) is accepted, and the message is
                    // buffered.
                    certificateRequested = true;
                    pendingFlags = 128;
                    appendToBuffer(bytes, offset, length);
                    return 0;
                }
            }
        }
        return 47;
    }

    /**
     * After parseCertificates succeeds, pendingSession.peerCert is matched against the key types
     * the suite's table entry allows; no match returns 47.
     */
    private int handleCertificate(final byte[] bytes, final int offset, final int length) {
        int status;
        if ((status = parseCertificates(bytes, offset, length)) != 0)
            return status;
        final X509Certificate x509 = pendingSession.peerCert;
        int properties = pendingSession.cipherSuite & 0xff;
        // Map cipherSuite into cipherSuiteTable Index
        if (properties >= 98) properties -= 70;
        properties = cipherSuiteTable[properties];

        // Each byte of the table entry above bit 16 is one allowed key type, tried from the low
        // byte up. Code 1 matches certificate keyType 1 and code 2 matches keyType 0, so 0x0201
        // tries 1 then 2.
        int keyTypes = properties >>> 16;
        int mode = 0;
        // Determine acceptable key/certificate support for cipherSuite.
        do {
            // For code 1 with key exchange 256, a suite without bit 0x1000, or a modulusLength of
            // at most 64, gives mode 2.
            if ((keyTypes & 0x7f) == 1 && x509.keyType == 1) {
                mode = 1;
                // no ServerKeyExchange needed
                if ((properties & 0xf00) == 256
                        && ((properties & 0x1000) == 0 || x509.modulusLength <= 64))
                    mode = 2;
                break;
            }
            if ((keyTypes & 0x7f) == 2 && x509.keyType == 0) {
                mode = 1;
                break;
            }
        } while ((keyTypes >>>= 8) != 0);
        // Set state field to indicate next handshake step.
        if (mode != 0) {
            // Mode 1 allows CertificateRequest or ServerKeyExchange (40). Mode 2 also allows
            // ServerHelloDone directly (168), which makes ServerKeyExchange optional.
            pendingFlags = mode == 1 ? 40 : 168;
            appendToBuffer(bytes, offset, length);
            return 0;
        }
        // Peer certificate type is inappropriate for cipherSuite.
        return 47;
    }

    /**
     * Sends the client's flight in this order: a Certificate reply if one was requested,
     * ClientKeyExchange, and CertificateVerify when a signing key was found. Keys are then derived
     * and Finished is sent. The first failing step returns its status.
     */
    private int handleServerHelloDone(final byte[] bytes, final int offset, final int length) {
        // Add the ServerHelloDone Message to the handshake Buffer.
        appendToBuffer(bytes, offset, length);
        int status;
        // Without a signing key, TLS (769) gets a Certificate message with an empty 3-byte list (7
        // bytes with the header); older versions get an alert with level 1 and code 41.
        if (certificateRequested) {
            if (pendingSession.signingKey == null) {
                // no certificate: empty Certificate message for TLS, no_certificate alert otherwise
                if ((protocolVersion == 769 ?
                        sendHandshakeRecord(11,
                                handshakeBuffer,
                                appendToBuffer(null, 0, 7),
                                3, false)
                        :
                        sendAlertRecord(1, 41)) != 0)
                    return -1;
            } else if ((status = sendCertificate()) != 0)
                return status;
        }

        // CertificateVerify is attempted only after ClientKeyExchange succeeded.
        if ((status = sendClientKeyExchange()) != 0)
            return status;

        // If peer had certificateRequest, send certificateVerify response.
        if (pendingSession.signingKey != null && (status = sendCertificateVerify()) != 0)
            return status;

        // Compute master secret and initialize ssl3 connection.
        deriveKeys();

        pendingFlags = 1;
        return sendFinished(true);
    }

    /**
     * Reads 2 (RSA key exchange) or 3 (Diffie-Hellman) length-prefixed unsigned integers into
     * numbers, then checks their signature with the peer certificate. On success it keeps bit 0x20
     * and enables ServerHelloDone; numbers stays set for sendClientKeyExchange.
     */
    private int handleServerKeyExchange(final byte[] bytes, final int offset, final int length) {
        int count = length - 4;           // bytes left to process
        int index = offset + 4;
        int parsed = 0;
        numbers = new BigInteger[3];

        // RSA parameters have two numbers, Diffie-Hellman parameters three
        int mode = pendingSession.cipherSuite & 0xff;
        if (mode >= 98) mode -= 70;
        final int numberCount = (cipherSuiteTable[mode] & 0xf00) == 256 ? 2 : 3;

        // extract numbers from the record
        int size;
        // Parsing stops when fewer than 3 bytes remain or a length is zero, so too few numbers end
        // in 47; a length of 0x00 0x40 takes the next 64 bytes as one number.
        while (count >= 3
                && (size = (bytes[index] & 0xff) << 8 | bytes[index + 1] & 0xff) != 0) {
            final byte[] magnitude = new byte[size];
            System.arraycopy(bytes, index + 2, magnitude, 0, size);
            numbers[parsed] = new BigInteger(1, magnitude);
            index += 2 + size;
            count -= 2 + size;
            if (++parsed >= numberCount) break;
        }

        if (parsed == numberCount) {
            // paramsLength spans only the numbers, which are the bytes passed to hashServerParams.
            final int paramsLength = length - 4 - count;
            int expected = -3;
            X509Certificate x509 = pendingSession.peerCert;
            // Expected signature length: none without a certificate; modulusLength for keyType 1;
            // for other keys, the rest of the message when it starts with tag 48, else the rest
            // minus a 2-byte prefix. Fewer than 3 remaining bytes leave -3, which ends in 47.
            if (x509 == null)
                expected = 0;
            else if (count > 2)
                expected = x509.keyType == 1 ? x509.modulusLength
                        : bytes[index] == 48 ? count : count - 2;

            // signature preceded by a 2 byte length
            if (expected == count - 2) {
                // A 2-byte length prefix replaces count, which must then equal the expected
                // length. keyType 1 with modulusLength 128 passes with 130 remaining bytes
                // starting 0x00 0x80, or with 128 bytes and no prefix.
                count = (bytes[index] & 0xff) << 8 | bytes[index + 1] & 0xff;
                index += 2;
            }
            if (expected == count) {
                // Suites with bit 0x1000 accept a first number of at most 512 bits.
                if ((mode = pendingSession.cipherSuite & 0xff) >= 98) mode -= 70;
                // export ciphers accept at most 512 bit parameters
                if ((cipherSuiteTable[mode] & 0x1000) == 0 || numbers[0].bitLength() <= 512) {
                    if (x509 != null) {
                        try {
                            // A failed check, or an exception kept in lastError, leaves x509 set
                            // and ends in 40. keyType 0 passes 0 to verifyBlock; other key types
                            // pass 16777216.
                            final byte[] hash = hashServerParams(bytes, offset + 4, paramsLength,
                                                                 null, 0, x509.keyType == 1);
                            // a verified signature clears x509
                            if (x509.verifyBlock(hash, 0, hash.length,
                                                 x509.keyType == 0 ? 0 : 16777216,
                                                 bytes, index, count))
                                x509 = null;
                        } catch (final Exception exc) {
                            lastError = exc;
                        }
                    }
                    if (x509 == null) {
                        appendToBuffer(bytes, offset, length);
                        // Keeps a pending CertificateRequest bit and enables ServerHelloDone.
                        pendingFlags = pendingFlags & 0x20 | 0x80;
                        return 0;
                    }
                }
                return 40;
            }
        }
        return 47;
    }

    /**
     * Processes a received handshake message.
     *
     * @param bytes    contains data to be processed.
     * @param type     message type
     * @param offset   offset within bytes
     * @param length   of message expected by record.
     * @param mode     0 for SSL2 records, otherwise SSL3/TLS handshake messages
     *
     * @return status code
     */
    int processRecord(final byte[] bytes, final byte type,
                      final int offset, final int length, int mode) {
        // For SSL2 messages, handlers run only if their bit is set; any Throwable from them, and
        // every unexpected type, ends in -1.
        if (mode == 0) {
            try {
                switch (type) {
                    case 4: // SERVER-HELLO
                        if ((2 & pendingFlags) != 0)
                            return handleV2ServerHello(bytes, offset, length);
                        break;
                    case 5: // SERVER-VERIFY
                        if ((4 & pendingFlags) != 0)
                            return handleServerVerify(bytes, offset, length);
                        break;
                    case 6: // SERVER-FINISHED
                        if ((0x10 & pendingFlags) != 0)
                            return handleFinished(bytes, offset, length);
                        break;
                    case 7: // REQUEST-CERTIFICATE
                        if ((0x20 & pendingFlags) != 0)
                            return handleRequestCertificate(bytes, offset, length);
                        break;
                    default:
                        break;
                }
            } catch (final Throwable error) {}
            return -1;
        }

        switch (type) {
            case 0: // HelloRequest
                // A HelloRequest is acted on only after the handshake finished, by starting a new
                // one through readStream. Otherwise, or when that call throws, it is ignored and 0
                // is returned.
                if ((STATE_FINISHED_SENT & pendingFlags) != 0) {
                    try {
                        readStream.initHandshake(null);
                    } catch (final Exception exc) {}
                }
                return 0;
            case 2: // ServerHello
                if ((2 & pendingFlags) != 0)
                    return handleServerHello(bytes, offset, length);
                break;
            case 11: // Certificate
                // 5 and 9 accept Certificate or ServerKeyExchange when either their own bit or bit
                // 1 is set.
                if ((5 & pendingFlags) != 0)
                    return handleCertificate(bytes, offset, length);
                break;
            case 12: // ServerKeyExchange
                if ((9 & pendingFlags) != 0)
                    return handleServerKeyExchange(bytes, offset, length);
                break;
            case 13: // CertificateRequest
                if ((STATE_CERTIFICATE_REQUEST & pendingFlags) != 0)
                    return handleCertificateRequest(bytes, offset, length);
                break;
            case 14: // ServerHelloDone
                if ((STATE_SERVER_HELLO_DONE & pendingFlags) != 0)
                    return handleServerHelloDone(bytes, offset, length);
                break;
            case 20: // Finished
                if ((0x10 & pendingFlags) != 0) {
                    // mode is reused for verifyFinished's status. Success resets the handshake,
                    // leaves only FINISHED_SENT set and installs the session.
                    if ((mode = verifyFinished(bytes, offset, length)) == 0) {
                        reset();
                        pendingFlags = STATE_FINISHED_SENT;
                        SessionState.install(pendingSession, this);
                        return 0;
                    }
                    return mode;
                }
                break;
            default:
                break;
        }
        // 10 reports a message that is not expected in the current state.
        return 10;
    }

    /**
     * Every alert, whatever its level and id, is answered with status 40.
     */
    int processAlert(final int level, final int id) {
        return 40;
    }

    /**
     * initiate ssl handshake for SSLSocket object.
     *
     * @param context   new SSL context for a renegotiation, or null for the first handshake
     * @return status code
     */
    synchronized int initHandshake(final SslContext context) {
        // A null context always starts a handshake. A new context starts a renegotiation only when
        // pendingFlags is exactly 0x40; otherwise 0 is returned and nothing changes.
        if (context == null || pendingFlags == STATE_FINISHED_SENT) {

            // send 1st sslhandshake message.
            connectionState = 0;
            // connectionState 0 and pendingFlags 2 (ServerHello only) are set before anything is
            // sent, so the reply is accepted.
            pendingFlags = 2;
            if (context != null) {
                handler = context;
                // On renegotiation the old pending session is uninstalled before a new one is
                // allocated for the new handler.
                SessionState.uninstall(pendingSession, this, true);
            }
            pendingSession = SessionState.allocate(handler, remoteAddress, cacheType,
                                                   handler.timeouts[1]);
            return sendClientHello();
        } else return 0;
    }
}
