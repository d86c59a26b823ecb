/*
 * Runs this library's SslSocket as a server on a loopback port and drives it with a JSSE client or
 * the library's own client. The tests check the negotiated suites and versions, failures and their
 * alerts, client authentication, resumption, renegotiation, a tampered handshake, a key held on a
 * PKCS#11 token, and plain pass-through. Server accepts on a single-thread executor, so the server
 * side of each connection runs its handshake and a Job in the order accept was called, while the
 * test thread plays the client. The Future from accept carries the server socket or the
 * server-side exception, which failure() unwraps to read its alert. talk() pairs with ECHO to send
 * N random bytes both ways.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.Pkcs11ApiTest;
import com.ibm.pkcs11.nat.NativePKCS11;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** This library's server (SslSocket in server mode, ServerProtocol) against JSSE and its own client. */
class ServerTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Number of bytes each echo moves; talk() also uses it as the Random seed.
     */
    static final int N = 20000;

    interface Job {
        void run(SslSocket s) throws Exception;
    }

    /** Reads N bytes, sends them back, then waits for the client's close. */
    static final Job ECHO = s -> {
        byte[] b = new byte[N];
        // readFully blocks until all N bytes have arrived, so the echo starts only after the
        // client's full payload.
        new DataInputStream(s.getInputStream()).readFully(b);
        s.getOutputStream().write(b);
        s.getOutputStream().flush();
        // The job ends only when the client closes, so tests close the client before calling get()
        // on the Future; otherwise get() waits for the 20-second read timeout.
        assertEquals(-1, s.getInputStream().read());
        s.close();
    };

    /** Server sockets on 127.0.0.1; accept runs a server handshake and a job on one thread, in order. */
    static final class Server implements AutoCloseable {
        final ServerSocket ss;
        final ExecutorService ex = Executors.newSingleThreadExecutor();

        Server() throws IOException {
            // Port 0 picks a free port; the backlog of 10 lets clients connect while the single
            // thread is still busy with an earlier job.
            ss = new ServerSocket(0, 10, LOOPBACK);
        }

        Future<SslSocket> accept(SslContext ctx, Job job) {
            // Runs on the one executor thread, so a second accept waits until the first job
            // returns; an exception in the handshake or the job ends up in the Future.
            return ex.submit(() -> {
                Socket raw = ss.accept();
                // A stuck read fails after 20 seconds instead of hanging the test.
                raw.setSoTimeout(20000);
                SslSocket s = new SslSocket(raw, false, ctx, false, null);
                job.run(s);
                return s;
            });
        }

        SslSocket connect(SslContext ctx) throws IOException {
            // Client mode; a failed handshake throws from this constructor, as badFinished relies
            // on.
            return new SslSocket(LOOPBACK, ss.getLocalPort(), ctx, true, null);
        }

        SSLSocket jsse(SSLContext ctx, String suite, String... protocols) throws IOException {
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort());
            s.setSoTimeout(20000);
            // Only the given protocols and the one suite are enabled, so the test controls what
            // JSSE offers; startHandshake makes handshake failures surface as an IOException from
            // this method.
            s.setEnabledProtocols(protocols);
            s.setEnabledCipherSuites(new String[] {suite});
            s.startHandshake();
            return s;
        }

        public void close() throws IOException {
            // shutdownNow interrupts a job still running; closing the server socket ends an accept
            // still waiting.
            ex.shutdownNow();
            ss.close();
        }
    }

    /** A server context with these keys (and their certificates), trusting client certificates by ca. */
    static SslContext server(String suites, String... keys) throws Exception {
        SslContext c = new SslContext();
        CertStore st = new CertStore();
        for (String k : keys)
            st.importStrict(Certs.withKey(k), k);
        // ca is imported without an alias and marked as issuer, so it is the only root trusted for
        // client certificates.
        st.setFlags(st.importStrict(Certs.cert("ca"), null), CertStore.ISSUER_FLAG);
        c.addSession(st);
        // null keeps the context's default suites.
        if (suites != null)
            c.setCipherSuites(suites);
        return c;
    }

    /** A client context trusting ca and dsaca, with the key named (null: none). */
    static SslContext client(String suites, String key) throws Exception {
        SslContext c = new SslContext();
        CertStore st = new CertStore();
        st.setFlags(st.importStrict(Certs.cert("ca"), null), CertStore.ISSUER_FLAG);
        st.setFlags(st.importStrict(Certs.cert("dsaca"), null), CertStore.ISSUER_FLAG);
        if (key != null)
            st.importStrict(Certs.withKey(key), key);
        c.addSession(st);
        if (suites != null)
            c.setCipherSuites(suites);
        return c;
    }

    /** Sends N bytes and checks that they come back. */
    static void talk(Socket s) throws IOException {
        byte[] b = new byte[N], r = new byte[N];
        // The fixed seed makes the payload the same on every run.
        new Random(N).nextBytes(b);
        s.getOutputStream().write(b);
        s.getOutputStream().flush();
        new DataInputStream(s.getInputStream()).readFully(r);
        assertArrayEquals(b, r);
    }

    static SSLiteException failure(Future<?> f) {
        // get() wraps the server task's exception; the cause must be an SSLiteException so that
        // its alert can be compared.
        ExecutionException e = assertThrows(ExecutionException.class, f::get);
        return assertInstanceOf(SSLiteException.class, e.getCause());
    }

    @ParameterizedTest
    @CsvSource({
        "TLSv1, false, SSL_RSA_WITH_RC4_128_MD5", "SSLv3, true, SSL_RSA_WITH_RC4_128_SHA",
        "TLSv1, true, SSL_RSA_WITH_DES_CBC_SHA", "SSLv3, false, SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLSv1, false, SSL_RSA_WITH_NULL_MD5", "SSLv3, false, SSL_RSA_WITH_NULL_SHA",
        "TLSv1, true, SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSLv3, false, SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "TLSv1, false, SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSLv3, true, SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "TLSv1, true, SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSLv3, false, SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "TLSv1, false, SSL_DH_anon_WITH_RC4_128_MD5", "SSLv3, true, SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"})
    void jsseClient(String protocol, boolean v2Hello, String suite) throws Exception {
        try (Server srv = new Server()) {
            // RSA export with the 1024-bit key needs a temporary 512-bit key
            Future<SslSocket> f = srv.accept(server(String.join(" ", SslContext.cipherSuiteNames), "leaf", "dsaleaf"), ECHO);
            SSLSocket c = srv.jsse(Jsse.context(null, null, "ca", "dsaca"), suite,
                                   v2Hello ? new String[] {protocol, "SSLv2Hello"} : new String[] {protocol});
            talk(c);
            c.close();
            // The suite is read on the server side and the protocol from JSSE's session.
            assertEquals(suite, f.get().getCipherSuiteName());
            assertEquals(protocol, c.getSession().getProtocol());
        }
    }

    @ParameterizedTest
    @CsvSource({"SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5, leaf", "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA, leaf",
                "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA, leaf", "SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA, dsaleaf",
                "SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA, dsaleaf", "SSL_RSA_EXPORT_WITH_RC4_40_MD5, leaf512"})
    void ownClient(String suite, String key) throws Exception {
        try (Server srv = new Server()) {
            // Own client and own server, each limited to the one suite; the client has no key of
            // its own.
            Future<SslSocket> f = srv.accept(server(suite, key), ECHO);
            SslSocket c = srv.connect(client(suite, null));
            talk(c);
            c.close();
            assertEquals(suite, f.get().getCipherSuiteName());
        }
    }

    @Test
    void defaultContexts() throws Exception {
        try (Server srv = new Server()) {
            Future<SslSocket> f = srv.accept(server(null, "leaf", "dsaleaf"), ECHO);
            SslSocket c = srv.connect(client(null, null));
            talk(c);
            c.close();
            // Default contexts pick the first default suite, and 769 is the version
            // getProtocolVersion reports while TLS 1.0 is enabled.
            assertEquals("SSL_RSA_WITH_RC4_128_MD5", f.get().getCipherSuiteName());
            assertEquals(769, c.getSession().version);
        }
    }

    @Test
    void noCommonSuite() throws Exception {
        try (Server srv = new Server()) {
            // The server allows only RC4_128_MD5 while JSSE offers only DES_CBC_SHA, so the server
            // side fails with alert 40.
            Future<SslSocket> f = srv.accept(server("SSL_RSA_WITH_RC4_128_MD5", "leaf"), ECHO);
            assertThrows(IOException.class, () -> srv.jsse(Jsse.context(null, null, "ca"), "SSL_RSA_WITH_DES_CBC_SHA", "TLSv1"));
            assertEquals(40, failure(f).alert);
            // a DHE_DSS suite with only an RSA key
            f = srv.accept(server(null, "leaf"), ECHO);
            assertThrows(IOException.class, () -> srv.jsse(Jsse.context(null, null, "ca"), "SSL_DHE_DSS_WITH_DES_CBC_SHA", "TLSv1"));
            assertEquals(40, failure(f).alert);
            // no common protocol version
            SslContext tls = server(null, "leaf");
            // With SSL 3.0 off and TLS 1.0 still on, a client offering only SSLv3 finds no common
            // version, again alert 40.
            tls.ssl3Enabled = false;
            f = srv.accept(tls, ECHO);
            assertThrows(IOException.class, () -> srv.jsse(Jsse.context(null, null, "ca"), "SSL_RSA_WITH_RC4_128_MD5", "SSLv3"));
            assertEquals(40, failure(f).alert);
        }
    }

    @Test
    void clientAuthentication() throws Exception {
        SslContext ctx = server(null, "leaf");
        ctx.clientAuthEnabled = true;
        CertStore dsa = new CertStore();
        // server() trusts only ca, so a second store marking dsaca as issuer is added for the DSA
        // client certificate.
        dsa.setFlags(dsa.importStrict(Certs.cert("dsaca"), null), CertStore.ISSUER_FLAG);
        ctx.addSession(dsa);
        try (Server srv = new Server()) {
            Future<SslSocket> f = srv.accept(ctx, ECHO);
            SSLSocket c = srv.jsse(Jsse.context("leaf", null, "ca"), "SSL_RSA_WITH_RC4_128_SHA", "TLSv1");
            talk(c);
            c.close();
            // The client certificate the server saw is compared byte for byte with the DER file.
            assertArrayEquals(Certs.read("leaf.der"), f.get().getPeerCertificate().encoded);
            // this library's client, SSL 3.0, a DSA key
            f = srv.accept(ctx, ECHO);
            SslContext cc = client("SSL_RSA_WITH_RC4_128_SHA", "dsaleaf");
            // With TLS 1.0 disabled the handshake runs as SSL 3.0 and uses the client's DSA key.
            cc.tls1Enabled = false;
            SslSocket own = srv.connect(cc);
            talk(own);
            own.close();
            assertArrayEquals(Certs.read("dsaleaf.der"), f.get().getPeerCertificate().encoded);
        }
    }

    @Test
    void clientAuthenticationFails() throws Exception {
        SslContext ctx = server(null, "leaf");
        ctx.clientAuthEnabled = true;
        try (Server srv = new Server()) {
            // TLS: an empty Certificate message
            Future<SslSocket> f = srv.accept(ctx, ECHO);
            assertThrows(IOException.class, () -> srv.jsse(Jsse.context(null, null, "ca"), "SSL_RSA_WITH_RC4_128_MD5", "TLSv1"));
            assertEquals(40, failure(f).alert);
            // SSL 3.0: the no_certificate warning
            f = srv.accept(ctx, ECHO);
            SslContext c = client("SSL_RSA_WITH_RC4_128_MD5", null);
            c.tls1Enabled = false;
            // The connect itself fails, since the client handshake runs in the constructor.
            assertThrows(IOException.class, () -> srv.connect(c));
            assertEquals(40, failure(f).alert);
            // a certificate the server's stores do not trust: unknown_ca
            f = srv.accept(ctx, ECHO);
            SslContext untrusted = client("SSL_RSA_WITH_RC4_128_MD5", "dsaleaf");
            assertThrows(IOException.class, () -> srv.connect(untrusted));
            assertEquals(48, failure(f).alert);
        }
    }

    @Test
    void resumption() throws Exception {
        SslContext ctx = server(null, "leaf");
        SSLContext jsse = Jsse.context(null, null, "ca");
        try (Server srv = new Server()) {
            // Two accepts are queued on the single thread and serve c1 and c2 in turn.
            Future<SslSocket> f1 = srv.accept(ctx, ECHO), f2 = srv.accept(ctx, ECHO);
            SSLSocket c1 = srv.jsse(jsse, "SSL_RSA_WITH_RC4_128_MD5", "TLSv1");
            talk(c1);
            c1.close();
            // The same JSSE context reuses c1's session, so c2 offers its id and the server
            // returns the very same session object.
            SSLSocket c2 = srv.jsse(jsse, "SSL_RSA_WITH_RC4_128_MD5", "TLSv1");
            talk(c2);
            c2.close();
            assertArrayEquals(c1.getSession().getId(), c2.getSession().getId());
            assertSame(f1.get().getSession(), f2.get().getSession());
            // another context does not resume the session
            Future<SslSocket> f3 = srv.accept(server(null, "leaf"), ECHO);
            SSLSocket c3 = srv.jsse(jsse, "SSL_RSA_WITH_RC4_128_MD5", "TLSv1");
            talk(c3);
            c3.close();
            assertNotSame(f1.get().getSession(), f3.get().getSession());
        }
    }

    @Test
    void renegotiation() throws Exception {
        SslContext auth = server(null, "leaf");
        auth.clientAuthEnabled = true;
        try (Server srv = new Server()) {
            Future<SslSocket> f = srv.accept(server(null, "leaf"), s -> {
                // The first handshake used a context without client authentication, so there is no
                // peer certificate yet.
                assertEquals('a', s.getInputStream().read());
                assertNull(s.getPeerCertificate());
                // Switches the open connection to the client-auth context; the peer certificate
                // checked below shows that a second handshake with client authentication took
                // place on this connection.
                s.registerParams(auth);
                s.getOutputStream().write('b');
                s.getOutputStream().flush();
            });
            // The client holds the leaf key, which it presents when the server asks for it during
            // renegotiation.
            SslSocket c = srv.connect(client("SSL_RSA_WITH_RC4_128_MD5", "leaf"));
            c.getOutputStream().write('a');
            c.getOutputStream().flush();
            assertEquals('b', c.getInputStream().read());
            assertArrayEquals(Certs.read("leaf.der"), f.get().getPeerCertificate().encoded);
            c.close();
        }
    }

    @Test
    void badFinished() throws Exception {
        try (Server srv = new Server(); ServerSocket proxy = new ServerSocket(0, 1, LOOPBACK)) {
            Future<SslSocket> f = srv.accept(server("SSL_RSA_WITH_RC4_128_MD5", "leaf"), ECHO);
            // the proxy changes the client's second cipher suite: same keys, other handshake hashes
            new Thread(() -> {
                // Client-to-server bytes pass with byte 49 altered, while the reverse direction is
                // copied unchanged because -1 never matches a position. IOExceptions are ignored
                // because each side closes its socket when the handshake fails.
                try (Socket a = proxy.accept(); Socket b = new Socket(LOOPBACK, srv.ss.getLocalPort())) {
                    new Thread(() -> pump(b, a, -1)).start();
                    pump(a, b, 49);
                } catch (IOException e) {
                }
            }).start();
            // The client offers two suites while the server allows only the first, so the altered
            // second entry does not change the suite chosen.
            SslContext ctx = client("SSL_RSA_WITH_RC4_128_MD5 SSL_RSA_WITH_RC4_128_SHA", null);
            ctx.ssl2Enabled = false;
            // Each side computes Finished over different handshake bytes, so client and server
            // both fail with alert 51.
            assertEquals(51, assertThrows(SSLiteException.class, () -> new SslSocket(LOOPBACK, proxy.getLocalPort(), ctx, true, null)).alert);
            assertEquals(51, failure(f).alert);
        }
    }

    /** Copies from one socket to the other, flipping the lowest bit of byte flip, until either closes. */
    static void pump(Socket from, Socket to, int flip) {
        byte[] b = new byte[4096];
        try {
            // total counts the bytes forwarded before the current chunk, so flip is hit in the
            // chunk that covers it. With chunks of 30 and 40 bytes and flip 49, the second chunk
            // (total 30) gets b[19] flipped. A read of 0 or end of stream ends the loop.
            for (int n, total = 0; (n = from.getInputStream().read(b)) > 0; total += n) {
                if (flip >= total && flip < total + n)
                    b[flip - total] ^= 1;
                to.getOutputStream().write(b, 0, n);
            }
        } catch (IOException e) {
        }
        try {
            // Closing both sockets stops the copy running in the other direction too.
            to.close();
            from.close();
        } catch (IOException e) {
        }
    }

    /** A server key on a PKCS#11 token (SoftHSM2): decryption and signing through TokenKey. */
    @ParameterizedTest
    @CsvSource({"SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_EXPORT_WITH_RC4_40_MD5"})
    void tokenKey(String suite) throws Exception {
        Pkcs11ApiTest.softhsm();
        PKCS11 p11 = new NativePKCS11(Pkcs11ApiTest.MODULE);
        try {
            p11.libInitialize();
        } catch (PKCS11Exception e) {
            assertEquals(0x191, e.getCode()); // already initialised
        }
        // The token is labelled with the suite name, so each parameter run gets its own fresh
        // token.
        Pkcs11ApiTest.token(p11, suite);
        Pkcs11Token t = new Pkcs11Token(Pkcs11ApiTest.MODULE + ":" + suite);
        t.initPin(Pkcs11ApiTest.SO, Pkcs11ApiTest.USER);
        t.login(Pkcs11ApiTest.USER);
        // With the leaf's private key imported onto the token, the entry comes back as a TokenKey.
        assertInstanceOf(TokenKey.class, t.importStrict(Certs.withKey("leaf"), "leaf"));
        SslContext ctx = new SslContext();
        ctx.setCipherSuites(suite);
        // The token itself serves as the context's certificate store, so the server's key is the
        // TokenKey.
        ctx.addSession(t);
        try (Server srv = new Server()) {
            Future<SslSocket> f = srv.accept(ctx, ECHO);
            SSLSocket c = srv.jsse(Jsse.context(null, null, "ca"), suite, "TLSv1");
            talk(c);
            c.close();
            // The server's local certificate is exactly a TokenKey, so its private-key operation
            // ran on the token.
            assertSame(TokenKey.class, f.get().getLocalCertificate().getClass());
        }
    }

    /** A context with no protocol enabled runs the connection without SSL. */
    @Test
    void passThrough() throws Exception {
        SslContext ctx = server(null, "leaf");
        // With no protocol enabled the server socket passes bytes through unencrypted, so a plain
        // Socket can talk to ECHO.
        ctx.tls1Enabled = ctx.ssl3Enabled = ctx.ssl2Enabled = false;
        try (Server srv = new Server(); Socket c = new Socket(LOOPBACK, srv.ss.getLocalPort())) {
            Future<SslSocket> f = srv.accept(ctx, ECHO);
            talk(c);
            c.close();
            // The pass-through connection reports the null suite and no peer certificate.
            assertEquals("SSL_NULL_WITH_NULL_NULL", f.get().getCipherSuiteName());
            assertNull(f.get().getPeerCertificate());
        }
    }
}
