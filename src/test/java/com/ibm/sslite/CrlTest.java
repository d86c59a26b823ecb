/*
 * Checks that X509Cert reads a CRL file into the same accessors it uses for certificates, and that
 * CertStore and X509Certificate accept CRLs and apply them to revocation. Each test reads fixtures
 * through Certs and cross-checks against the JCA's own X509CRL parser where dates are involved.
 * Error cases are asserted as the numeric code that CertificateTest.code returns from the failing
 * call.
 */
package com.ibm.sslite;

import static com.ibm.sslite.CertificateTest.code;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import org.junit.jupiter.api.Test;

class CrlTest {
    /**
     * Loads name.crl from the test fixtures and parses it as an X509Cert, the same type used for
     * certificates.
     */
    static X509Cert crl(String name) throws Exception {
        return new X509Cert(Certs.read(name + ".crl"));
    }

    @Test
    void readsCrl() throws Exception {
        X509Cert crl = crl("ca"), delta = crl("delta");
        X509CRL j = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Certs.read("ca.crl")));
        // For a CRL, the validity accessors carry the thisUpdate and nextUpdate times that the JCA
        // parser reports.
        assertEquals(j.getThisUpdate(), crl.getNotBefore());
        assertEquals(j.getNextUpdate(), crl.getNotAfter());
        // For a CRL, getPublicKey holds bytes equal to the issuing CA's subject name.
        assertTrue(crl.getPublicKey().sameBytes(Certs.cert("ca").getSubjectName()));
        // The base CRL gives 1 and null here, and the delta CRL gives 3 and 1, matching the
        // numbering named in crlChain.
        assertEquals(BigInteger.ONE, crl.getModulus());
        assertNull(crl.getExponent());
        assertEquals(BigInteger.valueOf(3), delta.getModulus());
        assertEquals(BigInteger.ONE, delta.getExponent());
        assertArrayEquals(Certs.read("ca.crl"), crl.getEncoded());
        // A certificate file given to the X509Cert constructor is refused with code 2, so the
        // constructor tells the two kinds apart.
        assertEquals(2, code(() -> new X509Cert(Certs.read("ca.der"))));
    }

    @Test
    void storeTakesCrlAndRevokes() throws Exception {
        CertStore store = new CertStore();
        X509Certificate ca = store.importStrict(Certs.cert("ca"), "ca");
        store.importStrict(Certs.cert("leaf512"), "other"); // looked at first, did not sign the CRL
        // findCertificate must pick ca even though other was imported after it and is looked at
        // first.
        assertSame(ca, store.findCertificate(crl("ca"), false));
        X509Certificate leaf = Certs.cert("leaf"), other = Certs.cert("leaf512");
        assertEquals(25, code(() -> ca.verifyIssuer(leaf, true)));
        X509CRL j = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Certs.read("ca.crl")));
        // The leaf's getTbsBytes value is taken as a BigInteger to look up the leaf's entry in the
        // JCA-parsed CRL; its revocation date must equal what getParsedDate holds after
        // verifyIssuer.
        assertEquals(j.getRevokedCertificate(new BigInteger(leaf.getTbsBytes())).getRevocationDate(), leaf.getParsedDate());
        assertTrue(ca.verifyIssuer(other, true));
        assertNull(other.getParsedDate());

        CertStore dsa = new CertStore();
        dsa.importStrict(Certs.cert("dsaca"), null);
        // A store whose only entry is a DSA CA finds no match for the CRL and fails with code 22.
        assertEquals(22, code(() -> dsa.findCertificate(crl("ca"), false)));
    }

    @Test
    void crlChain() throws Exception {
        X509Certificate ca = Certs.cert("ca"), ca2 = Certs.cert("ca");
        assertEquals(0, ca.addEntry(crl("ca"), false, false));
        // Adding the same CRL a second time returns 24 instead of 0.
        assertEquals(24, ca.addEntry(crl("ca"), false, false));
        assertEquals(24, code(() -> ca.addEntry(crl("old"), false, true)));
        assertEquals(0, ca.getStatus());
        // a delta CRL numbered 3 on the base numbered 1
        assertEquals(0, ca.addEntry(crl("delta"), false, false));
        assertEquals(2, ca.getEntries().length);
        assertEquals(26, ca.getStatus());
        // next update passed
        assertEquals(0, ca2.addEntry(crl("old"), false, true));
        assertEquals(24, ca2.getStatus());
        // A CRL not issued by the DSA CA is refused with the return value 3.
        assertEquals(3, Certs.cert("dsaca").addEntry(crl("ca"), false, false));
    }
}
