/*
 * Checks CryptoUtil's hashes, RSA, DSA and Diffie-Hellman code and its DER key encodings against
 * the JCA providers on the same inputs. TEXT is a fixed, non-repeating byte pattern that every
 * test hashes, signs or encrypts, so results from both sides can be compared byte for byte. The
 * helpers md and cat build the JCA reference values. Key material moves as BigInteger arrays whose
 * order the tests spell out when converting to JCA key specs.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

class CryptoUtilTest {
    static final byte[] TEXT = new byte[1000];
    static { for (int i = 0; i < TEXT.length; i++) TEXT[i] = (byte) (i * 7 + i / 13); }

    /**
     * Reference digest over b[off, off+len) from the JCA MessageDigest.
     */
    static byte[] md(String alg, byte[] b, int off, int len) throws Exception {
        MessageDigest m = MessageDigest.getInstance(alg);
        m.update(b, off, len);
        return m.digest();
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void digestsMatchMessageDigest() throws Exception {
        // The lengths straddle the 64-byte block and the 55/56 and 119/120 points where padding
        // plus the 8-byte length spills into one more block. Input offset 1 and output offsets 2
        // and 3 check that offsets are honoured.
        for (int len : new int[] {0, 1, 15, 16, 55, 56, 63, 64, 65, 119, 120, 200, 999}) {
            byte[] out = new byte[24];
            CryptoUtil.md5(null, TEXT, 1, len, out, 2);
            assertArrayEquals(md("MD5", TEXT, 1, len), Arrays.copyOfRange(out, 2, 18), "md5 " + len);
            CryptoUtil.digest(null, TEXT, 1, len, out, 0);
            assertArrayEquals(md("MD5", TEXT, 1, len), Arrays.copyOf(out, 16), "digest " + len);
            CryptoUtil.sha1(null, TEXT, 1, len, out, 3);
            assertArrayEquals(md("SHA-1", TEXT, 1, len), Arrays.copyOfRange(out, 3, 23), "sha1 " + len);
            CryptoUtil.md2(null, TEXT, 1, len, out, 0);
            assertArrayEquals(md("MD2", TEXT, 1, len), Arrays.copyOf(out, 16), "md2 " + len);
        }
    }

    /**
     * States 0 and 1 are both driven through md5 and state 2 through sha1. With out null the call
     * only absorbs; with out given it finishes into out.
     */
    static void hash(int k, int[] s, int off, int len, byte[] out) {
        if (k < 2) CryptoUtil.md5(s, TEXT, off, len, out, 0);
        else CryptoUtil.sha1(s, TEXT, off, len, out, 0);
    }

    // absorbing whole blocks (and a partial one), then several finishes from one state
    @Test
    void statesAbsorbAndFinishWithoutChange() throws Exception {
        // Each state array is sized 21 or 86 ints and is first filled by its own init call.
        int[][] states = {CryptoUtil.md5Init(new int[21]), CryptoUtil.initDigest(new int[86]), CryptoUtil.sha1Init(new int[86])};
        for (int k = 0; k < 3; k++) {
            String alg = k < 2 ? "MD5" : "SHA-1";
            byte[] out = new byte[20];
            // Absorb the first 192 bytes, three whole blocks, into each state.
            hash(k, states[k], 0, 192, null);
            // Each finish starts from the same 192-byte state; the repeated 37 after 300 shows
            // that a finish leaves the state unchanged.
            for (int tail : new int[] {0, 37, 64, 300, 37}) {
                hash(k, states[k], 192, tail, out);
                assertArrayEquals(md(alg, TEXT, 0, 192 + tail), Arrays.copyOf(out, k < 2 ? 16 : 20), alg + " " + tail);
            }
            // Absorbing 37 more bytes leaves a partial block in the state; finishing on 100 bytes
            // from offset 229 must equal the digest of all 329 bytes (192 + 37 + 100).
            hash(k, states[k], 192, 37, null);
            hash(k, states[k], 229, 100, out);
            assertArrayEquals(md(alg, TEXT, 0, 329), Arrays.copyOf(out, k < 2 ? 16 : 20), alg + " partial");
        }
    }

    /**
     * Packs a JCA CRT key in the order CryptoUtil uses: modulus, private exponent, public
     * exponent, p, q, the two CRT exponents and the CRT coefficient.
     */
    static BigInteger[] rsaPrivate(RSAPrivateCrtKey k) {
        return new BigInteger[] {k.getModulus(), k.getPrivateExponent(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(),
                k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
    }

    // PKCS#1 type 1 and 2 against JCA, DigestInfo prefixes, malformed blocks, the X9.31 (MASK_64K) path
    @Test
    void rsaAgainstJca() throws Exception {
        // The size argument is in bytes: 64 gives a 512-bit modulus. The third flag chooses public
        // exponent 65537 when true and 3 when false. The public key is {n, e}.
        BigInteger[] pri = CryptoUtil.generateRSAKeys(64, true, true), pub = {pri[0], pri[2]};
        assertEquals(512, pri[0].bitLength());
        assertEquals(65537, pri[2].intValue());
        assertEquals(3, CryptoUtil.generateRSAKeys(64, true, false)[2].intValue());
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // The JCA spec takes the public exponent before the private one, so pri[2] and pri[1]
        // appear in swapped order.
        PrivateKey jpri = kf.generatePrivate(new RSAPrivateCrtKeySpec(pri[0], pri[2], pri[1], pri[3], pri[4], pri[5], pri[6], pri[7]));
        PublicKey jpub = kf.generatePublic(new RSAPublicKeySpec(pri[0], pri[2]));

        // Each row gives the JCA algorithm, the digest, and the offset and length of its
        // DigestInfo prefix inside CryptoUtil.digestInfo.
        String[][] algs = {{"SHA1withRSA", "SHA-1", "46", "15"}, {"MD5withRSA", "MD5", "28", "18"}, {"MD2withRSA", "MD2", "28", "18"}};
        for (String[] a : algs) {
            int off = Integer.parseInt(a[2]), n = Integer.parseInt(a[3]);
            byte[] info = cat(Arrays.copyOfRange(CryptoUtil.digestInfo, off, off + n), md(a[1], TEXT, 0, 100));
            // MD2 reuses the MD5 prefix with byte 13 set to 2.
            if (a[1].equals("MD2")) info[13] = 2;
            Signature sig = Signature.getInstance(a[0]);
            sig.initSign(jpri);
            sig.update(TEXT, 0, 100);
            // Unwrapping a JCA signature as a type 1 block over the 64-byte modulus must yield
            // exactly the DigestInfo.
            assertArrayEquals(info, CryptoUtil.rsa(false, 1, pub, sig.sign(), 0, 64), a[0]);
            sig.initVerify(jpub);
            sig.update(TEXT, 0, 100);
            assertTrue(sig.verify(CryptoUtil.rsa(true, 1, pri, info, 0, info.length)), a[0]);
        }
        // Type 2 encryption of 48 bytes must decrypt both with CryptoUtil and with the JCA's
        // PKCS#1 cipher, and a JCA-encrypted block must decrypt in CryptoUtil.
        byte[] enc = CryptoUtil.rsaEncrypt(true, 2, pub, TEXT, 5, 48);
        assertArrayEquals(Arrays.copyOfRange(TEXT, 5, 53), CryptoUtil.rsa(false, 2, pri, enc, 0, enc.length));
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, jpri);
        assertArrayEquals(Arrays.copyOfRange(TEXT, 5, 53), c.doFinal(enc));
        c.init(Cipher.ENCRYPT_MODE, jpub);
        assertArrayEquals(Arrays.copyOf(TEXT, 20), CryptoUtil.rsa(false, 2, pri, c.doFinal(TEXT, 0, 20), 0, 64));
        // a type 2 block is no signature, garbage is nothing
        assertNull(CryptoUtil.rsa(false, 1, pub, CryptoUtil.rsa(true, 2, pub, TEXT, 0, 20), 0, 64));
        assertNull(CryptoUtil.rsa(false, 1, pub, TEXT, 0, 64));

        // Mode 3 returns a signature s with 2s <= n, and rsaVerify accepts only that form: n - s
        // over the same data is refused.
        byte[] s = CryptoUtil.rsa(true, 3, pri, TEXT, 0, 20);
        assertTrue(new BigInteger(1, s).shiftLeft(1).compareTo(pri[0]) <= 0);
        assertTrue(CryptoUtil.rsaVerify(pub, TEXT, 0, 20, s, 0, s.length));
        assertFalse(CryptoUtil.rsaVerify(pub, TEXT, 1, 20, s, 0, s.length));
        byte[] big = pri[0].subtract(new BigInteger(1, s)).toByteArray();
        assertFalse(CryptoUtil.rsaVerify(pub, TEXT, 0, 20, big, 0, big.length));
        // 63 bytes leave no room for padding in a 512-bit block, so both pad and mode 3 give null.
        assertNull(CryptoUtil.pad(TEXT, 0, 63, 512));
        assertNull(CryptoUtil.rsa(true, 3, pri, TEXT, 0, 63));
    }

    // fresh parameters, both signature forms, a JCA SHA1withDSA signature each way
    @Test
    void dsaSignVerify() throws Exception {
        // The key array is {p, q, g, x, y}, and the public key leaves out x.
        BigInteger[] k = CryptoUtil.generateDSAKeys(64, null), pub = {k[0], k[1], k[2], k[4]};
        assertEquals(512, k[0].bitLength());
        // q must divide p - 1, and g must have order q modulo p.
        assertEquals(BigInteger.ZERO, k[0].subtract(BigInteger.ONE).mod(k[1]));
        assertEquals(BigInteger.ONE, k[2].modPow(k[1], k[0]));
        byte[] h = md("SHA-1", TEXT, 0, 100), bad = h.clone();
        bad[3]++;
        // Modes 0 and 2 sign; mode + 1 verifies and returns the very sig array on success, any
        // other result on failure. Mode 0 gives the 40-byte form.
        for (int mode = 0; mode <= 2; mode += 2) {
            byte[] sig = CryptoUtil.dsa(mode, k, h, 0, 20, null, 0, 0);
            if (mode == 0) assertEquals(40, sig.length);
            assertSame(sig, CryptoUtil.dsa(mode + 1, pub, h, 0, 20, sig, 0, sig.length));
            assertNotSame(sig, CryptoUtil.dsa(mode + 1, pub, bad, 0, 20, sig, 0, sig.length));
        }

        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        DSAParams p = ((DSAPublicKey) kp.getPublic()).getParams();
        BigInteger[] jpub = {p.getP(), p.getQ(), p.getG(), ((DSAPublicKey) kp.getPublic()).getY()};
        Signature s = Signature.getInstance("SHA1withDSA");
        s.initSign(kp.getPrivate());
        s.update(TEXT, 0, 100);
        byte[] sig = s.sign();
        // Mode 3 verifies the JCA's SHA1withDSA signature from its own 1024-bit key.
        assertSame(sig, CryptoUtil.dsa(3, jpub, h, 0, 20, sig, 0, sig.length));

        // Given existing parameters, generation keeps p, q and g and makes only a new key pair,
        // which the JCA then verifies against.
        BigInteger[] ours = CryptoUtil.generateDSAKeys(128, jpub);
        assertEquals(Arrays.asList(jpub).subList(0, 3), Arrays.asList(ours).subList(0, 3));
        PublicKey opub = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(ours[4], ours[0], ours[1], ours[2]));
        s.initVerify(opub);
        s.update(TEXT, 0, 100);
        assertTrue(s.verify(CryptoUtil.dsa(2, ours, h, 0, 20, null, 0, 0)));
    }

    @Test
    void dhAgreement() {
        BigInteger p = BigInteger.probablePrime(512, CryptoUtil.rnd), g = BigInteger.valueOf(2);
        // The key arrays hold the public value at index 2 and the private exponent at index 3, as
        // the modPow check shows.
        BigInteger[] a = CryptoUtil.generateDhKeys(p, g, 0, false), b = CryptoUtil.generateDhKeys(p, g, 0, false);
        byte[] s = CryptoUtil.computeDhSecret(a, b[2], false);
        assertArrayEquals(s, CryptoUtil.computeDhSecret(b, a[2], false));
        assertEquals(b[2].modPow(a[3], p), new BigInteger(1, s));
        // The shared secret comes back without a leading zero byte.
        assertNotEquals(0, s[0]);
    }

    // encodings equal to JCA's, read back by readPKCS8 and by X509Certificate as a bare key
    @Test
    void keyEncodings() throws Exception {
        KeyPairGenerator rg = KeyPairGenerator.getInstance("RSA"), dg = KeyPairGenerator.getInstance("DSA");
        rg.initialize(1024);
        dg.initialize(1024);
        KeyPair r = rg.generateKeyPair(), d = dg.generateKeyPair();
        BigInteger[] rpri = rsaPrivate((RSAPrivateCrtKey) r.getPrivate()), rpub = {rpri[0], rpri[2]};
        DSAParams p = ((DSAPrivateKey) d.getPrivate()).getParams();
        BigInteger y = ((DSAPublicKey) d.getPublic()).getY();
        BigInteger[] dpri = {p.getP(), p.getQ(), p.getG(), ((DSAPrivateKey) d.getPrivate()).getX(), y}, dpub = {p.getP(), p.getQ(), p.getG(), y};
        // encodeKey picks the format from the array length: 8 for RSA private, 2 for RSA public, 5
        // for DSA private, 4 for DSA public. Its output must equal the JCA's getEncoded.
        Object[][] cases = {{rpri, r.getPrivate()}, {rpub, r.getPublic()}, {dpri, d.getPrivate()}, {dpub, d.getPublic()}};
        for (Object[] c : cases) {
            BigInteger[] k = (BigInteger[]) c[0];
            byte[] enc = CryptoUtil.encodeKey(k);
            assertArrayEquals(((Key) c[1]).getEncoded(), enc, "" + k.length);
            if (k.length > 4) {
                int[] end = new int[1];
                // Three leading bytes check that readPKCS8 starts at the offset given and reports
                // through end the index just past the key.
                byte[] buf = cat(new byte[3], enc);
                assertArrayEquals(k, CryptoUtil.readPKCS8(buf, 3, end));
                assertEquals(buf.length, end[0]);
            } else {
                assertArrayEquals(k, new X509Certificate(enc, "k").keyValues);
            }
        }
        // a bare PKCS#1 key or a public key is no PKCS#8
        byte[] enc = CryptoUtil.encodeKey(rpri), pkcs1 = Arrays.copyOfRange(enc, 26, enc.length);
        assertThrows(RuntimeException.class, () -> CryptoUtil.readPKCS8(pkcs1, 0, null));
        assertThrows(RuntimeException.class, () -> CryptoUtil.readPKCS8(CryptoUtil.encodeKey(dpub), 0, null));
    }

    @Test
    void derLengths() {
        byte[] b = new byte[300];
        // wTLV writes a header so that the content ends at the given end and returns the header's
        // start. 290 bytes ending at 300 start at 10; tag, 0x82 and two length bytes put the start
        // at 6. Two value bytes ending at 6 start at 4 behind a two-byte header, so the start is
        // 2.
        int start = CryptoUtil.wTLV(null, 4, 290, 300, b), start2 = CryptoUtil.wTLV(new byte[] {1, 2}, 2, 2, 6, b);
        assertEquals(6, start);
        assertEquals(2, start2);
        int[] end = new int[1];
        // ckL returns where the content starts and puts its end in end[0].
        assertEquals(10, CryptoUtil.ckL(b, 6, end));
        assertEquals(300, end[0]);
        assertEquals(4, CryptoUtil.ckL(b, 2, end));
        assertEquals(6, end[0]);
        // A length that runs past the buffer is rejected, whether the long form claims 290 bytes
        // in 299 or the short form claims 3 bytes with only 1 left.
        assertThrows(RuntimeException.class, () -> CryptoUtil.ckL(Arrays.copyOf(b, 299), 6, end));
        assertThrows(RuntimeException.class, () -> CryptoUtil.ckL(new byte[] {4, 3, 1}, 0, end));
    }
}
