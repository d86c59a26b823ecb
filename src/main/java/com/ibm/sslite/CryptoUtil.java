package com.ibm.sslite;

import java.math.BigInteger;

final class CryptoUtil {
  static final byte[] digestInfo = null;

  static int[] md5Init(int[] state) { throw new UnsupportedOperationException(); }
  static int[] sha1Init(int[] state) { throw new UnsupportedOperationException(); }
  static void md5(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { throw new UnsupportedOperationException(); }
  static void sha1(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { throw new UnsupportedOperationException(); }
  static void md2(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { throw new UnsupportedOperationException(); }
  static int[] initDigest(int[] state) { throw new UnsupportedOperationException(); }
  static void digest(int[] state, byte[] in, int off, int len, byte[] out, int outOff) { throw new UnsupportedOperationException(); }
  static byte[] rsa(boolean pad, int type, BigInteger[] key, byte[] data, int off, int len) { throw new UnsupportedOperationException(); }
  static byte[] rsaEncrypt(boolean pad, int type, BigInteger[] key, byte[] data, int off, int len) { throw new UnsupportedOperationException(); }
  static boolean rsaVerify(BigInteger[] key, byte[] text, int off, int len, byte[] sig, int sigOff, int sigLen) { throw new UnsupportedOperationException(); }
  static byte[] pad(byte[] data, int off, int len, int bits) { throw new UnsupportedOperationException(); }
  static BigInteger[] generateRSAKeys(int modulusBytes, boolean b, boolean f4) { throw new UnsupportedOperationException(); }
  static byte[] dsa(int mode, BigInteger[] key, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen) { throw new UnsupportedOperationException(); }
  static BigInteger[] generateDSAKeys(int pBytes, BigInteger[] params) { throw new UnsupportedOperationException(); }
  static BigInteger[] generateDhKeys(BigInteger p, BigInteger g, int n, boolean b) { throw new UnsupportedOperationException(); }
  static byte[] computeDhSecret(BigInteger[] pair, BigInteger peer, boolean b) { throw new UnsupportedOperationException(); }
  static byte[] encodeKey(BigInteger[] key) { throw new UnsupportedOperationException(); }
  static BigInteger[] readPKCS8(byte[] der, int off, int[] end) { throw new UnsupportedOperationException(); }
  static int ckL(byte[] buf, int off, int[] out) { throw new UnsupportedOperationException(); }
  static int wTLV(byte[] value, int tag, int len, int off, byte[] out) { throw new UnsupportedOperationException(); }
  static int readInt(byte[] buf, int off, BigInteger[] into, int index, int[] out) { throw new UnsupportedOperationException(); }
  static int readInt(byte[] buf, int off, int n) { throw new UnsupportedOperationException(); }
  static int bytesToInt(byte[] buf, int off, int n) { throw new UnsupportedOperationException(); }
  static void writeInt(int v, byte[] buf, int off) { throw new UnsupportedOperationException(); }
  static byte[] parseBytes(String hex) { return new byte[0]; }
  static void randomBytes(byte[] buf, int off, int len) { throw new UnsupportedOperationException(); }
  static void nextBytes(byte[] buf, int off, int len) { throw new UnsupportedOperationException(); }
  static void fillRandom(byte[] buf, int off, int len) { throw new UnsupportedOperationException(); }
  static void addSeed(byte[] seed, int off, int len) {}
}
