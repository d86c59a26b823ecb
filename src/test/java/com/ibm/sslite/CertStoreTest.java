/*
 * Tests CertStore, which holds certificates, bare key pairs and named data entries, using the
 * openssl-made material from Certs. Each test builds its own store, so the tests share no state.
 * Flags such as PRIVATE_FLAG, CA_FLAG, ISSUER_FLAG and TRUSTED_FLAG decide which lookups return an
 * entry. The assertions follow how flags, the issuer links and the accepted-issuer list change as
 * entries are imported, merged, renamed and removed. Failures are read through
 * CertificateTest.code, which returns the AlertException code.
 */
package com.ibm.sslite;

import static com.ibm.sslite.CertStore.*;
import static com.ibm.sslite.CertificateTest.code;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CertStoreTest {
    @Test
    void importsAndFindsCertificates() throws Exception {
        CertStore st = new CertStore();
        // addCertificate returns null for this bare CA certificate, whereas importStrict returns
        // the stored entry.
        assertNull(st.addCertificate(Certs.cert("ca"), "ca"));
        X509Certificate ca = st.importStrict(Certs.cert("ca"), "ca");
        X509Certificate leaf = st.importStrict(Certs.withKey("leaf"), "leaf");
        // The DSA leaf's PKCS#8 key is imported with no certificate; such a bare pair is flagged
        // CA_FLAG.
        X509Certificate pair = st.importStrict(new X509Certificate(null, Certs.read("dsaleaf.key"), null), "dsa");
        // Importing the same leaf again with a null alias returns the entry already held, not a
        // duplicate.
        assertSame(leaf, st.importStrict(Certs.withKey("leaf"), null));
        assertEquals(0, st.getFlags(ca));
        assertEquals(PRIVATE_FLAG, st.getFlags(leaf));
        assertEquals(CA_FLAG, st.getFlags(pair));
        // Because ca was stored first, importing the leaf links it to ca as its issuer.
        assertSame(ca, leaf.issuer);
        // the bare key pair takes its certificate
        X509Certificate dsa = st.addCertificate(Certs.cert("dsaleaf"), null);
        // The DSA certificate joins the stored key: the result has state 2, like a certificate
        // read with its key, keeps the pair's alias "dsa" and gains PRIVATE_FLAG. The old bare
        // pair object is left with no holder.
        assertEquals(2, dsa.getState());
        assertEquals("dsa", dsa.getAlias());
        assertEquals(PRIVATE_FLAG, st.getFlags(dsa));
        assertNull(pair.getHolder());
        assertSame(dsa, st.getPrivateCertificate(0, false, false));
        assertSame(leaf, st.getPrivateCertificate(1, false, false));

        st.setAlias(ca, "root");
        assertEquals("root", ca.getAlias());
        st.setFlags(ca, ISSUER_FLAG);
        st.setFlags(leaf, PRIVATE_FLAG | TRUSTED_FLAG);
        // A new object equal to the stored ca is refused with code 1, so setFlags works on stored
        // objects only.
        assertEquals(1, code(() -> st.setFlags(Certs.cert("ca"), ISSUER_FLAG)));
        // ANY lists every entry. A flag mask matches entries having any of its bits, so ca
        // (ISSUER) and leaf (TRUSTED) both match, while dsa (PRIVATE only) does not.
        assertArrayEquals(new X509Certificate[] {ca, leaf, dsa}, st.getCertificatesByFlags(ANY));
        assertArrayEquals(new X509Certificate[] {ca, leaf}, st.getCertificatesByFlags(ISSUER_FLAG | TRUSTED_FLAG));

        // the CA's name once: leaf's issuer is the same name
        byte[] name = ca.getSubjectName().copyBytes(), list = new byte[name.length + 2];
        // The expected list is a two-byte big-endian length followed by the DER name. Only list[1]
        // is set, which holds while the name is under 256 bytes.
        list[1] = (byte) name.length;
        System.arraycopy(name, 0, list, 2, name.length);
        assertArrayEquals(list, st.getAcceptedIssuers());
        // With the issuer list, a fourth argument of 1 yields the RSA leaf and 0 yields null; with
        // no list, 0 yields the DSA entry.
        assertArrayEquals(new X509Certificate[] {leaf}, st.getPrivateCertificates(list, 0, list.length, 1, false));
        assertNull(st.getPrivateCertificates(list, 0, list.length, 0, false));
        assertArrayEquals(new X509Certificate[] {dsa}, st.getPrivateCertificates(null, 0, 0, 0, false));
        // A length one byte short leaves the last name incomplete, which is refused with code 2
        // instead of being skipped.
        assertEquals(2, code(() -> st.getPrivateCertificates(list, 0, list.length - 1, 1, false)));

        // the list follows flag changes and removals
        st.setFlags(leaf, PRIVATE_FLAG);
        // With leaf's TRUSTED flag and ca's ISSUER flag dropped, nothing is left to name and the
        // list becomes null. Giving ca ISSUER_FLAG again brings back the same bytes.
        st.setFlags(ca, 0);
        assertNull(st.getAcceptedIssuers());
        st.setFlags(ca, ISSUER_FLAG);
        assertArrayEquals(list, st.getAcceptedIssuers());
        // Removing ca also clears leaf's issuer link and drops the name from the list; removing it
        // a second time fails with code 1.
        st.removeCertificate(ca);
        assertNull(st.getAcceptedIssuers());
        assertNull(leaf.issuer);
        assertArrayEquals(new X509Certificate[] {leaf, dsa}, st.getCertificatesByFlags(ANY));
        assertEquals(1, code(() -> st.removeCertificate(ca)));
    }

    @Test
    void generatesKeyPairs() throws Exception {
        CertStore st = new CertStore();
        byte[] text = "text".getBytes();
        X509Certificate dsaca = Certs.cert("dsaca");
        // Judging by the key components checked below, type 1 makes RSA keys with the given
        // exponent bytes (65537, then 3) and type 0 makes DSA keys. For DSA, null asks for new
        // parameters, while a DER certificate or a PKCS#8 key lends its parameters.
        X509Certificate[] pairs = {st.generateKeyPair(1, 512, new byte[] {1, 0, 1}, "f4"), st.generateKeyPair(1, 512, new byte[] {3}, "e3"),
                st.generateKeyPair(0, 512, null, "dsa"), st.generateKeyPair(0, 1024, Certs.read("dsaca.der"), "cert"),
                st.generateKeyPair(0, 1024, Certs.read("dsaca.key"), "pkcs8")};
        for (X509Certificate c : pairs) {
            // Every new pair has state 5 and CA_FLAG and must sign and then verify with mode 5.
            assertEquals(5, c.getState());
            assertEquals(CA_FLAG, st.getFlags(c));
            byte[] sig = c.cipherBlock(text, 0, text.length, 5);
            assertTrue(c.verifyBlock(text, 0, text.length, 5, sig, 0, sig.length));
        }
        assertEquals(BigInteger.valueOf(65537), pairs[0].getKeyComponents()[1]);
        assertEquals(BigInteger.valueOf(3), pairs[1].getKeyComponents()[1]);
        assertEquals(512, pairs[2].getKeySize());
        // Components 0 and 2 match dsaca's, showing the certificate's and the key's parameters
        // were reused.
        assertEquals(dsaca.getKeyComponents()[0], pairs[3].getKeyComponents()[0]);
        assertEquals(dsaca.getKeyComponents()[2], pairs[4].getKeyComponents()[2]);
        // Each is refused with code 1: a 1001-bit RSA size, exponent 5, a 600-bit DSA size, a
        // 512-bit size against the 1024-bit parameters of dsaca, and key type 2.
        assertEquals(1, code(() -> st.generateKeyPair(1, 1001, null, null)));
        assertEquals(1, code(() -> st.generateKeyPair(1, 512, new byte[] {5}, null)));
        assertEquals(1, code(() -> st.generateKeyPair(0, 600, null, null)));
        assertEquals(1, code(() -> st.generateKeyPair(0, 512, Certs.read("dsaca.der"), null)));
        assertEquals(1, code(() -> st.generateKeyPair(2, 512, null, null)));
    }

    @Test
    void dataEntries() {
        CertStore st = new CertStore();
        // Putting an existing name again replaces its data and certificate but keeps its first
        // position in getEntryNames; a null certificate is allowed.
        st.putEntry("a", new byte[] {1}, new byte[] {2});
        for (int i = 0; i < 4; i++)
            st.putEntry("b" + i, new byte[] {3}, null);
        st.putEntry("a", new byte[] {4}, new byte[] {5});
        assertArrayEquals(new String[] {"a", "b0", "b1", "b2", "b3"}, st.getEntryNames());
        assertArrayEquals(new byte[] {4}, st.getEntryData("a"));
        assertArrayEquals(new byte[] {5}, st.getEntryCert("a"));
        // Unknown or removed names give null for both data and certificate.
        assertNull(st.getEntryData("c"));
        st.removeEntry("a");
        assertArrayEquals(new String[] {"b0", "b1", "b2", "b3"}, st.getEntryNames());
        assertArrayEquals(new byte[] {3}, st.getEntryData("b3"));
        assertNull(st.getEntryCert("a"));
        assertEquals(16, CertStore.getRandom(16).length);
        // Two 16-byte draws must differ; an equal pair is possible in principle but practically
        // never happens.
        assertFalse(Arrays.equals(CertStore.getRandom(16), CertStore.getRandom(16)));
    }
}
