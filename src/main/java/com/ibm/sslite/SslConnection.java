/*
 * Frames, protects and parses records for one direction of a connection; SslProtocol creates one
 * writing and one reading instance. Writes pack records into buffer, which goes out on flush.
 * Reads pull one record at a time through fill, undo encryption and MAC, then either pass
 * handshake, alert and change-cipher records to SslProtocol or append application data to data.
 * Outside synchronousIO a daemon thread keeps calling receive, and read waits on the protocol's
 * monitor for notifyAll; with synchronousIO, read and available call receive themselves.
 */
package com.ibm.sslite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The record layer, one direction of a connection: writes (rawStream) or reads (input) SSL 3.0/TLS
 * records and SSL 2.0 records. Unless synchronousIO, the reading one runs its own reader thread.
 */
final class SslConnection {
  SslProtocol protocol;
  InputStream input;
  OutputStream rawStream;
  boolean passThrough, closing;
  private boolean synchronousIO, closed, stopped, ssl2;
  private Cipher cipher;
  /**
   * count is how full buffer is: queued but unflushed bytes when writing, bytes of the current
   * record read so far when reading. dataOffset and dataLength mark the unread application data
   * inside data.
   */
  private int blockSize, macLength, prefixLength, timeout, count, dataOffset, dataLength;
  /**
   * Record sequence number fed into every MAC; each record raises it by one, and changeCipher
   * resets it to 0.
   */
  private long sequence;
  // the record being read or the records not yet flushed; application data not yet read
  private byte[] buffer = new byte[32773], data = new byte[0];
  private byte[] macBuffer, outerBuffer, check = new byte[20];
  private final int[] hashState = new int[86];
  private SessionInputStream in;
  private SslOutputStream out;

  SslConnection(SslProtocol protocol, OutputStream rawStream, InputStream input, boolean synchronousIO) {
    this.protocol = protocol;
    this.rawStream = rawStream;
    this.input = input;
    this.synchronousIO = synchronousIO;
    // Only a reading instance in asynchronous mode gets a reader thread; the daemon flag keeps
    // that thread from holding the JVM open.
    if (input != null && !synchronousIO) {
      Thread t = new Thread(() -> {
        // starts once performHandshake waits, when passThrough is known
        synchronized (protocol) {}
        while (!stopped && receive(0) == 0);
      }, "SslConnection");
      t.setDaemon(true);
      t.start();
    }
  }

  synchronized void writeRecord(int type, byte[] b, int off, int len, int flags) throws IOException {
    if (closed) throw new IOException();
    // Under version 512 records use the two byte header of writeRaw instead of the 5 byte header.
    if (protocol.protocolVersion == 512) {
      writeRaw(b, off, len, flags);
      return;
    }
    while (len > 0) {
      // Fragments are at most 16384 bytes. The 64 spare bytes checked next leave room for the 5
      // byte header, up to 20 MAC bytes and padding.
      int n = len > 16384 ? 16384 : len;
      if (count + n + 64 > buffer.length) flush();
      int p = count + 5, end = p + n;
      System.arraycopy(b, off, buffer, p, n);
      // The MAC covers the plaintext fragment and is written right after it, before padding and
      // encryption.
      if (macLength != 0) mac(type, buffer, p, n, buffer, end);
      end += macLength;
      if (blockSize != 0) {
        // The pad value is chosen so that fragment, MAC, pad bytes and the final length byte fill
        // whole blocks. For example, 100 data bytes, 20 MAC bytes and block size 8 give 120 % 8 =
        // 0, so pad is 7 and eight bytes of value 7 are appended, 128 bytes in all.
        int pad = blockSize - 1 - (end - p) % blockSize;
        for (int i = 0; i <= pad; i++) buffer[end++] = (byte)pad;
      }
      // Encryption covers data, MAC and padding but not the header. The header is written
      // afterwards and carries the ciphertext length.
      if (cipher != null) crypt(buffer, p, end - p);
      buffer[count] = (byte)type;
      buffer[count + 1] = (byte)(protocol.protocolVersion >>> 8);
      buffer[count + 2] = (byte)protocol.protocolVersion;
      buffer[count + 3] = (byte)(end - p >>> 8);
      buffer[count + 4] = (byte)(end - p);
      count = end;
      sequence++;
      off += n;
      len -= n;
    }
    // flags 0 leaves the records queued in buffer, so several can go out in one write.
    if (flags != 0) flush();
  }

  /** SSL 2.0 records: a two byte header, then MAC and data, encrypted once setKey was called. */
  synchronized void writeRaw(byte[] b, int off, int len, int flags) throws IOException {
    if (closed) throw new IOException();
    do {
      // Once setKey has switched on SSL 2.0 protection, m reserves 16 bytes for the MD5 MAC in
      // front of the data.
      int n = len > 16384 ? 16384 : len, m = ssl2 ? 16 : 0;
      if (count + n + 64 > buffer.length) flush();
      int p = count + 2;
      System.arraycopy(b, off, buffer, p + m, n);
      if (ssl2) {
        mac(0, buffer, p + m, n, buffer, p);
        crypt(buffer, p, m + n);
      }
      // The header sets the high bit and carries the 15 bit length of MAC plus data; no padding
      // byte is used. The do loop runs even for len 0, so an empty call still emits a header-only
      // record.
      buffer[count] = (byte)(0x80 | m + n >>> 8);
      buffer[count + 1] = (byte)(m + n);
      count = p + m + n;
      sequence++;
      off += n;
    } while ((len -= 16384) > 0);
    if (flags != 0) flush();
  }

  private void flush() throws IOException {
    rawStream.write(buffer, 0, count);
    rawStream.flush();
    count = 0;
  }

  synchronized void flushRecords() throws IOException {
    if (closed) throw new IOException();
    flush();
  }

  synchronized void close() {
    if (closed) return;
    // closed refuses any further writes. The last flush ignores IOException because the direction
    // is ending either way.
    closed = true;
    try {
      flush();
    } catch (IOException e) {}
  }

  void stopReading() {
    stopped = true;
  }

  /**
   * Reads one record and hands it to the protocol (application data is kept for read). Returns 0
   * to go on, -2 on the peer's clean close, -1 on failure, in pass-through mode or when timeout ms
   * (0: no limit) passed.
   */
  int receive(int timeout) {
    // In pass-through mode this layer does not parse records; read and available go straight to
    // the raw stream.
    if (passThrough) return -1;
    try {
      return receive(timeout, false);
    } catch (InterruptedIOException e) {
      return -1;
    }
  }

  // user: a socket timeout with no limit of our own ends the call (read and available)
  private int receive(int timeout, boolean user) throws InterruptedIOException {
    SslProtocol p = protocol;
    byte[] b = buffer;
    // A deadline of 0 means no limit of our own.
    long deadline = timeout == 0 ? 0 : System.currentTimeMillis() + timeout;
    int head, n;
    while (true) {
      try {
        // The high bit of the first byte marks an SSL 2.0 two byte header. Otherwise the header is
        // three bytes (SSL 2.0 with padding) when the version is 512, or the 5 byte SSL 3.0/TLS
        // header.
        fill(2);
        if ((b[0] & 0x80) != 0)
          head = 2;
        else
          fill(head = p.protocolVersion == 512 ? 3 : 5);
        // For 5 byte headers the length is bytes 3 and 4. Two byte headers carry 15 bits of length
        // and three byte headers 14 bits, taken from the first two bytes; for example 0x80 0x2e
        // gives 46.
        n = head == 5 ? (b[3] & 0xff) << 8 | b[4] & 0xff : (b[0] & (head == 2 ? 0x7f : 0x3f)) << 8 | b[1] & 0xff;
        fill(head + n);
        break;
      } catch (InterruptedIOException e) {
        if (stopped) return -1;
        // A socket timeout retries the read. Without a deadline, only a user call gives up, and it
        // rethrows to its caller. With a deadline, the call gives up once it has passed, and
        // records the timeout as the error only while the handshake is still running.
        if (deadline == 0 ? user : System.currentTimeMillis() >= deadline) {
          if (user) throw e;
          if (p.connectionState == 0 && p.lastError == null) p.lastError = e;
          return -1;
        }
      } catch (IOException e) {
        // On EOF or another read failure, abort(-2) closes cleanly if the connection is open and
        // fails it otherwise.
        return p.abort(-2, e);
      }
    }
    // count is cleared so the next fill starts a new record at buffer[0]; this record stays in b
    // until then.
    count = 0;
    // For three byte headers, byte 2 is the count of padding bytes removed from the data length.
    int off = head, len = n, type = b[0], pad = head == 3 ? b[2] & 0xff : 0;
    try {
      if (head != 5) {
        if (ssl2) {
          crypt(b, off, n);
          // SSL 2.0: decrypt everything, then recompute the MD5 MAC over the data after the 16
          // byte MAC and compare it with those bytes.
          mac(0, b, off + 16, n - 16, check, 0);
          for (int i = 0; i < 16; i++)
            if (check[i] != b[off + i]) return p.abort(20, null);
          off += 16;
          len -= 16;
        }
        len -= pad;
        sequence++;
      } else if (macLength != 0) {
        if (cipher != null) crypt(b, off, n);
        if (blockSize != 0) {
          // The last decrypted byte is the pad length minus one, so pad counts that byte too. The
          // record must be whole blocks and have room for pad and MAC. Version 768 also limits pad
          // to one block, and TLS requires every pad byte to equal the length byte.
          pad = (b[off + n - 1] & 0xff) + 1;
          if (n % blockSize != 0 || pad + macLength > n || protocol.protocolVersion == 768 && pad > blockSize)
            return p.abort(protocol.protocolVersion == 769 ? 21 : 20, null);
          for (int i = off + n - pad; protocol.protocolVersion == 769 && i < off + n; i++)
            if (b[i] != (byte)(pad - 1)) return p.abort(21, null);
        }
        // For example, n 128, pad 8 and macLength 20 leave len 100.
        len = n - pad - macLength;
        mac(type, b, off, len, check, 0);
        // mac reads sequence, so the increment must come after it.
        sequence++;
        for (int i = 0; i < macLength; i++)
          if (check[i] != b[off + len + i]) return p.abort(20, null);
      }
    } catch (RuntimeException e) {
      // Runtime failures from the cipher on malformed input also end as alert 20.
      return p.abort(20, e);
    }
    if (head != 5) {
      // SSL 2.0 records go to processV2Hello until the connection is open; after that they carry
      // application data.
      if (p.connectionState != 1) return p.processV2Hello(b, off, len);
    } else if (type != 23) {
      int r = p.processFragment(type, b, off, len);
      // processFragment returns a record type (23 or less) while a message is still incomplete and
      // 0 when done, and both mean carry on. A negative code means close or failure, and anything
      // above 23 is sent as a fatal alert.
      return r < 0 ? r : r > 23 ? p.abort(r, null) : 0;
    }
    synchronized (p) {
      // Unread data is first moved to the front of data. data grows only when that would not make
      // room, and then gets 16384 spare bytes.
      if (dataOffset + dataLength + len > data.length) {
        byte[] d = dataLength + len > data.length ? new byte[dataLength + len + 16384] : data;
        System.arraycopy(data, dataOffset, d, 0, dataLength);
        data = d;
        dataOffset = 0;
      }
      System.arraycopy(b, off, data, dataOffset + dataLength, len);
      dataLength += len;
      // Wakes read and initHandshake callers waiting on the protocol's monitor.
      if (!synchronousIO) p.notifyAll();
    }
    return 0;
  }

  /**
   * Reads until buffer holds n bytes counted from the start of the record; EOF before that raises
   * EOFException.
   */
  private void fill(int n) throws IOException {
    while (count < n) {
      int r = input.read(buffer, count, n - count);
      if (r < 0) throw new EOFException();
      count += r;
    }
  }

  int read(byte[] b, int off, int len) throws IOException {
    if (passThrough) return input.read(b, off, len);
    SslProtocol p = protocol;
    // Locking this first lets only one reader in at a time. The protocol's monitor then guards
    // data, which the reader thread also fills.
    synchronized (this) {
      while (true) {
        synchronized (p) {
          if (dataLength > 0) {
            if (len > dataLength) len = dataLength;
            System.arraycopy(data, dataOffset, b, off, len);
            dataOffset += len;
            dataLength -= len;
            return len;
          }
          // A connection destroyed after a failure (closeStatus 1) reports its stored error. Any
          // state past open, or closing set, reads as end of stream.
          if (p.connectionState == 3 && p.closeStatus == 1)
            throw p.lastError instanceof IOException ? (IOException)p.lastError : new IOException(p.lastError);
          if (p.connectionState >= 2 || closing) return -1;
          if (!synchronousIO) {
            long start = System.currentTimeMillis();
            try {
              // A timeout of 0 waits without limit. A wake-up without data loops round, and only a
              // wait that lasted the full timeout with no data throws.
              p.wait(timeout);
            } catch (InterruptedException e) {}
            if (timeout != 0 && dataLength == 0 && System.currentTimeMillis() - start >= timeout)
              throw new SocketTimeoutException();
            continue;
          }
        }
        // In synchronous mode the caller reads the next record itself, outside the protocol lock;
        // user true lets a socket timeout reach the caller.
        receive(timeout, true);
      }
    }
  }

  int available() throws IOException {
    if (passThrough) return input.available();
    synchronized (this) {
      // Synchronous mode only processes records while the raw stream reports pending bytes, so
      // available does not wait for input that has not arrived.
      while (synchronousIO && dataLength == 0 && protocol.connectionState < 2 && input.available() > 0
             && receive(timeout, true) == 0);
      return dataLength;
    }
  }

  /** Switches this direction to the pending session's cipher suite with these keys. */
  void changeCipher(byte[] macSecret, byte[] key, byte[] iv) {
    // In the suite bits, a low nibble of 1 selects MD5 (16 byte MACs) and anything else SHA-1 (20
    // bytes). Bits 0xf0 select the cipher, with 0 meaning none.
    int suite = SslProtocol.getCS(protocol.pendingSession.cipherSuite), type = suite & 0xf0;
    macLength = (suite & 0xf) == 1 ? 16 : 20;
    try {
      if (type == 0) {
        cipher = null;
      } else {
        String name = type == 0x10 ? "RC4" : type == 0x20 ? "RC2" : type == 0x30 ? "DES" : "DESede";
        cipher = Cipher.getInstance(type == 0x10 ? name : name + "/CBC/NoPadding");
        // The writing instance (rawStream set) encrypts and the reading one decrypts. RC4 takes no
        // parameters, RC2 gets its effective key bits from the key length, and the block ciphers
        // get the IV.
        cipher.init(rawStream != null ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, name),
                    type == 0x10 ? null : type == 0x20 ? new RC2ParameterSpec(key.length * 8, iv) : new IvParameterSpec(iv));
      }
    } catch (Exception e) {
      // Any provider failure becomes AlertException 11.
      throw new AlertException(11);
    }
    // RC4 and the null cipher have no blocks; all other ciphers use 8 byte CBC blocks and padding.
    blockSize = type <= 0x10 ? 0 : 8;
    // TLS: HMAC (key padded to 64 bytes); SSL 3.0: key and 48 (MD5) or 40 (SHA) pad bytes
    boolean tls = protocol.protocolVersion == 769;
    // For SSL 3.0 with a 20 byte SHA-1 secret, the prefix is the secret followed by 40 pad bytes,
    // 60 in total.
    prefixLength = tls ? 64 : macSecret.length + (macLength == 16 ? 48 : 40);
    // macBuffer holds the prefix, 13 header bytes (8 sequence, type, 2 version, 2 length) and a
    // whole record. outerBuffer holds the prefix plus one inner digest.
    macBuffer = new byte[prefixLength + 13 + buffer.length];
    outerBuffer = new byte[prefixLength + 20];
    for (int i = 0; i < prefixLength; i++) {
      int k = i < macSecret.length ? macSecret[i] : 0;
      // TLS XORs the whole zero-padded 64 byte key with 0x36 or 0x5c. SSL 3.0 keeps the secret as
      // it is and follows it with pad bytes, which are 0 XOR 0x36 or 0x5c.
      macBuffer[i] = (byte)(tls || i >= macSecret.length ? k ^ 0x36 : k);
      outerBuffer[i] = (byte)(tls || i >= macSecret.length ? k ^ 0x5c : k);
    }
    // Each direction's sequence restarts at 0 with new keys. Clearing ssl2 sends mac down the SSL
    // 3.0/TLS path.
    sequence = 0;
    ssl2 = false;
  }

  /** SSL 2.0: RC4 with this key from now on, and MD5 MACs keyed with it. */
  void setKey(byte[] key) {
    try {
      (cipher = Cipher.getInstance("RC4")).init(rawStream != null ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                                                new SecretKeySpec(key, "RC4"));
    } catch (Exception e) {
      throw new AlertException(11);
    }
    // In SSL 2.0 the key itself is the MAC prefix; macBuffer holds key, data and the 4 byte
    // sequence.
    System.arraycopy(key, 0, macBuffer = new byte[key.length + 4 + buffer.length], 0, prefixLength = key.length);
    macLength = 16;
    blockSize = 0;
    ssl2 = true;
  }

  // SSL 3.0 / TLS: MAC over sequence number, type, (TLS: version,) length and data;
  // SSL 2.0: MD5 over key, data (with padding) and sequence number
  private void mac(int type, byte[] b, int off, int len, byte[] dest, int destOff) {
    byte[] m = macBuffer;
    int p = prefixLength;
    if (ssl2) {
      System.arraycopy(b, off, m, p, len);
      p += len;
      // The sequence is appended as 4 bytes, most significant first.
      for (int i = 4; --i >= 0; m[p++] = (byte)(sequence >>> 8 * i));
      CryptoUtil.md5(CryptoUtil.md5Init(hashState), m, 0, p, dest, destOff);
      return;
    }
    // The SSL 3.0/TLS header starts with the 8 byte sequence, most significant byte first.
    for (int i = 8; --i >= 0; m[p++] = (byte)(sequence >>> 8 * i));
    m[p++] = (byte)type;
    if (protocol.protocolVersion == 769) {
      m[p++] = (byte)(protocol.protocolVersion >>> 8);
      m[p++] = (byte)protocol.protocolVersion;
    }
    m[p++] = (byte)(len >>> 8);
    m[p++] = (byte)len;
    System.arraycopy(b, off, m, p, len);
    // The inner hash over prefix, header and data lands after the outer prefix. The outer hash
    // over that prefix and the inner digest is the MAC.
    hash(m, p + len, outerBuffer, prefixLength);
    hash(outerBuffer, prefixLength + macLength, dest, destOff);
  }

  private void crypt(byte[] b, int off, int len) {
    // The output of update replaces the input in place, so exactly len bytes must come back, as
    // they do for RC4 and for CBC on whole blocks.
    System.arraycopy(cipher.update(b, off, len), 0, b, off, len);
  }

  private void hash(byte[] b, int len, byte[] dest, int destOff) {
    // The hash is chosen by MAC length, MD5 for 16 bytes and SHA-1 otherwise; hashState is shared
    // scratch space.
    if (macLength == 16)
      CryptoUtil.md5(CryptoUtil.md5Init(hashState), b, 0, len, dest, destOff);
    else
      CryptoUtil.sha1(CryptoUtil.sha1Init(hashState), b, 0, len, dest, destOff);
  }

  void setTimeout(long timeout) {
    this.timeout = (int)timeout;
  }

  /** Starts a new handshake; with a new context, waits until it has ended. */
  void initHandshake(SslContext context) throws IOException {
    SslProtocol p = protocol;
    synchronized (p) {
      // A null context only starts the handshake, as performHandshake does; a new context also
      // waits here until the handshake ends.
      if (p.initHandshake(context) != 0) throw new IOException(p.lastError);
      if (context == null) return;
      if (!synchronousIO) {
        // waiting tells the protocol that a caller sits in wait. verifyFinished clears it,
        // notifies, and then waits itself, so the notifyAll below lets that thread continue.
        p.waiting = true;
        try {
          while (p.waiting && p.connectionState == 0) p.wait();
        } catch (InterruptedException e) {}
        if (!p.waiting) p.notifyAll();
        p.waiting = false;
      }
    }
    // In synchronous mode the caller drives the handshake itself, reading records until the state
    // leaves 0, with timeouts[2] per receive.
    if (synchronousIO)
      synchronized (this) {
        while (p.connectionState == 0 && receive(p.handler.timeouts[2]) == 0);
      }
    // Any state other than open at this point reports the stored error.
    if (p.connectionState != 1)
      throw p.lastError instanceof IOException ? (IOException)p.lastError : new IOException(p.lastError);
  }

  synchronized SessionInputStream getInputStream() throws IOException {
    // Created on first use; every later call returns the same stream.
    return in != null ? in : (in = new SessionInputStream(this));
  }

  synchronized SslOutputStream getOutputStream() throws IOException {
    return out != null ? out : (out = new SslOutputStream(this));
  }
}
