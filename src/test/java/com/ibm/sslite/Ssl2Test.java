/*
 * Runs this library's own client against its own server with only SSL 2.0 enabled, reusing
 * ServerTest's Server, contexts, talk and ECHO. One test connects twice per suite and checks that
 * the second connection resumes the first session. The other checks that a missing common cipher
 * fails both ends, once between the library's own sockets and once with a hand-built CLIENT-HELLO
 * whose raw reply is read.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** SSL 2.0: this library's client and server with only SSL 2.0 enabled. */
class Ssl2Test {

    /**
     * Changes the given context in place and returns it, so it can wrap calls to server() and
     * client().
     */
    static SslContext ssl2(SslContext c) {
        c.tls1Enabled = c.ssl3Enabled = false;
        c.ssl2Enabled = true;
        return c;
    }

    /** RC4_128_WITH_MD5 and RC4_128_EXPORT40_WITH_MD5; the second connection resumes the session. */
    @ParameterizedTest
    @ValueSource(strings = {"SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_EXPORT_WITH_RC4_40_MD5"})
    void connectAndResume(String suite) throws Exception {
        SslContext server = ssl2(ServerTest.server(suite, "leaf")), client = ssl2(ServerTest.client(suite, null));
        try (ServerTest.Server srv = new ServerTest.Server()) {
            // Both accepts queue on the single server thread, one for each pass of the loop.
            Future<SslSocket> f1 = srv.accept(server, ServerTest.ECHO), f2 = srv.accept(server, ServerTest.ECHO);
            byte[] id = null;
            for (int i = 0; i < 2; i++) {
                // The same client context is reused, so the second connect can offer the first
                // session's id.
                SslSocket c = srv.connect(client);
                ServerTest.talk(c);
                assertEquals(suite, c.getCipherSuiteName());
                assertArrayEquals(c.getPeerCertificate().getEncoded(), Certs.read("leaf.der"));
                if (id != null) assertArrayEquals(id, c.getSession().sessionId);
                id = c.getSession().sessionId;
                c.close();
            }
            assertEquals(suite, f1.get().getCipherSuiteName());
            // 512 is the version getProtocolVersion reports when only SSL 2.0 is enabled.
            assertEquals(512, f1.get().getSession().version);
            assertSame(f1.get().getSession(), f2.get().getSession());
        }
    }

    /** No common cipher: the server's ERROR message, which the client reports as handshake_failure. */
    @Test
    void noCommonCipher() throws Exception {
        try (ServerTest.Server srv = new ServerTest.Server()) {
            Future<SslSocket> f = srv.accept(ssl2(ServerTest.server("SSL_RSA_WITH_RC4_128_MD5", "leaf")), ServerTest.ECHO);
            SslContext client = ssl2(ServerTest.client("SSL_RSA_EXPORT_WITH_RC4_40_MD5", null));
            assertEquals(40, assertThrows(SSLiteException.class, () -> srv.connect(client)).alert);
            assertEquals(40, ServerTest.failure(f).alert);
            // on the wire: type 0 (ERROR), then NO-CIPHER-ERROR (1)
            f = srv.accept(ssl2(ServerTest.server(null, "leaf")), ServerTest.ECHO);
            try (Socket s = new Socket(ServerTest.LOOPBACK, srv.ss.getLocalPort())) {
                // CLIENT-HELLO, version 2, offering only DES_192_EDE3_CBC_WITH_MD5, 16-byte challenge
                s.getOutputStream().write(Arrays.copyOf(new byte[] {(byte) 0x80, 28, 1, 0, 2, 0, 3, 0, 0, 0, 16, 7, 0, (byte) 0xC0}, 30));
                // readAllBytes returns only when the server closes the connection, so the whole
                // reply is exactly these five bytes.
                assertArrayEquals(new byte[] {(byte) 0x80, 3, 0, 0, 1}, s.getInputStream().readAllBytes());
            }
            assertEquals(40, ServerTest.failure(f).alert);
        }
    }
}
