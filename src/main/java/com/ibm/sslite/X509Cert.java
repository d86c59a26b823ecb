package com.ibm.sslite;

import java.math.BigInteger;
import java.util.Date;

public class X509Cert {
    byte[]          der;                    // Encoded Certificate
    X509Cert        issuer;
    X509Certificate parentCert;
    Date            notBefore;
    Date            notAfter;
    boolean         verified;
    int             tbsStart;               // start offset of the To Be Signed content
    int             tbsEnd;                 // end offset of the To Be Signed content
    int             signatureStart;         // start offset of the signature
    int             signatureEnd;           // end offset of the signature
    int             subjectOffset;
    int             subjectLength;
    int             publicKeyOffset;
    int             publicKeyLength;
    int             paddingBits;
    BigInteger[]    publicKeyParts;
    int             extensionsOffset;

    //-----------------------------------------------
    // Constructors
    //-----------------------------------------------


    // Parses a DER encoded certificate.

    public X509Cert(final byte[] encoded) {
        publicKeyParts = new BigInteger[2];
        final int[] offsets = new int[2];
        int offset;
        int start;
        try {
            der = encoded;
            tbsStart = CryptoUtil.ckL(der, 0, offsets);
            if (offsets[0] == der.length) {
                offset = CryptoUtil.ckL(der, tbsStart, offsets);
                CryptoUtil.ckL(der, tbsEnd = offsets[0], offsets);
                signatureStart = 1 + CryptoUtil.ckL(der, offsets[0], offsets);
                signatureEnd = offsets[0];
                if (signatureEnd == der.length) {
                    // skip a leading INTEGER element
                    if (der[offset] == 2)
                        offset += 2 + der[offset + 1];
                    CryptoUtil.ckL(der, offset, offsets);
                    CryptoUtil.ckL(der, publicKeyOffset = offsets[0], offsets);
                    publicKeyLength = offsets[0] - publicKeyOffset;
                    notBefore = X509Certificate.rdTime(der, offsets[0], offsets);
                    if (der[start = offsets[0]] == 23 || der[start] == 24)
                        notAfter = X509Certificate.rdTime(der, start, offsets);
                    if ((start = offsets[0]) < tbsEnd && der[start] == 48)
                    {
                        subjectLength = CryptoUtil.ckL(der, start, offsets);
                        subjectOffset = offsets[0];
                    }
                    if ((start = offsets[0]) < tbsEnd && der[start] == -96)
                        extensionsOffset = CryptoUtil.ckL(der, start, offsets);
                    if ((offset = X509Certificate.findExt(der, extensionsOffset, 318074, offsets)) > 0)
                        CryptoUtil.readInt(der, offset, publicKeyParts, 0, offsets);
                    if ((offset = X509Certificate.findExt(der, extensionsOffset, 318081, offsets)) > 0)
                        CryptoUtil.readInt(der, offset, publicKeyParts, 1, offsets);
                    return;
                }
            }
        } catch (final Exception exc) {}
        throw new AlertException(2);
    }

    //-----------------------------------------------
    // Public Methods
    //-----------------------------------------------


    /**
     * Verify that this is signed with the specified issuer certificate.
     *
     * @param issuer The signer certificate used to verify this certificate
     *
     * @return True if signature is generated from the specified certificate
     */

    public boolean verifySignature(final X509Certificate issuer) {
        if (issuer.sigLength == publicKeyLength) {
            final byte[] tag = issuer.encoded;
            int flags = issuer.sigOffset;
            int length = publicKeyOffset;
            int limit = publicKeyLength;
            while (--limit >= 0 && tag[flags++] == der[length++]) {}
            if (limit < 0)
                return issuer.verifyBlock(der, tbsStart, tbsEnd - tbsStart, issuer.signatureAlgorithm, der, signatureStart,
                                          signatureEnd - signatureStart);
        }
        return false;
    }

    /**
     * Returns the date at which the certificate validity period ends.
     *
     * @return end of the validity period, or null if not present
     */

    public Date getNotAfter() {
        return (notAfter == null? null: new Date(notAfter.getTime()));
    }

    /**
     * Returns the date on which this certificate becomes valid.
     *
     * @return Date from which certificate validity period
     */

    public Date getNotBefore() {
        return new Date(notBefore.getTime());
    }

    /**
     * Returns the DistinguishedName encoded at publicKeyOffset.
     *
     * @return DistinguishedName over publicKeyOffset and publicKeyLength
     */

    public DistinguishedName getPublicKey() {
        return new DistinguishedName(der, publicKeyOffset, publicKeyLength);
    }

    /**
     * Returns the public key exponent.
     *
     * @return Public key exponent
     */

    public BigInteger getExponent() {
        return publicKeyParts[1];
    }

    /**
     * Returns the public key modulus.
     *
     * @return Public key modulus
     */

    public BigInteger getModulus() {
        return publicKeyParts[0];
    }

    /**
     * Returns a copy of the encoded certificate.
     *
     * @return Copy of the encoding of this certificate
     */

    public byte[] getEncoded() {
        try {return (byte[])der.clone();}
        catch (final Throwable error) {throw error;}
    }

    public boolean sameEncoding(final X509Cert specified) {
        if (this != specified) {
            if (specified != null && der.length == specified.der.length) {
                final byte[] tag = der;
                int subject = 0;
                final byte[] other = specified.der;
                int length = 0;
                int limit = der.length;
                while (--limit >= 0 && tag[subject++] == other[length++]) {}
                if (limit < 0)
                    return true;
            }
            return false;
        }
        return true;
    }
}
