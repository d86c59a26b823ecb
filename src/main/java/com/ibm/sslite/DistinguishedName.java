package com.ibm.sslite;

/** This class provides the API to X509Certificate traversal which
  * allows a client to probe for the Object Identifiers (AKA OIDs) and
  * their corresponding RDNs (Relative Distinguished Names).  It holds a
  * range of bytes containing a DER-encoded representation of a
  * distinguished name.  Names can be contained in a certificate or a
  * DER byte array for later importation.  Examine all names the class
  * knows about by calling {@link #toString} or an individual one by
  * calling the {@link #findAttribute} method.
  */

public class DistinguishedName {

    int start, end;
    byte[] data;
    public static final int OBJECT_CLASS = 316529;
    public static final int POSTAL_CODE = 316546;
    public static final int TITLE = 316541;
    public static final int ORGANIZATIONAL_UNIT = 316540;
    public static final int ORGANIZATION = 316539;
    public static final int STREET = 316538;
    public static final int STATE = 316537;
    public static final int LOCALITY = 316536;
    public static final int COUNTRY = 316535;
    public static final int SERIAL_NUMBER = 316534;
    public static final int COMMON_NAME = 316532;
    public static final int EMAIL_ADDRESS = -863829813;

    public String toString() {
        return NameUtil.x500Name(data, start);
    }

    /** Compare another distinguished name with this one.
      * This method takes a DistinguishedName object which it compares
      * with this class.  It will return true if the DN objects
      * contain the same information, otherwise it returns false.
      */
    public boolean sameBytes(DistinguishedName otherName) {
        // The DER bytes are compared exactly, without normalizing. Null or a different length
        // gives false, and two empty names compare equal.
        if (otherName != null && otherName.end - otherName.start == end - start) {
            byte[] a = data;
            int i = start;
            byte[] b = otherName.data;
            int j = otherName.start;
            int k = end - start;
            // k ends at -1 only if every byte matched.
            while (--k >= 0 && a[i++] == b[j++]) {
            }
            if (k < 0) {
                return true;
            }
        }
        return false;
    }

    /** Return Distinguished Name as a byte array.
      * This method returns the name as a byte array.  These bytes
      * constitute a DER encoded distinguished name.
      */
    public byte[] copyBytes() {
        // The copy is independent of the shared data array.
        byte[] array = new byte[end - start];
        System.arraycopy(data, start, array, 0, array.length);
        return array;
    }

    /** Find an entry in a Distinguished Name with a specific OID.
      * If you pass 0 as the index parameter, it will return the first
      * name found with the specified OID.  A 1 as index parameter is
      * the second name and so forth.
      * @param oid the OID code
      * @param index the index of this OID.
      */
    public String findAttribute(int oid, int index) {
        int dnLength, bufLength, n;
        int[] lengths = new int[1];
        n = CryptoUtil.ckL(data, start, lengths);
        bufLength = lengths[0];
        // Elements are read in order: a SET is stepped into, while any other element is skipped
        // whole after its OID is checked. The index counts matches across the whole name, so null
        // is returned when there are fewer matches.
        while (n < bufLength) {
            dnLength = CryptoUtil.ckL(data, n, lengths);
            // Step into SET elements (DER tag 0x31).
            if (data[n] == 49) {
                n = dnLength;
                continue;
            }
            n = lengths[0];
            if (X509Certificate.rdOID(data, dnLength, lengths) == oid && --index < 0) {
                return X509Certificate.rdStr(0, null, data, lengths[0], lengths);
            }
        }
        return null;
    }

    public DistinguishedName(String simpleString) {
        end = (data = NameUtil.x500Name(simpleString)).length;
    }

    /** Parse a DER-encoded distinguished name.
      */
    public DistinguishedName(byte[] mixed, int n, int length) {
        // The array is kept by reference, not copied, so later changes to it show in this name.
        data = mixed;
        start = n;
        end = n + (length < 0 ? mixed.length : length);
    }
}
