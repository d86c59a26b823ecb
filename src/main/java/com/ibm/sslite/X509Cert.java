/*
 * Parses a DER structure, keeping offsets into the caller's array plus decoded times and two
 * integers. It reads a signed part holding the issuer name, a required and an optional time, an
 * optional SEQUENCE and an [0] extensions block, followed by an algorithm and a signature bit
 * string. verifySignature compares an issuer's subject bytes with the stored issuer bytes before
 * checking the signature over the signed range. getPublicKey returns the issuer name, and
 * getModulus and getExponent return the two extension integers.
 */
package com.ibm.sslite;

import java.math.BigInteger;
import java.util.Date;

public class X509Cert {
    /**
     * The caller's array, held by reference; all offsets below index into it, and getEncoded
     * returns a clone.
     */
    byte[]          der;                    // Encoded Certificate
    X509Cert        next;
    X509Certificate parentCert;
    Date            notBefore;
    Date            notAfter;
    boolean         verified;
    int             tbsStart;               // start offset of the To Be Signed content
    int             tbsEnd;                 // end offset of the To Be Signed content
    int             signatureStart;         // start offset of the signature
    int             signatureEnd;           // end offset of the signature
    int             revokedEnd;
    int             revokedStart;
    int             issuerOffset;
    int             issuerLength;
    int             paddingBits;
    /**
     * Slots 0 and 1 come from two extensions located by findExt; a slot stays null when its
     * extension is missing.
     */
    BigInteger[]    crlNumbers;
    /**
     * Stays 0 when there is no [0] block.
     */
    int             extensionsOffset;

    //-----------------------------------------------
    // Constructors
    //-----------------------------------------------


    // Parses a DER encoded certificate.

    public X509Cert(final byte[] encoded) {
        // Both slots exist before parsing, so the getters return null rather than fail when the
        // extensions are missing.
        crlNumbers = new BigInteger[2];
        final int[] offsets = new int[2];
        int offset;
        int start;
        try {
            der = encoded;
            // The outer element must end exactly at der.length, so trailing bytes fail the parse.
            tbsStart = CryptoUtil.ckL(der, 0, offsets);
            if (offsets[0] == der.length) {
                // offset is the start of the signed part's content and tbsEnd the end of the
                // signed element. The element after it is skipped, and signatureStart skips the
                // unused-bits byte of the following bit string, which must end at der.length.
                offset = CryptoUtil.ckL(der, tbsStart, offsets);
                CryptoUtil.ckL(der, tbsEnd = offsets[0], offsets);
                signatureStart = 1 + CryptoUtil.ckL(der, offsets[0], offsets);
                signatureEnd = offsets[0];
                if (signatureEnd == der.length) {
                    // skip a leading INTEGER element
                    if (der[offset] == 2)
                        offset += 2 + der[offset + 1];
                    // After the optional INTEGER one element is skipped, and the next whole
                    // element, from its tag on, is stored as the issuer.
                    CryptoUtil.ckL(der, offset, offsets);
                    CryptoUtil.ckL(der, issuerOffset = offsets[0], offsets);
                    issuerLength = offsets[0] - issuerOffset;
                    notBefore = X509Certificate.rdTime(der, offsets[0], offsets);
                    // The second time is read only if its tag is 23 or 24 (UTCTime or
                    // GeneralizedTime). The optional SEQUENCE (48) and [0] block (-96) are read
                    // only if they start before tbsEnd.
                    if (der[start = offsets[0]] == 23 || der[start] == 24)
                        notAfter = X509Certificate.rdTime(der, start, offsets);
                    if ((start = offsets[0]) < tbsEnd && der[start] == 48)
                    {
                        revokedStart = CryptoUtil.ckL(der, start, offsets);
                        revokedEnd = offsets[0];
                    }
                    if ((start = offsets[0]) < tbsEnd && der[start] == -96)
                        extensionsOffset = CryptoUtil.ckL(der, start, offsets);
                    if ((offset = X509Certificate.findExt(der, extensionsOffset, 318074, offsets)) > 0)
                        CryptoUtil.readInt(der, offset, crlNumbers, 0, offsets);
                    if ((offset = X509Certificate.findExt(der, extensionsOffset, 318081, offsets)) > 0)
                        CryptoUtil.readInt(der, offset, crlNumbers, 1, offsets);
                    return;
                }
            }
        } catch (final Exception exc) {}
        // A length mismatch or any exception, such as an index out of range on truncated input,
        // becomes AlertException(2).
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
        // The issuer's subject bytes must match the stored issuer bytes exactly, compared from the
        // end. The issuer's verifyBlock then checks the signature over the signed range using the
        // issuer's signatureAlgorithm; any mismatch gives false.
        if (issuer.subjectLength == issuerLength) {
            int i = issuerLength;
            while (--i >= 0 && issuer.encoded[issuer.subjectOffset + i] == der[issuerOffset + i]) {}
            if (i < 0)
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
        // Copies are returned so callers cannot change the stored dates; the result is null when
        // the optional time was absent.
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
     * Returns the issuer name.
     *
     * @return DistinguishedName over issuerOffset and issuerLength
     */

    public DistinguishedName getPublicKey() {
        // Built over the stored issuer bytes within der.
        return new DistinguishedName(der, issuerOffset, issuerLength);
    }

    /**
     * Returns the base CRL number of a delta CRL.
     *
     * @return Base CRL number, or null if this is not a delta CRL
     */

    public BigInteger getExponent() {
        return crlNumbers[1];
    }

    /**
     * Returns the CRL number.
     *
     * @return CRL number
     */

    public BigInteger getModulus() {
        return crlNumbers[0];
    }

    /**
     * Returns a copy of the encoded certificate.
     *
     * @return Copy of the encoding of this certificate
     */

    public byte[] getEncoded() {
        try {return der.clone();}
        catch (final Throwable error) {throw error;}
    }

    /**
     * The same object counts as equal, and null or a different length does not; otherwise every
     * byte must match, compared from the end.
     */
    public boolean sameEncoding(final X509Cert specified) {
        if (this != specified) {
            if (specified != null && der.length == specified.der.length) {
                int i = der.length;
                while (--i >= 0 && der[i] == specified.der[i]) {}
                if (i < 0)
                    return true;
            }
            return false;
        }
        return true;
    }
}
