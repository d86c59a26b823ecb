package com.ibm.sslite;

import java.io.IOException;

class ClientProtocol extends SslConnection2 {
  ClientProtocol(SslSocket socket, boolean closeOnFinish, SslContext context, boolean synchronousIO) throws SSLiteException, IOException { throw new UnsupportedOperationException(); }
  int initHandshake(SslContext context) { throw new UnsupportedOperationException(); }
  int processRecord(byte[] data, byte type, int offset, int length, int mode) { throw new UnsupportedOperationException(); }
  int processAlert(int level, int description) { throw new UnsupportedOperationException(); }
}
