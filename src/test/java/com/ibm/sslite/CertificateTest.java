/*
 * Checks X509Certificate and DistinguishedName parsing, validity, issuer checks and raw signing
 * against the JDK's certificate factory, key factories and Signature engines, using the files
 * Certs makes. jdk() parses the same DER through the JDK, so each field can be compared with an
 * independent reading. code() turns an expected AlertException into its numeric code, and the
 * other sslite tests reuse it. RSA and DSA paths are both covered, with key type 1 meaning RSA and
 * 0 meaning DSA.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.interfaces.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CertificateTest {
    static java.security.cert.X509Certificate jdk(String name) throws Exception {
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Certs.read(name + ".der")));
    }

    /**
     * Fails the test unless the call throws AlertException, and returns its code field for
     * comparison.
     */
    static int code(Executable e) {
        return assertThrows(AlertException.class, e).code;
    }

    @Test
    void readsRsaCertificateWithKey() throws Exception {
        X509Certificate c = Certs.withKey("leaf");
        java.security.cert.X509Certificate j = jdk("leaf");
        RSAPublicKey pub = (RSAPublicKey) j.getPublicKey();
        // State 2 is what a certificate loaded together with its key reports.
        assertEquals(2, c.getState());
        assertEquals(j.getSubjectX500Principal(), new X500Principal(c.getSubjectName().copyBytes()));
        assertEquals(j.getIssuerX500Principal(), new X500Principal(c.getIssuerName().copyBytes()));
        assertEquals("US", c.getSubjectName().findAttribute(DistinguishedName.COUNTRY, 0));
        // Parsing the string form again must give byte-identical DER, not just an equal name.
        assertTrue(new DistinguishedName(c.getSubjectName().toString()).sameBytes(c.getSubjectName()));
        assertArrayEquals(new Date[] {j.getNotBefore(), j.getNotAfter()}, c.getValidity());
        assertTrue(c.checkValidity(true));
        assertEquals(1, c.getKeyType());
        assertEquals(1024, c.getKeySize());
        assertArrayEquals(new BigInteger[] {pub.getModulus(), pub.getPublicExponent()}, c.getKeyComponents());
        // getTbsBytes, read as a signed big-endian integer, must equal the serial number the JDK
        // reports.
        assertEquals(j.getSerialNumber(), new BigInteger(c.getTbsBytes()));
        assertArrayEquals(Certs.read("leaf.der"), c.getEncoded());
        assertArrayEquals(pub.getEncoded(), c.getPublicKeyEncoded());
        assertArrayEquals(Certs.read("leaf.key"), c.getPrivateKeyEncoded());
        // the PKCS#1 form gives the same key
        assertArrayEquals(Certs.read("leaf.key"),
                new X509Certificate(Certs.read("leaf.der"), Certs.read("leaf.rsa"), "p1").getPrivateKeyEncoded());
        // A DSA key paired with the RSA certificate fails with code 2, and so does a PKCS#1 key
        // file given as the certificate.
        assertEquals(2, code(() -> new X509Certificate(Certs.read("leaf.der"), Certs.read("dsaleaf.key"), "x")));
        assertEquals(2, code(() -> new X509Certificate(Certs.read("leaf.rsa"), "x")));
    }

    @Test
    void readsDsaSignedCertificate() throws Exception {
        X509Certificate c = Certs.withKey("dsaleaf");
        DSAPublicKey pub = (DSAPublicKey) jdk("dsaleaf").getPublicKey();
        assertEquals(0, c.getKeyType());
        assertEquals(1024, c.getKeySize());
        // Component 3 of a DSA key is the public value y that the JDK reports.
        assertEquals(pub.getY(), c.getKeyComponents()[3]);
        assertArrayEquals(pub.getEncoded(), c.getPublicKeyEncoded());
        assertArrayEquals(Certs.read("dsaleaf.key"), c.getPrivateKeyEncoded());
        // The DSA CA must verify the DSA leaf's signature.
        assertTrue(Certs.cert("dsaca").verifyIssuer(c, true));
    }

    @Test
    void validityErrors() throws Exception {
        X509Certificate old = Certs.cert("expired"), future = Certs.cert("future");
        // With false, an out-of-range date only returns false; with true it throws code 13 for
        // expired and 12 for not yet valid.
        assertFalse(old.checkValidity(false));
        assertEquals(13, code(() -> old.checkValidity(true)));
        assertEquals(12, code(() -> future.checkValidity(true)));
    }

    @Test
    void namesRoundTrip() {
        // Covers a multi-valued RDN (+), an e-mail attribute, a numeric OID with a hex-encoded
        // value and an escaped newline; toString must give back the text unchanged.
        String text = "CN=Test User, O=Acme + OU=Dev, EMAIL=a@b.c, 1.2.3.4=#0C0178, L=x\\0Ay";
        DistinguishedName n = new DistinguishedName(text);
        assertEquals(text, n.toString());
        // The JDK's RFC 2253 form lists the RDNs in reverse of this text and writes EMAIL as its
        // OID with a hex value. The literal newline it prints is mapped back to the escape so the
        // strings can be compared.
        assertEquals("L=x\\0Ay,1.2.3.4=#0c0178,1.2.840.113549.1.9.1=#16056140622e63,O=Acme+OU=Dev,CN=Test User",
                new X500Principal(n.copyBytes()).getName().replace("\n", "\\0A"));
        assertEquals("Dev", n.findAttribute(DistinguishedName.ORGANIZATIONAL_UNIT, 0));
        assertEquals("a@b.c", n.findAttribute(DistinguishedName.EMAIL_ADDRESS, 0));
        // Index 1 asks for a second OU, which the name lacks, so the result is null.
        assertNull(n.findAttribute(DistinguishedName.ORGANIZATIONAL_UNIT, 1));
        // Both an unknown keyword and a missing '=value' fail with code 1.
        assertEquals(1, code(() -> new DistinguishedName("XX=1")));
        assertEquals(1, code(() -> new DistinguishedName("CN")));
    }

    @Test
    void verifiesIssuer() throws Exception {
        X509Certificate ca = Certs.cert("ca"), leaf = Certs.cert("leaf");
        assertTrue(ca.verifyIssuer(leaf, true));
        assertSame(ca, leaf.getIssuer());
        assertFalse(leaf.isTrustAnchor());
        // Code 10 comes from a DSA CA checking an RSA-signed leaf; code 14 comes from a leaf whose
        // last signature byte is flipped.
        assertEquals(10, code(() -> Certs.cert("dsaca").verifyIssuer(Certs.cert("leaf"), true)));
        byte[] bad = Certs.read("leaf.der");
        bad[bad.length - 1] ^= 1;
        assertEquals(14, code(() -> Certs.cert("ca").verifyIssuer(new X509Certificate(bad, "bad"), true)));
        // same name as the CA, but a 512-bit key cannot have made the leaf's signature
        Certs.openssl("req", "-new", "-x509", "-key", "leaf512.pem", "-subj", "/CN=Test CA/O=SSLite", "-sha1", "-outform", "DER", "-out", "fake.der");
        // With true the mismatch throws code 11; with false the same check only returns false.
        assertEquals(11, code(() -> Certs.cert("fake").verifyIssuer(Certs.cert("leaf"), true)));
        assertFalse(Certs.cert("fake").verifyIssuer(Certs.cert("leaf"), false));

        // Store issuers holds ca with ISSUER_FLAG and so verifies leaf; store trusted holds
        // dsaleaf itself with TRUSTED_FLAG and so verifies only that certificate. Each store
        // rejects the other's case.
        CertStore issuers = new CertStore(), trusted = new CertStore();
        issuers.setFlags(issuers.importStrict(Certs.cert("ca"), null), CertStore.ISSUER_FLAG);
        trusted.setFlags(trusted.importStrict(Certs.cert("dsaleaf"), null), CertStore.TRUSTED_FLAG);
        assertTrue(issuers.verify(Certs.cert("leaf"), false));
        assertFalse(issuers.verify(Certs.cert("dsaleaf"), false));
        assertTrue(trusted.verify(Certs.cert("dsaleaf"), false));
        assertFalse(trusted.verify(Certs.cert("leaf"), false));
    }

    @Test
    void signsAndVerifies() throws Exception {
        // Runs once for the RSA leaf and once for the DSA leaf, with the JDK on the other side of
        // every check.
        for (String name : new String[] {"leaf", "dsaleaf"}) {
            X509Certificate c = Certs.withKey(name);
            boolean rsa = c.getKeyType() == 1;
            String alg = rsa ? "RSA" : "DSA";
            PrivateKey key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(Certs.read(name + ".key")));
            PublicKey pub = jdk(name).getPublicKey();
            byte[] text = "text to sign".getBytes(), hash = MessageDigest.getInstance("SHA-1").digest(text);

            Signature s = Signature.getInstance("SHA1with" + alg);
            s.initVerify(pub);
            s.update(text);
            // Mode 5 hashes with SHA-1 first, so the output is an ordinary SHA1with signature;
            // mode 0 below signs the 20-byte hash as given, which NONEwith engines check.
            assertTrue(s.verify(c.cipherBlock(text, 0, text.length, 5)));
            s.initSign(key);
            s.update(text);
            byte[] sig = s.sign();
            assertTrue(c.verifyBlock(text, 0, text.length, 5, sig, 0, sig.length));
            // A one-bit change to the text must make verification fail.
            text[0] ^= 1;
            assertFalse(c.verifyBlock(text, 0, text.length, 5, sig, 0, sig.length));

            // without hashing
            s = Signature.getInstance("NONEwith" + alg);
            s.initVerify(pub);
            s.update(hash);
            assertTrue(s.verify(c.cipherBlock(hash, 0, hash.length, 0)));
            s.initSign(key);
            s.update(hash);
            sig = s.sign();
            assertTrue(c.verifyBlock(hash, 0, hash.length, 0, sig, 0, sig.length));

            // MASK_64K: X9.31 RSA; MASK_16M: DSA r|s
            int opt = rsa ? X509Certificate.MASK_64K : X509Certificate.MASK_16M;
            // The JDK's P1363-format engine checks the DSA layout made with the mask, while the
            // RSA variant is checked only by this library's verifyBlock. Under the same mode,
            // verifying the hash instead of the text must fail.
            sig = c.cipherBlock(text, 0, text.length, 5 | opt);
            assertTrue(c.verifyBlock(text, 0, text.length, 5 | opt, sig, 0, sig.length));
            assertFalse(c.verifyBlock(hash, 0, hash.length, 5 | opt, sig, 0, sig.length));
            if (!rsa) {
                s = Signature.getInstance("SHA1withDSAinP1363Format");
                s.initVerify(pub);
                s.update(text);
                assertTrue(s.verify(sig));
            }
        }
        // A certificate loaded without its key cannot sign, so signing fails with code 1.
        assertEquals(1, code(() -> Certs.cert("leaf").cipherBlock(new byte[1], 0, 1, 5)));
    }
}
