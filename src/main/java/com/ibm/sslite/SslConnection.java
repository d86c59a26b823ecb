package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SslConnection {
  SslConnection2 protocol;
  InputStream input;
  OutputStream rawStream;
  boolean passThrough, closing;

  SslConnection(SslConnection2 protocol, OutputStream out, InputStream in, boolean synchronousIO) { throw new UnsupportedOperationException(); }
  void writeRecord(int type, byte[] data, int off, int len, int flags) throws IOException { throw new UnsupportedOperationException(); }
  void writeRaw(byte[] data, int off, int len, int flags) throws IOException { throw new UnsupportedOperationException(); }
  void flushRecords() throws IOException { throw new UnsupportedOperationException(); }
  void close() { throw new UnsupportedOperationException(); }
  int receive(int timeout) { throw new UnsupportedOperationException(); }
  int read(byte[] buf, int off, int len) throws IOException { throw new UnsupportedOperationException(); }
  int available() throws IOException { throw new UnsupportedOperationException(); }
  void stopReading() { throw new UnsupportedOperationException(); }
  void changeCipher(byte[] macSecret, byte[] key, byte[] iv) { throw new UnsupportedOperationException(); }
  void setKey(byte[] key) { throw new UnsupportedOperationException(); }
  void setTimeout(long timeout) { throw new UnsupportedOperationException(); }
  void initHandshake(SslContext context) throws IOException { throw new UnsupportedOperationException(); }
  SessionInputStream getInputStream() throws IOException { throw new UnsupportedOperationException(); }
  SslOutputStream getOutputStream() throws IOException { throw new UnsupportedOperationException(); }
}
