package com.ibm.sslite;

final class NameUtil {
  static String x500Name(byte[] der, int start) { throw new UnsupportedOperationException(); }
  static byte[] x500Name(String name) { throw new UnsupportedOperationException(); }
}
