/*
 * Runs this library's SslSocket as a client against JSSE servers over loopback, across protocols
 * and cipher suites and for trust, resumption, client authentication, renegotiation and close
 * handling. Server accepts connections on its own thread and runs one Job per connection in the
 * given order. Each test must therefore make as many connections as it passes jobs, or close()
 * waits up to 20 seconds. client() builds an SslContext that trusts the two test CAs, and talk()
 * and line() exchange newline-ended lines with the ECHO job.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** This library's client (SslSocket in client mode) against JSSE servers. */
class ClientTest {
    /**
     * Protocol lists for the server: TLS 1.0 only, or SSL 3.0 only.
     */
    static final String[] TLS = {"TLSv1"}, SSL3 = {"SSLv3"};
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    interface Job {
        void run(SSLSocket s) throws Exception;
    }

    /** Echoes lines until the client closes; "reneg" asks for a new handshake instead. */
    static final Job ECHO = s -> {
        // Echoes each line with its newline and flushes so the client's line() can return;
        // readLine gives null once the client closes.
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
        OutputStream w = s.getOutputStream();
        for (String line; (line = r.readLine()) != null; ) {
            if (line.equals("reneg")) {
                // startHandshake on an established JSSE socket begins a new handshake, and nothing
                // is echoed for this line.
                s.startHandshake();
                continue;
            }
            w.write((line + "\n").getBytes());
            w.flush();
        }
        s.close();
    };

    /** A JSSE server that runs one job for each connection, in order, on one thread. */
    static final class Server implements AutoCloseable {
        final SSLServerSocket ss;
        final List<SSLSocket> accepted = new ArrayList<>();
        /**
         * Counted by a listener on each socket, so renegotiations count too; the test thread reads
         * it, hence the atomic type.
         */
        final AtomicInteger handshakes = new AtomicInteger();
        final Thread thread;

        Server(SSLContext ctx, String[] protocols, String[] suites, Job... jobs) throws Exception {
            ss = Jsse.server(ctx, protocols, suites);
            // Jobs run strictly one after another, so a connection is accepted only after the
            // previous job returns.
            thread = new Thread(() -> {
                for (Job job : jobs) {
                    // Each socket is closed when its job ends; an exception ends only that
                    // connection, and the loop goes on to the next job.
                    try (SSLSocket s = (SSLSocket) ss.accept()) {
                        // The read timeout stops a stuck job from blocking the remaining
                        // connections forever.
                        s.setSoTimeout(10000);
                        s.addHandshakeCompletedListener(e -> handshakes.incrementAndGet());
                        // Guarded because last() reads the list from the test thread.
                        synchronized (accepted) {
                            accepted.add(s);
                        }
                        job.run(s);
                    } catch (Exception e) {
                        // the client sees the failure
                    }
                }
            });
            thread.start();
        }

        SslSocket connect(SslContext ctx) throws IOException {
            return new SslSocket(LOOPBACK, ss.getLocalPort(), ctx, true, null);
        }

        /**
         * Valid once the client's handshake has finished, since the socket is added before its job
         * runs.
         */
        SSLSocket last() {
            synchronized (accepted) {
                return accepted.get(accepted.size() - 1);
            }
        }

        public void close() throws Exception {
            // Joins the job thread before closing the listener so running jobs can finish, giving
            // up after 20 seconds.
            thread.join(20000);
            ss.close();
        }
    }

    static Server server(String key, String[] protocols, String suite, Job... jobs) throws Exception {
        // key names the Certs file the server presents; null is used for anonymous suites.
        return new Server(Jsse.context(key, null, "ca"), protocols, new String[] {suite}, jobs);
    }

    /**
     * A client context trusting ca and dsaca, with only SSL 3.0 and TLS 1.0 (v3: only SSL 3.0),
     * accepting anonymous servers.
     */
    static SslContext client(boolean v3, String suite) throws Exception {
        SslContext c = new SslContext() {
            // Returning true lets anonymous DH suites go ahead without a server certificate.
            protected boolean handleNoPeerAuthentication(Object o) {
                return true;
            }
        };
        // SSL 2.0 hellos are off, and v3 turns TLS off as well, leaving SSL 3.0.
        c.ssl2Enabled = false;
        c.tls1Enabled = !v3;
        c.addSession(trusted());
        // A null suite keeps the context's default cipher suites.
        if (suite != null)
            c.setCipherSuites(suite);
        return c;
    }

    static CertStore trusted() throws Exception {
        CertStore st = new CertStore();
        st.setFlags(st.importStrict(Certs.cert("ca"), null), CertStore.ISSUER_FLAG);
        st.setFlags(st.importStrict(Certs.cert("dsaca"), null), CertStore.ISSUER_FLAG);
        return st;
    }

    /** Writes a line and reads the answer. */
    static String talk(SslSocket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes());
        return line(s);
    }

    static String line(SslSocket s) throws IOException {
        StringBuilder b = new StringBuilder();
        // Reads byte by byte up to '\n'; an end of stream first fails the assertion instead of
        // looping on -1.
        for (int c; (c = s.getInputStream().read()) != '\n'; b.append((char) c))
            assertNotEquals(-1, c);
        return b.toString();
    }

    static String big() {
        // 40000 characters cannot fit in one record, whose plaintext is at most 16384 bytes, so
        // the exchange spans several records each way.
        char[] c = new char[40000];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) ('a' + i % 26);
        return new String(c);
    }

    static Stream<Arguments> suites() {
        String[][] suites = {
            {"SSL_RSA_WITH_RC4_128_MD5", "leaf"}, {"SSL_RSA_WITH_RC4_128_SHA", "leaf"},
            {"SSL_RSA_WITH_DES_CBC_SHA", "leaf"}, {"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "leaf"},
            {"SSL_RSA_WITH_NULL_MD5", "leaf"}, {"SSL_RSA_WITH_NULL_SHA", "leaf"},
            {"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "leaf512"}, {"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "leaf512"},
            {"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "leaf"}, {"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "leaf"},
            {"SSL_DHE_RSA_WITH_DES_CBC_SHA", "leaf"}, {"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "leaf"},
            {"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "leaf"},
            {"SSL_DHE_DSS_WITH_DES_CBC_SHA", "dsaleaf"}, {"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "dsaleaf"},
            {"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "dsaleaf"},
            {"SSL_DH_anon_WITH_RC4_128_MD5", null}, {"SSL_DH_anon_WITH_DES_CBC_SHA", null},
            {"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", null}, {"SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", null}};
        // 20 suites under TLSv1 and SSLv3 give 40 cases. The export suites run with both the
        // 512-bit and the 1024-bit RSA leaf, and a null key marks an anonymous suite.
        return Stream.of("TLSv1", "SSLv3").flatMap(p -> Arrays.stream(suites).map(s -> Arguments.of(p, s[0], s[1])));
    }

    @ParameterizedTest
    @MethodSource("suites")
    void connectsAndTalks(String protocol, String suite, String key) throws Exception {
        try (Server server = server(key, new String[] {protocol}, suite, ECHO)) {
            // The client's protocol matches the server's single one: SSLv3 turns TLS off.
            SslSocket s = server.connect(client(protocol.equals("SSLv3"), suite));
            String line = big();
            assertEquals(line, talk(s, line));
            assertEquals(suite, s.getCipherSuiteName());
            assertEquals(protocol, server.last().getSession().getProtocol());
            // version holds the protocol number: 768 is 0x0300 for SSL 3.0 and 769 is 0x0301 for
            // TLS 1.0.
            assertEquals(protocol.equals("SSLv3") ? 768 : 769, s.getSession().version);
            // A peer certificate exists exactly when the server had a key.
            assertEquals(key == null, s.getPeerCertificate() == null);
            // The context holds no private entry, so no client certificate is sent.
            assertNull(s.getLocalCertificate());
            s.close();
        }
    }

    @Test
    void refusesExportSuiteWithDhGroupOver512Bits() throws Exception {
        // JSSE takes a 1024-bit group for this export suite
        String suite = "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5";
        try (Server server = server(null, TLS, suite, ECHO)) {
            // The handshake must fail with alert 40 rather than use the larger group.
            assertEquals(40, assertThrows(SSLiteException.class, () -> server.connect(client(false, suite))).alert);
        }
    }

    @Test
    void rejectsATamperedRecord() throws Exception {
        // The proxy passes client bytes through unchanged and alters only what the server sends.
        try (Server server = server("leaf", TLS, "SSL_RSA_WITH_RC4_128_SHA", ECHO);
             ServerSocket proxy = new ServerSocket(0, 1, LOOPBACK)) {
            new Thread(() -> {
                try (Socket c = proxy.accept(); Socket s = new Socket(LOOPBACK, server.ss.getLocalPort())) {
                    new Thread(() -> {
                        try {
                            c.getInputStream().transferTo(s.getOutputStream());
                        } catch (IOException e) {}
                    }).start();
                    // passes the server's records on, with one bit of each application data record flipped
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    for (byte[] h = new byte[5]; ; ) {
                        in.readFully(h);
                        // The 5-byte header is type, two version bytes and a big-endian length, so
                        // bytes 0x01 0x20 give 288. The whole body is read so the records stay
                        // aligned.
                        byte[] body = new byte[(h[3] & 0xff) << 8 | h[4] & 0xff];
                        in.readFully(body);
                        // Only type 23, application data, is altered, so the handshake succeeds
                        // and the first echoed record must fail with alert 20.
                        body[body.length - 1] ^= h[0] == 23 ? 1 : 0;
                        c.getOutputStream().write(h);
                        c.getOutputStream().write(body);
                    }
                } catch (IOException e) {}
            }).start();
            // Connects to the proxy's port instead of the server's.
            SslSocket s = new SslSocket(LOOPBACK, proxy.getLocalPort(), client(false, null), true, null);
            assertEquals(20, assertThrows(SSLiteException.class, () -> talk(s, "x")).alert);
        }
    }

    @Test
    void defaultContextSendsNoV2Hello() throws Exception {
        // A default SslContext must still reach TLS 1.0. The server's protocol list lacks
        // SSLv2Hello, so a hello in SSL 2.0 form would be refused.
        try (Server server = new Server(Jsse.context("leaf", null), new String[] {"TLSv1", "SSLv3"},
                new String[] {"SSL_RSA_WITH_3DES_EDE_CBC_SHA"}, ECHO)) {
            SslContext c = new SslContext();
            c.addSession(trusted());
            SslSocket s = server.connect(c);
            assertEquals("hi", talk(s, "hi"));
            assertEquals(769, s.getSession().version);
            assertEquals("TLSv1", server.last().getSession().getProtocol());
            s.close();
        }
    }

    @Test
    void peerCertificateMustBeTrustedAndValid() throws Exception {
        String suite = "SSL_RSA_WITH_RC4_128_SHA";
        // The server presents the expired certificate, which Certs built on leaf's key and ca's
        // signature. There are four jobs for four connection attempts, counting the two that fail.
        try (Server server = new Server(Jsse.context("leaf", new String[] {"expired"}), TLS, new String[] {suite},
                ECHO, ECHO, ECHO, ECHO)) {
            SslContext untrusting = new SslContext();
            untrusting.ssl2Enabled = false;
            // With nothing trusted and no override, the handshake fails with alert 48.
            assertEquals(48, assertThrows(SSLiteException.class, () -> server.connect(untrusting)).alert);
            SslContext anyone = new SslContext() {
                // Returning true accepts the server certificate without any check.
                protected boolean handlePeerCertificate(Object o, X509Certificate cert) {
                    return true;
                }
            };
            anyone.ssl2Enabled = false;
            SslSocket s = server.connect(anyone);
            assertEquals("ok", talk(s, "ok"));
            s.close();

            // Trusting the CA is not enough, because the certificate has expired: alert 45.
            assertEquals(45, assertThrows(SSLiteException.class, () -> server.connect(client(false, suite))).alert);
            SslContext lenient = new SslContext() {
                protected boolean handleInvalidPeerCertificate(Object o, X509Certificate c, X509Certificate c1, AlertException e) {
                    // Accepts only the expiry error (code 13, as in validityErrors) and still
                    // rejects every other failure.
                    return e.code == 13;
                }
            };
            lenient.ssl2Enabled = false;
            lenient.addSession(trusted());
            s = server.connect(lenient);
            assertEquals("ok", talk(s, "ok"));
            s.close();
        }
    }

    @Test
    void resumesUntilFailureOrLifetimeEnds() throws Exception {
        // The third connection's job limits the server to DES, which this client does not offer,
        // so that handshake fails with alert 40.
        Job fail = s -> {
            s.setEnabledCipherSuites(new String[] {"SSL_RSA_WITH_DES_CBC_SHA"});
            s.startHandshake();
        };
        String suite = "SSL_RSA_WITH_RC4_128_MD5";
        try (Server server = new Server(Jsse.context("leaf", null), TLS, new String[] {suite, "SSL_RSA_WITH_DES_CBC_SHA"},
                ECHO, ECHO, fail, ECHO, ECHO, ECHO)) {
            SslContext ctx = client(false, suite);
            SslSocket s1 = server.connect(ctx);
            talk(s1, "1");
            byte[] id = server.last().getSession().getId();
            // The session id the server reports equals the one the client stored.
            assertArrayEquals(id, s1.getSession().sessionId);
            s1.close();
            SslSocket s2 = server.connect(ctx);
            assertEquals("2", talk(s2, "2"));
            // The same context resumes: s2 shares s1's SessionState, and the server reports the
            // same id.
            assertSame(s1.getSession(), s2.getSession());
            assertArrayEquals(id, server.last().getSession().getId());
            s2.close();
            assertEquals(40, assertThrows(SSLiteException.class, () -> server.connect(ctx)).alert);
            SslSocket s4 = server.connect(ctx);
            // After the failed handshake the old session is no longer resumed, so s4 gets a new
            // session and a new id.
            assertNotSame(s1.getSession(), s4.getSession());
            talk(s4, "4");
            assertFalse(Arrays.equals(id, server.last().getSession().getId()));
            s4.close();

            SslContext brief = client(false, suite);
            // With setTimeout(1, 1), the session made for s5 is no longer resumed after the
            // 1.1-second sleep.
            brief.setTimeout(1, 1);
            SslSocket s5 = server.connect(brief);
            talk(s5, "5");
            s5.close();
            Thread.sleep(1100);
            SslSocket s6 = server.connect(brief);
            assertNotSame(s5.getSession(), s6.getSession());
            s6.close();
        }
    }

    @Test
    void authenticatesWithTheContextsCertificate() throws Exception {
        // Jobs run need, want, need for three connections: with a key, without a key over SSL 3.0,
        // and without a key over TLS.
        Job want = s -> {
            s.setWantClientAuth(true);
            ECHO.run(s);
        };
        Job need = s -> {
            s.setNeedClientAuth(true);
            ECHO.run(s);
        };
        try (Server server = new Server(Jsse.context("leaf", null, "ca"), new String[] {"TLSv1", "SSLv3"},
                new String[] {"SSL_RSA_WITH_RC4_128_SHA"}, need, want, need)) {
            SslContext ctx = client(false, null);
            CertStore mine = new CertStore();
            // PRIVATE_FLAG makes the leaf with its key the certificate this client presents.
            mine.setFlags(mine.importStrict(Certs.withKey("leaf"), null), CertStore.PRIVATE_FLAG);
            ctx.addSession(mine);
            SslSocket s = server.connect(ctx);
            assertEquals("me", talk(s, "me"));
            assertNotNull(s.getLocalCertificate());
            // The server must see leaf as the client's first certificate.
            assertEquals(Jsse.x509("leaf"), server.last().getSession().getPeerCertificates()[0]);
            s.close();
            // no certificate: SSL 3.0 says no_certificate, TLS sends an empty list
            s = server.connect(client(true, null));
            assertEquals("anon", talk(s, "anon"));
            s.close();
            // With need and no certificate the handshake fails; the alert value is not checked.
            assertThrows(SSLiteException.class, () -> server.connect(client(false, null)));
        }
    }

    /** CertificateRequests naming the CA 60 to 85 times: at some n CertificateVerify grows the handshake buffer. */
    @Test
    void certificateVerifyAfterLongCertificateRequests() throws Exception {
        java.security.cert.X509Certificate ca = (java.security.cert.X509Certificate) Jsse.x509("ca");
        AtomicInteger names = new AtomicInteger();
        // Accepted issuers repeat ca names.get() times, which sets how many names the server's
        // CertificateRequest carries.
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) {}
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) {}
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                java.security.cert.X509Certificate[] a = new java.security.cert.X509Certificate[names.get()];
                Arrays.fill(a, ca);
                return a;
            }
        };
        // One job for each n from 60 to 85.
        Job[] jobs = new Job[26];
        Arrays.fill(jobs, (Job) s -> {
            s.setNeedClientAuth(true);
            ECHO.run(s);
        });
        try (Server server = new Server(Jsse.context("leaf", null, new TrustManager[] {trust}), TLS,
                new String[] {"SSL_RSA_WITH_RC4_128_SHA"}, jobs)) {
            CertStore mine = new CertStore();
            mine.setFlags(mine.importStrict(Certs.withKey("leaf"), null), CertStore.PRIVATE_FLAG);
            for (int n = 60; n < 86; n++) {
                names.set(n);
                SslContext ctx = client(false, null); // a new context: no session to resume
                ctx.addSession(mine);
                SslSocket s = server.connect(ctx);
                assertEquals("" + n, talk(s, "" + n));
                s.close();
            }
        }
    }

    @Test
    void renegotiates() throws Exception {
        // SSLv2Hello among the server's protocols lets it accept the SSL 2.0-form first hello the
        // client sends.
        try (Server server = new Server(Jsse.context("leaf", null), new String[] {"TLSv1", "SSLv2Hello"},
                new String[] {"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA"}, ECHO)) {
            SslContext first = client(false, "SSL_RSA_WITH_3DES_EDE_CBC_SHA"), second = client(false, "SSL_RSA_WITH_RC4_128_SHA");
            first.ssl2Enabled = second.ssl2Enabled = true; // the first hello in SSL 2.0 form
            SslSocket s = server.connect(first);
            s.getOutputStream().write("reneg\n".getBytes());
            // the HelloRequest and the new handshake are read on the way
            for (int i = 0; i < 500 && server.handshakes.get() < 2; i++) {
                // Polling available() makes the client read the HelloRequest and complete the
                // second handshake; it polls up to 500 times, 10 ms apart.
                s.getInputStream().available();
                Thread.sleep(10);
            }
            assertEquals(2, server.handshakes.get());
            assertEquals("a", talk(s, "a"));
            SessionState before = s.getSession();
            // registerParams with the second context starts a third handshake that switches to RC4
            // and gives a new SessionState.
            s.registerParams(second);
            assertNotSame(before, s.getSession());
            assertEquals("SSL_RSA_WITH_RC4_128_SHA", s.getCipherSuiteName());
            assertEquals("b", talk(s, "b"));
            assertEquals(3, server.handshakes.get());
            s.close();
        }
    }

    @Test
    void threadedModeTalks() throws Exception {
        try (Server server = server("leaf", TLS, "SSL_RSA_WITH_DES_CBC_SHA", ECHO)) {
            SslContext ctx = client(false, null);
            // Unlike connectsAndTalks, allowSessionReuse is on here, and the 40000-character line
            // checks multi-record traffic in that mode.
            ctx.allowSessionReuse = true;
            SslSocket s = server.connect(ctx);
            String line = big();
            assertEquals(line, talk(s, line));
            s.close();
        }
    }

    @Test
    void wrapsASocketAndClosesWithCloseNotifyBothWays() throws Exception {
        try (Server server = server("leaf", TLS, "SSL_RSA_WITH_RC4_128_MD5", ECHO)) {
            Socket plain = new Socket(LOOPBACK, server.ss.getLocalPort());
            // Wraps an already connected plain socket. The last argument is the attachment that
            // getAttachment returns, and socket options pass through to plain.
            SslSocket s = new SslSocket(plain, true, client(false, null), true, "attached");
            assertEquals("attached", s.getAttachment());
            s.setTcpNoDelay(true);
            assertTrue(plain.getTcpNoDelay());
            assertEquals(plain.getLocalPort(), s.getLocalPort());
            s.getOutputStream().write("xy\n".getBytes());
            int n = 0;
            // Once the echo record is processed, available() reports the 3 decrypted bytes, "xy"
            // and the newline; it polls up to 5 seconds.
            for (int i = 0; i < 500 && (n = s.getInputStream().available()) == 0; i++)
                Thread.sleep(10);
            assertEquals(3, n);
            assertEquals("xy", line(s));
            s.close();
            // close waited for the server's close_notify and kept the socket
            assertFalse(plain.isClosed());
            // The server closed in reply, so the raw stream is at its end while the plain socket
            // itself stays open.
            assertEquals(-1, plain.getInputStream().read());
            plain.close();
        }
    }
}
