/*
 * Converts X.500 names between DER and text. Parsing walks the SEQUENCE of RDN SETs, turns each
 * attribute's OID into dotted text, replaces known OIDs with their short names from types, and
 * leaves the value to X509Certificate.rdStr. Building splits the text at ',' and '+', maps short
 * names back to OIDs, picks a string tag for each value, and nests the results with tlv. Any
 * runtime failure while building becomes AlertException(1).
 */
package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * X.500 names as text: "TYPE=value" per attribute, ", " between RDNs and " + " inside one.
 * Values are printed by X509Certificate.rdStr (type 1); other types print as a dotted OID.
 */
final class NameUtil {
  // short names of the types DistinguishedName's constants stand for, with their OIDs
  static final String[] types = {"OBJECTCLASS", "2.5.4.0", "CN", "2.5.4.3", "SERIALNUMBER", "2.5.4.5",
    "C", "2.5.4.6", "L", "2.5.4.7", "ST", "2.5.4.8", "STREET", "2.5.4.9", "O", "2.5.4.10", "OU", "2.5.4.11",
    "T", "2.5.4.12", "POSTALCODE", "2.5.4.17", "EMAIL", "1.2.840.113549.1.9.1"};

  static String x500Name(byte[] der, int start) {
    StringBuffer sb = new StringBuffer();
    int[] l = new int[1];
    int off = CryptoUtil.ckL(der, start, l), end = l[0], set, first, setEnd, pos;
    long arc, top;

    for (; off < end; off = setEnd) {
      first = set = CryptoUtil.ckL(der, off, l);
      for (setEnd = l[0]; set < setEnd; set = l[0]) {
        // The first attribute of each later SET is preceded by ", ", and further attributes in the
        // same SET by " + ".
        if (sb.length() > 0) sb.append(set > first ? " + " : ", ");
        pos = CryptoUtil.ckL(der, set, l);
        set = l[0];
        // the OID in dotted form
        StringBuffer oid = new StringBuffer();
        for (arc = 0, pos = CryptoUtil.ckL(der, pos, l); pos < l[0]; pos++) {
          arc = (arc << 7) | (der[pos] & 127);
          // A byte without its top bit ends an arc. The first arc value is split into two arcs,
          // with 2.x used from 80 upwards; for example, 55 04 03 gives 2.5.4.3.
          if (der[pos] >= 0) {
            if (oid.length() == 0) oid.append(top = arc < 80 ? arc / 40 : 2).append('.').append(arc - 40 * top);
            else oid.append('.').append(arc);
            arc = 0;
          }
        }
        // Only the OID entries are searched, starting from the end; when nothing matches, k ends
        // at -1.
        int k = types.length - 1;
        while (k > 0 && !types[k].equals(oid.toString())) k -= 2;
        sb.append(k > 0 ? types[k - 1] : oid.toString()).append('=');
        X509Certificate.rdStr(1, sb, der, l[0], l);
        // rdStr moved l[0], so resetting it to the attribute's end lets the loop step to the next
        // attribute.
        l[0] = set;
      }
    }
    return sb.toString();
  }

  static byte[] x500Name(String name) {
    ByteArrayOutputStream rdns = new ByteArrayOutputStream(), set = new ByteArrayOutputStream();
    int i = 0, e, k, n = name.length();

    try {
      for (; i < n; i = e + 1) {
        // Because the split happens at raw ',' and '+', a value containing either character has to
        // use a \XX escape or the # form.
        for (e = i; e < n && name.charAt(e) != ',' && name.charAt(e) != '+'; e++) ;
        String type = name.substring(i, k = name.indexOf('=', i)).trim().toUpperCase(), value = name.substring(k + 1, e).trim();
        // A known short name becomes its OID; any other type must already be a dotted OID.
        for (k = 0; k < types.length && !types[k].equals(type); k += 2) ;
        if (k < types.length) type = types[k + 1];

        // the OID's content bytes (two arcs at least)
        ByteArrayOutputStream oid = new ByteArrayOutputStream();
        String[] arcs = type.split("\\.");
        // The first two arcs fold into one value, arc0*40 + arc1; for example, 1.2 gives 42.
        for (k = 1; k == 1 || k < arcs.length; k++) {
          long arc = Long.parseLong(arcs[k]) + (k == 1 ? Long.parseLong(arcs[0]) * 40 : 0);
          // Writes base 128, high groups first with the top bit set; for example, 113549 gives 86
          // F7 0D.
          for (int shift = 63 / 7 * 7; shift > 0; shift -= 7)
            if ((arc >>> shift) != 0) oid.write((int) (arc >>> shift) & 127 | 128);
          oid.write((int) arc & 127);
        }

        byte[] val;
        if (value.startsWith("#")) {
          // the whole value TLV in hex
          val = new byte[(value.length() - 1) / 2];
          for (k = 0; k < val.length; k++) val[k] = (byte) Integer.parseInt(value.substring(2 * k + 1, 2 * k + 3), 16);
        }
        else {
          // undo the \XX escapes; e-mail is an IA5String, other text PrintableString, T61String or BMPString
          StringBuffer sb = new StringBuffer();
          int tag = type.equals(types[types.length - 1]) ? 22 : 19;
          for (k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            if (c == '\\' && k + 2 < value.length()) {
              c = (char) Integer.parseInt(value.substring(k + 1, k + 3), 16);
              k += 2;
            }
            // Any char above 255 switches the tag to BMPString. A PrintableString value that meets
            // a char outside letters, digits and the listed punctuation becomes T61String.
            if (c > 255) tag = 30;
            else if (tag == 19 && !(c < 128 && Character.isLetterOrDigit(c) || " '()+,-./:=?".indexOf(c) >= 0)) tag = 20;
            sb.append(c);
          }
          ByteArrayOutputStream v = new ByteArrayOutputStream();
          for (k = 0; k < sb.length(); k++) {
            // BMPString writes two bytes per char, high byte first; the other tags keep only the
            // low byte.
            if (tag == 30) v.write(sb.charAt(k) >> 8);
            v.write(sb.charAt(k));
          }
          val = tlv(tag, v.toByteArray());
        }
        byte[] t = tlv(6, oid.toByteArray());
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(t, 0, t.length);
        a.write(val, 0, val.length);
        t = tlv(48, a.toByteArray());
        set.write(t, 0, t.length);
        // A SET closes at ',' or at the end of the text, while '+' adds to the same SET.
        if (e == n || name.charAt(e) == ',') {
          t = tlv(49, set.toByteArray());
          rdns.write(t, 0, t.length);
          set.reset();
        }
      }
    } catch (RuntimeException ex) {
      throw new AlertException(1);
    }
    return tlv(48, rdns.toByteArray());
  }

  static byte[] tlv(int tag, byte[] v) {
    // The six spare bytes cover the tag and a long-form length.
    byte[] b = new byte[v.length + 6];
    return Arrays.copyOfRange(b, CryptoUtil.wTLV(v, tag, v.length, b.length, b), b.length);
  }
}
