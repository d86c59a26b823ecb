/*
 * Implements the package's digests (MD5, SHA-1, MD2), RSA with PKCS#1 and X9.31 padding, DSA,
 * Diffie-Hellman, key generation, and a small DER reader and writer for keys. A digest keeps its
 * progress in an int array owned by the caller, so hashing can be incremental and a running hash
 * can be finished more than once. Keys are BigInteger arrays, and the array length tells the kind
 * of key. DER is built backwards from the end of an oversized buffer with wTLV and read forwards
 * with ckL, which reports where an element ends through a one-element array. One shared
 * SecureRandom supplies all randomness.
 */
package com.ibm.sslite;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

final class CryptoUtil {
  // 0: rsaEncryption AlgorithmIdentifier, 15: id-dsa OID, 24: INTEGER 0, 28: MD5 DigestInfo prefix, 46: SHA-1 DigestInfo prefix
  static final byte[] digestInfo = parseBytes("300d06092a864886f70d010101050006072a8648ce380401020100003020300c06082a864886f70d0205050004103021300906052b0e03021a05000414");
  
  static final SecureRandom rnd = new SecureRandom();
  
  /**
   * K[i] is the integer part of |sin(i+1)| times 2^32, the constant that MD5 step i adds.
   */
  static final int[] K = new int[64];
  
  static final byte[] S = parseBytes("292e43c9a2d87c013d3654a1ecf0061362a705f3c0c7738c98932bd9bc4c82ca1e9b573cfdd4e01667426f188a17e512be4ec4d6da9ede49a0fbf58ebb2fee7aa968799115b2073f94c210890b225f21807f5d9a5a903227353ecce7bff79703ff1930b348a5b5d1d75e922aac56aac64fb838d296a47db676fc6be29c7404f1459d705964718720865bcf65e62da8021b6025adaeb0b9f61c46616934407e0f5547a323dd51af3ac35cf9cebac5ea262c530d6e85288409d3dfcdf441814d526adc37c86cc1abfa24e17b080cbdb14a7888958be363e86de9cbd5fe3b001d39f2efb70e6658d0e4a67772f8eb754b0a314450b48fed1f1adb998d339f118314");
  
  static {
    // The cast goes through long so that all 32 bits survive. For example, sin(1) is about 0.8415,
    // which gives about 3.61e9; that is above int range, and a direct double-to-int cast would
    // clamp it to Integer.MAX_VALUE.
    for (int i = 0; i < 64; i++)
      K[i] = (int)(long)(Math.abs(StrictMath.sin(i + 1)) * 4294967296.0); 
  }
  
  // MD5 state: h0..h3, the block as 16 words, byte count (21 ints); SHA-1: h0..h4, W[80], byte count (86 ints)
  static int[] md5Init(int[] state) {
    // The block words need no clearing, because put replaces each word when its first byte
    // arrives.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    state[20] = 0;
    return state;
  }
  
  static int[] sha1Init(int[] state) {
    // The write that md5Init makes to index 20 falls in the SHA-1 block area and is overwritten
    // before it is used; the SHA-1 byte counter is index 85.
    md5Init(state)[4] = 0xc3d2e1f0;
    state[85] = 0;
    return state;
  }
  
  static int[] initDigest(int[] state) { return md5Init(state); }
  
  static void digest(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { md5(state, in, off, len, out, outOff); }
  
  static void md5(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { hash(0, state, in, off, len, out, outOff); }
  
  static void sha1(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { hash(1, state, in, off, len, out, outOff); }
  
  // out == null absorbs into the state; otherwise the digest goes to out and the state stays as it was
  private static void hash(int sha, int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
    // Because of the clone, one running hash, such as a transcript hash, can be read out at
    // several points and still keep absorbing. A null state means a one-shot hash.
    int[] s = (state == null) ? ((sha == 0) ? md5Init(new int[21]) : sha1Init(new int[86])) : ((out == null) ? state : state.clone());
    int c = (sha == 0) ? 20 : 85;
    for (len += off; off < len; off++)
      put(sha, s, c, in[off] & 0xFF); 
    if (out == null)
      return; 
    // The bit length is taken before any padding is added, and the counter is read as unsigned.
    long bits = (s[c] & 0xFFFFFFFFL) << 3;
    // Padding is 0x80 followed by zeros until the count is 56 mod 64. For example, a 3-byte input
    // gets 0x80 at index 3, zeros through index 55, and its length of 24 bits in bytes 56 to 63;
    // the last of those bytes triggers the final compression.
    put(sha, s, c, 128);
    while ((s[c] & 0x3F) != 56)
      put(sha, s, c, 0); 
    // MD5 writes the length little-endian and SHA-1 writes it big-endian.
    for (int i = 0; i < 8; i++)
      put(sha, s, c, (int)(bits >>> ((sha == 0) ? (8 * i) : (56 - 8 * i))) & 0xFF); 
    for (int i = 0; i < 16 + 4 * sha; i++)
      out[outOff + i] = (byte)(s[i >> 2] >>> ((sha == 0) ? (8 * (i & 3)) : (24 - 8 * (i & 3)))); 
  }
  
  private static void put(int sha, int[] s, int c, int b) {
    // n is the byte count before this byte. i is the block word that the byte belongs to, which
    // sits after the four or five chaining words.
    int n = s[c]++, i = 4 + sha + ((n & 0x3F) >> 2);
    b <<= (sha == 0) ? (8 * (n & 3)) : (24 - 8 * (n & 3));
    s[i] = ((n & 3) == 0) ? b : (s[i] | b);
    if ((n & 0x3F) != 63)
      return; 
    int a = s[0], b1 = s[1], c1 = s[2], d = s[3], e = s[4], f, t;
    if (sha == 0) {
      // Each round reads the message words in its own order: t, 5t+1, 3t+5 and 7t, all taken mod
      // 16.
      for (t = 0; t < 64; t++) {
        if (t < 16) {
          f = (b1 & c1 | ~b1 & d) + s[4 + t];
        } else if (t < 32) {
          f = (d & b1 | ~d & c1) + s[4 + (5 * t + 1 & 0xF)];
        } else if (t < 48) {
          f = (b1 ^ c1 ^ d) + s[4 + (3 * t + 5 & 0xF)];
        } else {
          f = (c1 ^ (b1 | ~d)) + s[4 + (7 * t & 0xF)];
        } 
        // The rotation amount comes from a 16-entry table, indexed by the round (t >> 4) and by
        // the position t & 3.
        f = b1 + Integer.rotateLeft(f + a + K[t], "\007\f\021\026\005\t\016\024\004\013\020\027\006\n\017\025".charAt(t >> 4 << 2 | t & 3));
        a = d;
        d = c1;
        c1 = b1;
        b1 = f;
      } 
    } else {
      // Here s[t] holds W[t-5], so offsets 3, 8, 14 and 16 follow the SHA-1 schedule recurrence.
      for (t = 21; t < 85; t++)
        s[t] = Integer.rotateLeft(s[t - 3] ^ s[t - 8] ^ s[t - 14] ^ s[t - 16], 1); 
      for (t = 0; t < 80; t++) {
        if (t < 20) {
          f = (b1 & c1 | ~b1 & d) + 0x5a827999;
        } else if (t < 40) {
          f = (b1 ^ c1 ^ d) + 0x6ed9eba1;
        } else if (t < 60) {
          f = (b1 & c1 | b1 & d | c1 & d) + 0x8f1bbcdc;
        } else {
          f = (b1 ^ c1 ^ d) + 0xca62c1d6;
        } 
        f += Integer.rotateLeft(a, 5) + e + s[5 + t];
        e = d;
        d = c1;
        c1 = Integer.rotateLeft(b1, 30);
        b1 = a;
        a = f;
      } 
      s[4] += e;
    } 
    s[0] += a;
    s[1] += b1;
    s[2] += c1;
    s[3] += d;
  }
  
  // one-shot only: the callers pass no state
  static void md2(int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
    // n is len rounded up to the next multiple of 16. Between 1 and 16 pad bytes are always added,
    // each holding the pad count; for example, len 16 gives n 32.
    int n = len + 16 - (len & 0xF), i, j, t;
    // m holds the message, the padding and a 16-byte checksum. x holds the state: the hash, the
    // current block, and their XOR.
    byte[] m = Arrays.copyOf(Arrays.copyOfRange(in, off, off + len), n + 16), x = new byte[48];
    Arrays.fill(m, len, n, (byte)(n - len));
    for (i = 0, t = 0; i < n; i++)
      t = (m[n + (i & 0xF)] = (byte)(m[n + (i & 0xF)] ^ S[(m[i] ^ t) & 0xFF])) & 0xFF; 
    for (i = 0; i < n + 16; i += 16) {
      for (j = 0; j < 16; j++)
        x[32 + j] = (byte)((x[16 + j] = m[i + j]) ^ x[j]); 
      // There are 18 passes over x, and each pass starts t at the previous t plus the pass number.
      for (j = 0, t = 0; j < 18; t = t + j++ & 0xFF) {
        for (int k = 0; k < 48; k++)
          t = (x[k] = (byte)(x[k] ^ S[t])) & 0xFF; 
      } 
    } 
    System.arraycopy(x, 0, out, outOff, 16);
  }
  
  // RSA keys: public [n, e], private [n, d, e, p, q, dp, dq, qinv]; the exponent at index 1
  private static BigInteger modPow(BigInteger[] key, BigInteger m) {
    if (key.length < 8)
      return m.modPow(key[1], key[0]); 
    // This is the CRT path: b = m^dq mod q, and the result is ((m^dp mod p - b) * qinv mod p) * q
    // + b. BigInteger.mod keeps a negative difference within 0..p-1.
    BigInteger b = m.modPow(key[6], key[4]);
    return m.modPow(key[5], key[3]).subtract(b).multiply(key[7]).mod(key[3]).multiply(key[4]).add(b);
  }
  
  private static byte[] toBytes(BigInteger v, int k) {
    // Keeps the low k bytes, right-aligned. It drops the sign byte that toByteArray adds (0x80
    // becomes 00 80, and k = 1 gives 80), and zero-fills values shorter than k.
    byte[] a = v.toByteArray(), b = new byte[k];
    int n = Math.min(a.length, k);
    System.arraycopy(a, a.length - n, b, k - n, n);
    return b;
  }
  
  private static BigInteger number(byte[] data, int off, int len) { return new BigInteger(1, Arrays.copyOfRange(data, off, off + len)); }
  
  // pad: PKCS#1 type 1 or 2 then the key operation; !pad: the key operation then the type removed (null when malformed); type 3: pad() and the smaller of s, n - s
  static byte[] rsa(boolean pad, int type, BigInteger[] key, byte[] data, int off, int len) {
    int k = (key[0].bitLength() + 7) / 8, i;
    byte[] b;
    if (!pad) {
      b = toBytes(modPow(key, number(data, off, len)), k);
      if (b[0] != 0 || b[1] != type)
        return null; 
      for (i = 2; i < k && b[i] != 0; i++) {
        if (type == 1 && b[i] != -1)
          return null; 
      } 
      // i < 10 means there were fewer than eight padding bytes, and i == k means no zero separator
      // was found.
      return (i < 10 || i == k) ? null : Arrays.copyOfRange(b, i + 1, k);
    } 
    if (type == 3) {
      if ((b = pad(data, off, len, k * 8)) == null)
        return null; 
      BigInteger s = modPow(key, new BigInteger(1, b));
      // When 2s is greater than n, n - s is returned instead, so the result is never above n / 2;
      // rsaVerify checks that bound.
      return toBytes((s.shiftLeft(1).compareTo(key[0]) > 0) ? key[0].subtract(s) : s, k);
    } 
    System.arraycopy(data, off, b = new byte[k], i = k - len, len);
    b[1] = (byte)type;
    // Fills b[2] through b[k-len-2] and leaves b[k-len-1] as the zero separator. A random byte
    // that comes out zero is drawn again, so none can be read as an early separator.
    while (--i > 2) {
      do {
        b[i - 1] = (byte)((type == 1) ? -1 : rnd.nextInt());
      } while (b[i - 1] == 0);
    } 
    return toBytes(modPow(key, new BigInteger(1, b)), k);
  }
  
  static byte[] rsaEncrypt(boolean pad, int type, BigInteger[] key, byte[] data, int off, int len) { return rsa(pad, type, key, data, off, len); }
  
  // accepts what rsa(true, 3, ...) gives: s <= n / 2 whose s^e or n - s^e is pad(text)
  static boolean rsaVerify(BigInteger[] key, byte[] text, int off, int len, byte[] sig, int sigOff, int sigLen) {
    BigInteger s = number(sig, sigOff, sigLen), m = modPow(key, s);
    byte[] b = pad(text, off, len, (key[0].bitLength() + 7) / 8 * 8);
    // The case is told by the low nibble, since a padded block ends in 0xCC (nibble 12); any other
    // nibble means the signer returned n - s.
    if ((m.intValue() & 0xF) != 12)
      m = key[0].subtract(m); 
    return b != null && s.shiftLeft(1).compareTo(key[0]) <= 0 && m.equals(new BigInteger(1, b));
  }
  
  // X9.31 padding to the modulus size: 6B BB .. BB BA data CC (6A data CC when it just fits)
  static byte[] pad(byte[] data, int off, int len, int bits) {
    // For example, with k = 64 and len = 20, j is 42: 6B, then BB at 1..41, BA at 42, the data at
    // 43..62 and CC at 63. The method returns null when the data plus two bytes do not fit.
    int k = (bits + 7) / 8, j = k - len - 2;
    if (j < 0)
      return null; 
    byte[] b = new byte[k];
    Arrays.fill(b, 1, Math.max(j, 1), (byte)0xBB);
    b[j] = (byte)0xBA;
    b[0] = (byte)((j == 0) ? 0x6A : 0x6B);
    System.arraycopy(data, off, b, j + 1, len);
    b[k - 1] = (byte)0xCC;
    return b;
  }
  
  static BigInteger[] generateRSAKeys(int modulusBytes, boolean b, boolean f4) {
    BigInteger e = BigInteger.valueOf(f4 ? 65537L : 3L), p, q, n, one = BigInteger.ONE;
    int bits = modulusBytes * 8;
    // Retries until n has exactly the requested number of bits, p differs from q, and e is coprime
    // to both p - 1 and q - 1, so that d exists.
    do {
      p = BigInteger.probablePrime(bits - bits / 2, rnd);
      q = BigInteger.probablePrime(bits / 2, rnd);
    } while ((n = p.multiply(q)).bitLength() != bits || p.equals(q) || !e.gcd(p.subtract(one)).equals(one) || !e.gcd(q.subtract(one)).equals(one));
    BigInteger d = e.modInverse(p.subtract(one).multiply(q.subtract(one)));
    return new BigInteger[] { n, d, e, p, q, d.mod(p.subtract(one)), d.mod(q.subtract(one)), q.modInverse(p) };
  }
  
  /**
   * Draws a uniform value in 1..q-1 by rejection. Each draw has q's bit length, so fewer than two
   * draws are needed on average.
   */
  private static BigInteger below(BigInteger q) {
    BigInteger x;
    do {
      x = new BigInteger(q.bitLength(), rnd);
    } while (x.signum() == 0 || x.compareTo(q) >= 0);
    return x;
  }
  
  // DSA public [p, q, g, y], private [p, q, g, x, y]; modes 0/2 sign (r|s, DER), 1/3 verify them and return sig when it holds
  static byte[] dsa(int mode, BigInteger[] key, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen) {
    BigInteger p = key[0], q = key[1], g = key[2], z = number(data, off, len), r, s;
    int n = (q.bitLength() + 7) / 8;
    // A hash longer than q keeps only its leftmost bits; for example, 32 bytes against a 160-bit q
    // are shifted right by 96.
    if (len * 8 > q.bitLength())
      z = z.shiftRight(len * 8 - q.bitLength()); 
    if ((mode & 1) == 0) {
      do {
        BigInteger k = below(q);
        r = g.modPow(k, p).mod(q);
        s = k.modInverse(q).multiply(z.add(key[3].multiply(r))).mod(q);
      } while (r.signum() == 0 || s.signum() == 0);
      if (mode == 0) {
        System.arraycopy(toBytes(r, n), 0, sig = new byte[2 * n], 0, n);
        System.arraycopy(toBytes(s, n), 0, sig, n, n);
        return sig;
      } 
      byte[] b = new byte[2 * n + 12];
      // s is written at the end of the buffer and r just before it, then the SEQUENCE header goes
      // over both; o is where the encoding starts.
      int o = wTLV(null, 48, b.length - wInt(r, wInt(s, b.length, b), b), b.length, b);
      return Arrays.copyOfRange(b, o, b.length);
    } 
    if (mode == 1) {
      r = number(sig, sigOff, sigLen / 2);
      s = number(sig, sigOff + sigLen / 2, sigLen - sigLen / 2);
    } else {
      BigInteger[] rs = new BigInteger[2];
      int[] l = new int[1];
      // r and s are read as signed INTEGERs, so negative values fail the range check below.
      readInt(sig, readInt(sig, ckL(sig, sigOff, l), rs, 0, l), rs, 1, l);
      r = rs[0];
      s = rs[1];
    } 
    if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
      return null; 
    s = s.modInverse(q);
    // Computes (g^(z*w) * y^(r*w) mod p) mod q with w = s^-1. y is the last entry in both the
    // public and the private layout. Returning the signature itself signals success.
    return g.modPow(z.multiply(s).mod(q), p).multiply(key[key.length - 1].modPow(r.multiply(s).mod(q), p)).mod(p).mod(q).equals(r) ? sig : null;
  }
  
  // new parameters when params is null (q of 160 bits), otherwise p, q, g taken from it
  static BigInteger[] generateDSAKeys(int pBytes, BigInteger[] params) {
    BigInteger p, q, g = BigInteger.ONE;
    if (params != null) {
      p = params[0];
      q = params[1];
      g = params[2];
    } else {
      q = BigInteger.probablePrime(160, rnd);
      do {
        p = new BigInteger(pBytes * 8, rnd);
        // This makes p equal to 1 mod 2q, so q divides p - 1.
        p = p.subtract(p.mod(q.shiftLeft(1))).add(BigInteger.ONE);
      } while (p.bitLength() != pBytes * 8 || !p.isProbablePrime(80));
      // Tries h = 2, 3 and so on until h^((p-1)/q) mod p is not 1, which gives an element of order
      // q.
      for (int h = 2; g.equals(BigInteger.ONE); h++)
        g = BigInteger.valueOf(h).modPow(p.subtract(BigInteger.ONE).divide(q), p); 
    } 
    BigInteger x = below(q);
    return new BigInteger[] { p, q, g, x, g.modPow(x, p) };
  }
  
  // [p, g, public, private]
  static BigInteger[] generateDhKeys(BigInteger p, BigInteger g, int n, boolean b) {
    BigInteger x = below(p.subtract(BigInteger.ONE));
    return new BigInteger[] { p, g, g.modPow(x, p), x };
  }
  
  // the shared value without leading zero bytes
  static byte[] computeDhSecret(BigInteger[] pair, BigInteger peer, boolean b) {
    // Strips the single zero sign byte that toByteArray adds when the top bit of the value is set.
    byte[] a = peer.modPow(pair[3], pair[0]).toByteArray();
    return (a[0] == 0) ? Arrays.copyOfRange(a, 1, a.length) : a;
  }
  
  private static int wInt(BigInteger v, int off, byte[] out) {
    byte[] a = v.toByteArray();
    return wTLV(a, 2, a.length, off, out);
  }
  
  // public keys as SubjectPublicKeyInfo, private keys as PKCS#8 PrivateKeyInfo
  static byte[] encodeKey(BigInteger[] key) {
    int n = key.length, e, o, a, i;
    // The key length tells the kind: 2 or 8 means RSA, 4 or 5 means DSA, and any length above 4 is
    // a private key.
    boolean rsa = (n == 2 || n == 8);
    byte[] b = new byte[e = o = n * ((key[0].bitLength() + 7) / 8 + 8) + 64];
    if (rsa) {
      // The entries are written last to first. For a private key, indices 1 and 2 are swapped so
      // that the sequence reads n, e, d, p, q, dp, dq, qinv.
      for (i = n; --i >= 0;)
        o = wInt(key[(n == 8 && (i == 1 || i == 2)) ? (3 - i) : i], o, b); 
      if (n == 8)
        System.arraycopy(digestInfo, 24, b, o -= 3, 3); 
      o = wTLV(null, 48, e - o, e, b);
    } else {
      o = wInt(key[3], o, b);
    } 
    // A private key is wrapped in an OCTET STRING. A public key goes into a BIT STRING whose first
    // byte is the zero unused-bits count.
    if (n > 4) {
      o = wTLV(null, 4, e - o, e, b);
    } else {
      b[--o] = 0;
      o = wTLV(null, 3, e - o, e, b);
    } 
    if (rsa) {
      System.arraycopy(digestInfo, 0, b, o -= 15, 15);
    } else {
      // The DSA parameters are a SEQUENCE of p, q and g, preceded by the OID and wrapped in the
      // AlgorithmIdentifier; a marks where the parameters end.
      for (i = 3, a = o; --i >= 0;)
        o = wInt(key[i], o, b); 
      o = wTLV(null, 48, a - o, a, b);
      System.arraycopy(digestInfo, 15, b, o -= 9, 9);
      o = wTLV(null, 48, a - o, a, b);
    } 
    if (n > 4)
      System.arraycopy(digestInfo, 24, b, o -= 3, 3); 
    o = wTLV(null, 48, e - o, e, b);
    return Arrays.copyOfRange(b, o, e);
  }
  
  // a PKCS#8 PrivateKeyInfo of RSA or DSA into a private array; anything else throws
  static BigInteger[] readPKCS8(byte[] der, int off, int[] end) {
    int[] l = new int[1];
    int p = ckL(der, off, l), e = l[0], a, i;
    BigInteger[] k;
    if (der[off] != 48 || bytesToInt(der, p, 3) != 0x020100 || der[p + 3] != 48)
      throw new AlertException(2); 
    p = ckL(der, p + 3, l);
    a = l[0];
    if (Arrays.equals(der, p, p + 11, digestInfo, 2, 13)) {
      // Steps into the OCTET STRING and its SEQUENCE and skips the 3-byte version; indices 1 and 2
      // are swapped back.
      p = ckL(der, ckL(der, a, l), l) + 3;
      for (i = 0, k = new BigInteger[8]; i < 8; i++)
        p = readInt(der, p, k, (i == 1 || i == 2) ? (3 - i) : i, l); 
    } else if (Arrays.equals(der, p, p + 9, digestInfo, 15, 24)) {
      p = ckL(der, p + 9, l);
      for (i = 0, k = new BigInteger[5]; i < 3; i++)
        p = readInt(der, p, k, i, l); 
      // x is read from the INTEGER inside the OCTET STRING, and y is recomputed from it.
      readInt(der, ckL(der, a, l), k, 3, l);
      k[4] = k[2].modPow(k[3], k[0]);
    } else {
      throw new AlertException(11);
    } 
    if (end != null)
      end[0] = e; 
    return k;
  }
  
  // the DER element at off: returns where its value starts, out[0] = the offset past it
  static int ckL(byte[] buf, int off, int[] out) {
    // Assumes a one-byte tag. Long-form lengths of 1 to 4 bytes are accepted, and indefinite
    // length (0x80) is rejected.
    int len = buf[++off] & 0xFF, n;
    if (len > 127) {
      if ((n = len & 0x7F) == 0 || n > 4)
        throw new AlertException(2); 
      len = readInt(buf, off + 1, n);
      off += n;
    } 
    // A negative length, which comes from four length bytes with the top bit set, also fails here.
    // For example, 30 82 01 00 at offset 0 returns 4 and sets out[0] to 260.
    if (len < 0 || len > buf.length - ++off)
      throw new AlertException(2); 
    out[0] = off + len;
    return off;
  }
  
  // writes the element backwards so that it ends at off (value null: the value is already in place); returns its start
  static int wTLV(byte[] value, int tag, int len, int off, byte[] out) {
    if (value != null)
      System.arraycopy(value, 0, out, off - len, len); 
    off -= len;
    // The long form uses the fewest length bytes; for example, 300 gives 82 01 2C. Callers leave
    // six bytes of room before the value.
    if (len < 128) {
      out[--off] = (byte)len;
    } else {
      int n = 0;
      for (int l = len; l != 0; l >>>= 8, n++)
        out[--off] = (byte)l; 
      out[--off] = (byte)(128 | n);
    } 
    out[--off] = (byte)tag;
    return off;
  }
  
  static int readInt(byte[] buf, int off, BigInteger[] into, int index, int[] out) {
    int v = ckL(buf, off, out);
    // The conversion is signed, so the sign of a DER INTEGER is kept.
    into[index] = new BigInteger(Arrays.copyOfRange(buf, v, out[0]));
    return out[0];
  }
  
  static int readInt(byte[] buf, int off, int n) {
    int v = 0;
    while (--n >= 0)
      v = v << 8 | buf[off++] & 0xFF; 
    return v;
  }
  
  static int bytesToInt(byte[] buf, int off, int n) { return readInt(buf, off, n); }
  
  static void writeInt(int v, byte[] buf, int off) {
    for (int i = 4; --i >= 0; v >>>= 8)
      buf[off + i] = (byte)v; 
  }
  
  static byte[] parseBytes(String hex) {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16); 
    return b;
  }
  
  static void randomBytes(byte[] buf, int off, int len) {
    // Uses a temporary array because nextBytes fills a whole array.
    byte[] b = new byte[len];
    rnd.nextBytes(b);
    System.arraycopy(b, 0, buf, off, len);
  }
  
  static void nextBytes(byte[] buf, int off, int len) { randomBytes(buf, off, len); }
  
  static void fillRandom(byte[] buf, int off, int len) { randomBytes(buf, off, len); }
  
  // mixes the seed in; null only readies (self-seeds) the generator
  static void addSeed(byte[] seed, int off, int len) {
    rnd.nextInt();
    if (seed != null)
      rnd.setSeed(Arrays.copyOfRange(seed, off, off + len)); 
  }
}
