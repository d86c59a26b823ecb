package com.ibm.sslite;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;

/** An implementation of {@link X509Certificate} that adds the ability
  * to use a private key contained in a PKCS#11 token for signatures
  * and decryption.  Public key values are kept in memory as for the
  * base class.  A certificate and its private key are matched up
  * through the token object ID.
  */

class TokenKey extends X509Certificate {

    boolean signable;
    PKCS11Object privateKey;
    PKCS11Object certificate;

    /**
     * Any entry with the pair flag set raises alert 1.
     */
    public synchronized int addEntry(X509Cert entry, boolean pair, boolean check) {

        // Entries with the pair flag set are refused.

        if (pair) {
            throw new AlertException(1);
        }
        return super.addEntry(entry, pair, check);
    }

    /** Copy count bytes right-aligned into target, zero-filling the
      * leading bytes.
      */
    static void fill(byte[] source, int offset, int count, byte[] target) {
        // This copies from the end backward, so it also works in place when source and target are
        // the same array. Example: 3 bytes into a 5-byte target give 0, 0, s0, s1, s2. With count
        // larger than the target, only the last bytes are kept.
        for (int i = target.length - 1, j = count - 1; i >= 0; i -= 1, j -= 1) {
            target[i] = j >= 0 ? source[offset + j] : 0;
        }
    }

    byte[] privateDecrypt(byte[] ciphertext, int offset, int count) {
        // Mechanism 1: RSA with PKCS#1 padding.
        privateKey.getSession().decryptInit(
            1, null, privateKey);
        // The output buffer holds one modulus length, and the result is trimmed to the length the
        // token returns.
        byte[] temp =
            new byte[super.modulusLength];
        count = privateKey.getSession().decrypt(
            ciphertext, offset, count, temp, 0);
        byte[] plaintext = new byte[count];
        System.arraycopy(temp, 0, plaintext, 0, plaintext.length);
        return plaintext;
    }

    /** Sign one block of data with the token's private key.  If the
      * low 16 bits of flags are set, they select a transformation
      * applied to the data first; bit 16 selects local padding and
      * the raw RSA operation.
      */
    public byte[] cipherBlock(byte[] data, int offset, int count, int flags) {
        if (privateKey == null) {
            throw new AlertException(1);
        }
        if (super.keyType != 1) {
            throw new AlertException(11);
        }

        byte[] block = new byte[super.modulusLength];
        int len;
        if ((len = flags & 0x0000ffff) != 0) {
            data = buildBlock(data, offset, count, len, flags >>> 16 != 0 ? 0 : 1);
            count = data.length;
            offset = 0;
        }

        // Pad locally and apply the raw RSA private key operation
        // (mechanism 3).

        if ((flags & 0x00010000) != 0) {
            // Local padding failure is reported as null.
            if ((data = CryptoUtil.pad(data, offset, count,
                    super.modulusLength * 8)) == null) {
                return null;
            }
            privateKey.getSession().signInit(3, null, privateKey);
            len = privateKey.getSession().sign(data, 0, data.length, block, 0);

            // The token may return fewer bytes than the modulus; the result is right-aligned with
            // leading zeros.
            if (len < block.length) {
                fill(block, 0, len, block);
            }
            BigInteger bigNumber = new BigInteger(1, block);

            // Check the half-modulus range and invert if appropriate.

            if (bigNumber.multiply(BigInteger.valueOf(2)).
                    compareTo(super.keyValues[0]) == 1) {
                // This keeps the result at most half the modulus. Example: n 33 and s 20 give 40 >
                // 33, so the result is 13.
                bigNumber = super.keyValues[0].subtract(bigNumber);
            }
            byte[] result = bigNumber.toByteArray();
            // toByteArray may add a leading zero sign byte; fill keeps only the low modulus-length
            // bytes.
            fill(result, 0, result.length, block);
            return block;
        }

        // Otherwise sign with PKCS#1 padding done by the token
        // (mechanism 1).

        privateKey.getSession().signInit(1, null, privateKey);
        len = privateKey.getSession().sign(data, offset, count, block, 0);
        if (len < block.length) {
            fill(block, 0, len, block);
        }
        return block;
    }

    /**
     * signable comes from the key's DECRYPT attribute.
     */
    boolean isPrivateKey() {
        return super.keyType != 0 &&
            privateKey != null && signable;
    }

    static BigInteger[] getComponents(PKCS11Object key) {
        BigInteger[] array = new BigInteger[2];
        array[0] = key.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
        try {
            array[1] = key.getBigIntegerAttributeValue(PKCS11Object.PUBLIC_EXPONENT);
        } catch (Throwable x) {
            // A key object without a readable public exponent is given 65537.
            array[1] = Pkcs11Token.PUBLIC_EXPONENT;
        }
        return array;
    }

    TokenKey(CertStore store, String alias, PKCS11Object key) {
        super(getComponents(key), null, alias);
        // State 5 marks a private key without a certificate.
        super.state = 5;
        super.holder = store;
        privateKey = key;
        signable =
            key.getBoolAttributeValue(PKCS11Object.DECRYPT);
    }

    TokenKey(CertStore store, PKCS11Object cobj, String alias, byte[] encodedCert) {
        super(encodedCert, alias);
        super.holder = store;
        certificate = cobj;
    }

    TokenKey(CertStore store, PKCS11Object cobj, String alias, byte[] encodedCert, PKCS11Object kobj) {
        super(encodedCert, null, alias);
        // State 2 marks a certificate paired with a private key.
        super.state = 2;
        super.holder = store;
        certificate = cobj;
        privateKey = kobj;
        signable =
            kobj.getBoolAttributeValue(PKCS11Object.DECRYPT);
    }
}
