/*
 * Checks SslContext configuration and peer verification without a network. It covers the default
 * suite list, the parsing and rejection done by setCipherSuites, per-index timeouts, the protocol
 * version chosen from the enabled flags, and verification through the stores added with
 * addSession. Clones are checked to keep their own timeouts and their own store list.
 */
package com.ibm.sslite;

import static com.ibm.sslite.CertificateTest.code;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SslContextTest {
    @Test
    void configuration() {
        SslContext ctx = new SslContext();
        // by default neither SSL 2.0 nor the export, null and anonymous suites
        assertEquals(9, ctx.getCipherSuites().length);
        assertEquals("SSL_RSA_WITH_RC4_128_MD5", ctx.getCipherSuites()[0]);
        assertFalse(String.join(" ", ctx.getCipherSuites()).matches(".*(EXPORT|NULL|anon).*"));
        // Names are split on whitespace, so a double space is accepted.
        ctx.setCipherSuites("SSL_RSA_WITH_3DES_EDE_CBC_SHA  SSL_DHE_DSS_WITH_DES_CBC_SHA");
        assertArrayEquals(new String[] {"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA"}, ctx.getCipherSuites());
        // An unknown name, a duplicate or a blank string is rejected with code 1 and leaves the
        // previous list of two in place.
        assertEquals(1, code(() -> ctx.setCipherSuites("SSL_RSA_WITH_IDEA_CBC_SHA")));
        assertEquals(1, code(() -> ctx.setCipherSuites("SSL_RSA_WITH_NULL_SHA SSL_RSA_WITH_NULL_SHA")));
        assertEquals(1, code(() -> ctx.setCipherSuites(" ")));
        assertEquals(2, ctx.getCipherSuites().length);

        assertEquals(3600, ctx.getTimeout(1));
        ctx.setTimeout(2, 600);
        assertEquals(600, ctx.getTimeout(2));
        // 600 is accepted for index 2 but 601 is not; index 3, index -1 and a negative value are
        // refused.
        assertEquals(1, code(() -> ctx.setTimeout(2, 601)));
        assertEquals(1, code(() -> ctx.setTimeout(0, -1)));
        assertEquals(1, code(() -> ctx.setTimeout(3, 0)));
        assertEquals(1, code(() -> ctx.getTimeout(-1)));
        SslContext copy = (SslContext) ctx.clone();
        copy.setTimeout(2, 5);
        // The clone's timeouts are separate from the original's.
        assertEquals(600, ctx.getTimeout(2));

        // The highest enabled protocol wins: TLS 1.0 gives 769, SSL 3.0 gives 768, SSL 2.0 gives
        // 512, and none gives 0.
        assertEquals(769, ctx.getProtocolVersion());
        ctx.tls1Enabled = false;
        assertEquals(768, ctx.getProtocolVersion());
        ctx.ssl3Enabled = false;
        assertEquals(0, ctx.getProtocolVersion());
        ctx.ssl2Enabled = true;
        assertEquals(512, ctx.getProtocolVersion());
    }

    @Test
    void verifiesPeerThroughStores() throws Exception {
        SslContext ctx = new SslContext();
        CertStore st = new CertStore();
        st.setFlags(st.importStrict(Certs.cert("ca"), null), CertStore.ISSUER_FLAG);
        // Two empty stores and the same store added twice; verification still succeeds through st.
        ctx.addSession(new CertStore());
        ctx.addSession(new CertStore());
        ctx.addSession(st);
        ctx.addSession(st);
        assertTrue(ctx.verifyPeerCertificate(null, Certs.cert("leaf"), false));
        assertFalse(ctx.verifyPeerCertificate(null, Certs.cert("dsaleaf"), false));
        // An expired certificate is not just rejected but fails with code 13.
        assertEquals(13, code(() -> ctx.verifyPeerCertificate(null, Certs.cert("expired"), false)));

        SslContext copy = (SslContext) ctx.clone();
        // A single removeSession drops st although it was added twice, so a second call fails with
        // code 1; the clone kept its own list and still verifies.
        ctx.removeSession(st);
        assertFalse(ctx.verifyPeerCertificate(null, Certs.cert("leaf"), false));
        assertEquals(1, code(() -> ctx.removeSession(st)));
        assertTrue(copy.verifyPeerCertificate(null, Certs.cert("leaf"), false));
    }
}
