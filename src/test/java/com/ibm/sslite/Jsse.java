/*
 * Sets up JSSE as the peer that the tests connect to, building SSLContexts and server sockets from
 * the same key and certificate fixtures the library reads. The static block loosens JVM-wide
 * security settings. It has to run before any SSLContext exists, because the providers read these
 * settings when they start. context loads the trusted names into a PKCS12 trust store and a key
 * with its chain into a PKCS12 key store, then server binds a socket restricted to the given
 * protocols and suites.
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * JSSE as the test peer, on the Certs files, with the old protocols and suites allowed (load this
 * class before any other SSLContext is made).
 */
final class Jsse {
    static {
        // Empty lists disable no protocol, suite or certificate algorithm, so SSL 3.0, TLS 1.0 and
        // weak keys stay usable.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // Lets JSSE renegotiate with peers that send no renegotiation extension.
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false"); // else JSSE resumes no session
        System.setProperty("jdk.tls.ephemeralDHKeySize", "1024"); // TLS PRF here takes secrets up to 128 bytes
        // without EC a CertificateRequest names only rsa_sign and dss_sign, the types SSL 3.0/TLS 1.0 know
        Security.removeProvider("SunEC");
    }

    /**
     * Parses name.der from the fixtures with the JCA certificate factory.
     */
    static Certificate x509(String name) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Certs.read(name + ".der")));
    }

    /**
     * An SSLContext with the key key.key (null: none) and the certificates named in chain (null:
     * key's), trusting the named certificates.
     */
    static SSLContext context(String key, String[] chain, String... trusted) throws Exception {
        // Loading with null creates an empty store, which the trusted certificates then fill under
        // their own names as aliases.
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        for (String t : trusted)
            ts.setCertificateEntry(t, x509(t));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ts);
        return context(key, chain, tmf.getTrustManagers());
    }

    static SSLContext context(String key, String[] chain, TrustManager[] trust) throws Exception {
        char[] pw = "pw".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, pw);
        if (key != null) {
            if (chain == null)
                chain = new String[] {key};
            // chain[0] must be the certificate for the key, since its public key algorithm picks
            // the KeyFactory that reads key.key as PKCS#8.
            Certificate[] certs = new Certificate[chain.length];
            for (int i = 0; i < chain.length; i++)
                certs[i] = x509(chain[i]);
            ks.setKeyEntry("key", KeyFactory.getInstance(certs[0].getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(Certs.read(key + ".key"))), pw, certs);
        }
        // The key store and each key entry share the password "pw", which the key manager needs to
        // read the key back.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the SSLContext use its default.
        ctx.init(kmf.getKeyManagers(), trust, null);
        return ctx;
    }

    /** A server socket on 127.0.0.1, any port, with only these protocols and suites. */
    static SSLServerSocket server(SSLContext ctx, String[] protocols, String... suites) throws Exception {
        // Port 0 takes any free port, with a backlog of 10, on the loopback address only.
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        ss.setEnabledProtocols(protocols);
        ss.setEnabledCipherSuites(suites);
        return ss;
    }
}
