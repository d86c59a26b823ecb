/*
 * Runs the handshake and alert logic above the record layer for one connection; subclasses supply
 * initHandshake, processRecord and processAlert. performHandshake wires a writing and a reading
 * SslConnection to the socket. It then waits for the reader thread, or pulls records itself, until
 * connectionState leaves 0. Each record goes to processFragment or processV2Hello, which rebuild
 * messages and dispatch them. Shared helpers derive keys, hash the transcript into Finished data
 * and send handshake, alert and certificate messages. State sits in instance fields guarded by
 * this object's monitor, which also carries the wait and notify hand-off with the reader thread.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetAddress;

abstract class SslProtocol {
  abstract int initHandshake(SslContext handler);
  
  abstract int processRecord(byte[] data, byte type, int offset, int length, int mode);
  
  abstract int processAlert(int level, int description);
  
  final int sendErrorRecord(int level, int error) {
    // A fatal level maps the SSL 2.0 error code to an alert number as error / 2 + 40 (for example
    // 2 gives 41) and keeps any earlier error as cause. The method returns -1 for fatal levels and
    // write failures, 0 otherwise.
    if (level == 2 && !(this.lastError instanceof SSLiteException))
      this.lastError = new SSLiteException(1, error / 2 + 40, this.lastError); 
    // The error code goes into the last two bytes of the record.
    byte[] record = new byte[3];
    record[1] = (byte)(error >>> 8);
    record[2] = (byte)error;
    try {
      this.writeStream.writeRaw(record, 0, 3, 2);
    } catch (Exception e) {
      if (this.lastError == null)
        this.lastError = e; 
      return -1;
    } 
    if (level == 2)
      return -1; 
    return 0;
  }
  
  final int sendRaw(byte[] data, int offset, int length, boolean flush) {
    // An InterruptedIOException from a socket timeout repeats the whole write. Any other I/O
    // failure is recorded once and reported as -1.
    while (true) {
      try {
        this.writeStream.writeRaw(data, offset, length, flush ? 2 : 0);
        return 0;
      } catch (InterruptedIOException e) {
        // retry the write
      } catch (IOException e) {
        if (this.lastError == null)
          this.lastError = e; 
        return -1;
      } 
    } 
  }
  
  /**
   * The common failure path. A closed connection just returns -1. Alert -2 (EOF from the reader)
   * on an open connection closes cleanly and returns -2. A positive alert is sent as fatal, or
   * only recorded under SSL 2.0. In every other case the first cause is kept and the connection is
   * destroyed with closeStatus 1.
   */
  final synchronized int abort(int alert, Exception cause) {
    if (this.connectionState == 3)
      return -1; 
    if (this.connectionState != 2)
      if (alert == -2) {
        if (this.connectionState == 1) {
          destroy(true);
          return -2;
        } 
      } else if (alert > 0) {
        if (this.protocolVersion == 512) {
          this.lastError = new SSLiteException(1, alert, null);
        } else {
          sendAlertRecord(2, alert);
        } 
      }  
    if (this.lastError == null)
      this.lastError = cause; 
    destroy(false);
    return -1;
  }
  
  /**
   * Rebuilds change-cipher, alert and handshake messages that span records or share one, keeping
   * recordBuffer and bufferedCount across calls, and processes each complete message. It returns 0
   * when the record is used up, the type while a message is incomplete, -2 on the peer's close, 40
   * for a TLS no-renegotiation warning, and -1 after failure. Every break out of the loop destroys
   * the connection, and a positive status is sent first as a fatal alert.
   */
  final synchronized int processFragment(int type, byte[] bufferedData, int offset, int length) {
    int status = -1;
    try {
      while (true) {
        if (length <= 0)
          return 0; 
        int off;
        // With nothing pending, a message is 1 byte for change cipher spec and 2 for an alert. A
        // handshake message is a 4 byte header plus its 24 bit length; for example header 01 00 00
        // 2a gives 4 + 42 = 46.
        if (this.recordBuffer == null) {
          this.recordBuffer = bufferedData;
          if (type == 20) {
            this.recordLength = 1;
          } else if (type == 21) {
            this.recordLength = 2;
          } else if (type == 22) {
            this.recordLength = 4;
            if (length >= 4)
              this.recordLength += CryptoUtil.readInt(bufferedData, offset + 1, 3); 
          } 
          // The message runs past this record: copy what is here and return the type so the next
          // record continues it.
          if (this.recordLength > length) {
            this.recordBuffer = new byte[this.recordLength];
            System.arraycopy(bufferedData, offset, this.recordBuffer, 0, length);
            this.bufferedCount = length;
            return type;
          } 
          off = offset;
          length -= this.recordLength;
          offset += this.recordLength;
        } else {
          // The handshake header itself was split: complete its 4 bytes first, then read the
          // length and grow recordBuffer to the full message.
          if (type == 22 && this.bufferedCount < 4) {
            int n;
            if ((n = 4 - this.bufferedCount) > length)
              n = length; 
            System.arraycopy(bufferedData, offset, this.recordBuffer, this.bufferedCount, n);
            if ((this.bufferedCount += n) < 4)
              return type; 
            length -= n;
            offset += n;
            this.recordLength += CryptoUtil.readInt(this.recordBuffer, 1, 3);
            byte[] buf;
            System.arraycopy(this.recordBuffer, 0, buf = new byte[this.recordLength], 0, this.bufferedCount);
            this.recordBuffer = buf;
          } 
          int n;
          if ((n = this.recordLength - this.bufferedCount) > length)
            n = length; 
          System.arraycopy(bufferedData, offset, this.recordBuffer, this.bufferedCount, n);
          if ((this.bufferedCount += n) < this.recordLength)
            return type; 
          length -= n;
          offset += n;
          off = 0;
        } 
        // bufferedData now holds the whole message, starting at off.
        bufferedData = this.recordBuffer;
        this.recordBuffer = null;
        if (this.connectionState == 3)
          return -1; 
        if (type == 22) {
          // Handshake messages go to processRecord with their type byte; 0 means go on with any
          // further messages in this record.
          if (this.connectionState != 2 && (status = processRecord(bufferedData, bufferedData[off], off, this.recordLength, 3)) == 0)
            continue; 
          break;
        } 
        if (type == 20) {
          if (this.connectionState != 2) {
            if (bufferedData[off] == 1) {
              // A change cipher spec is only accepted when bit 1 of pendingFlags is set. The
              // reading direction then takes the peer's keys (index connectionSide ^ 1) and
              // pendingFlags becomes 16. Otherwise alert 10 is sent, or 47 when the payload is not
              // 1.
              if ((0x1 & this.pendingFlags) != 0) {
                int side;
                this.readStream.changeCipher(this.macSecrets[side = this.connectionSide ^ 0x1], this.cipherKeys[side], this.ivs[side]);
                this.pendingFlags = 16;
                continue;
              } 
              status = 10;
              break;
            } 
            status = 47;
          } 
          break;
        } 
        if (type != 21)
          break; 
        byte level;
        if ((level = bufferedData[off]) != 1 && level != 2) {
          status = 47;
          break;
        } 
        byte description;
        // Description 0 (close_notify) is answered with our own warning close unless we are
        // already closing; the connection then closes cleanly and -2 is returned.
        if ((description = bufferedData[off + 1]) == 0) {
          if (level == 1 && this.connectionState != 2)
            sendAlertRecord(1, 0); 
          destroy(true);
          return -2;
        } 
        if (this.connectionState == 2)
          break; 
        if (level == 1) {
          // TLS warnings: 90 is ignored, and 100 returns 40 so that the reader aborts with it.
          if (this.protocolVersion == 769) {
            if (description == 90)
              continue; 
            if (description == 100)
              return 40; 
          } 
          // Warnings 42 to 46 go to processAlert. Under version 768 the lower bound drops by
          // connectionSide, so side 1 also accepts 41.
          if (description >= 42 - ((this.protocolVersion == 768) ? this.connectionSide : 0) && description <= 46) {
            if ((status = processAlert(level, description)) == 0)
              continue; 
            break;
          } 
          status = 47;
          break;
        } 
        // A fatal alert from the peer is recorded as SSLiteException level 2, and the connection
        // is then destroyed.
        if (this.lastError == null)
          this.lastError = new SSLiteException(2, description, null); 
        break;
      } 
    } catch (Throwable t) {
      // Any exception thrown while processing becomes alert 47.
      status = 47;
    } 
    if (status > 0) {
      sendAlertRecord(2, status);
      status = -1;
    } 
    destroy(false);
    return status;
  }
  
  final synchronized int processV2Hello(byte[] data, int offset, int length) {
    if (this.connectionState == 3)
      return -1; 
    int status = 10;
    try {
      // On side 1 in state 0, an SSL 2.0 client hello goes to processRecord in mode 0; a result of
      // 0 keeps the connection going.
      if (this.connectionSide != 0 && this.connectionState == 0 && (status = processRecord(data, data[offset], offset, length, 0)) == 0)
        return 0; 
    } catch (Throwable t) {
      status = 47;
    } 
    // On side 0 with SSL 2.0 enabled, a message starting with 0 carries a 16 bit error code,
    // turned into an alert number as error / 2 + 40 (4 gives 42). Other messages go to
    // processRecord, and a positive status is answered with an SSL 2.0 error message.
    if (this.connectionSide == 0 && this.handler.ssl2Enabled) {
      status = -1;
      if (this.connectionState == 0)
        if (data[offset] == 0) {
          int p = offset + 1;
          int alert = ((data[p] & 0xFF) << 8 | data[p + 1] & 0xFF) / 2 + 40;
          this.lastError = new SSLiteException(2, alert, null);
        } else if ((status = processRecord(data, data[offset], offset, length, 0)) == 0) {
          return 0;
        }  
      if (status > 0)
        status = sendErrorRecord(2, status); 
    } 
    // A status still positive here goes out as an SSL 3.0/TLS alert; every path that reaches this
    // point destroys the connection.
    if (status > 0)
      sendAlertRecord(2, status); 
    destroy(false);
    return -1;
  }
  
  /**
   * Expands the master secret into a key block. It takes two MAC secrets, then for each side a
   * cipher key and an IV, and stores them by side index. In the suite bits, 0x6000 marks export
   * and 0xf0 is the cipher type: 0x50 uses 24 byte keys, 0x30 8 byte keys (5 from the block with
   * 0x2000), others 16 byte keys (5 or 7 from the block when exporting).
   */
  final void deriveKeys() {
    int offset = 0;
    int cipherSuite;
    if ((cipherSuite = this.pendingSession.cipherSuite & 0xFF) >= 98)
      cipherSuite -= 70; 
    int suite;
    int export = (((suite = cipherSuiteTable[cipherSuite]) & 0x6000) == 0) ? 0 : 1;
    int macLength = ((suite & 0xF) == 1) ? 16 : 20;
    int cipherType;
    int finalKeyLength;
    int keyLength;
    if ((cipherType = suite & 0xF0) == 80) {
      finalKeyLength = 24;
      keyLength = 24;
    } else if (cipherType == 48) {
      keyLength = ((suite & 0x2000) != 0) ? 5 : 8;
      finalKeyLength = 8;
    } else if (cipherType != 0) {
      keyLength = (export != 0) ? (((suite & 0x4000) == 0) ? 5 : 7) : 16;
      finalKeyLength = 16;
    } else {
      finalKeyLength = 0;
      keyLength = 0;
    } 
    int ivLength = (cipherType <= 16) ? 0 : 8;
    // For example, SHA-1 MACs and 24 byte keys give 2 * (20 + 24) = 88 bytes before the IVs, so 88
    // + 16 = 104 bytes are requested.
    int ivOffset = 2 * (macLength + keyLength);
    byte[] ivBlock;
    // Label 5 ("key expansion"), seeded with randoms[1] and then randoms[0]; ivBlock starts as the
    // same block, so plain IVs are read from it at ivOffset.
    byte[] resultKeyBlock = ivBlock = computePrf(this.pendingSession.masterSecret, 5, this.randoms[1], this.randoms[0], ivOffset + 2 * ivLength, 0);
    for (int i = 0; i < 2; i++) {
      System.arraycopy(resultKeyBlock, offset, this.macSecrets[i] = new byte[macLength], 0, macLength);
      offset += macLength;
    } 
    if (keyLength != 0) {
      byte[] exportBlock = (export != 0) ? new byte[keyLength + ((this.protocolVersion == 769) ? 0 : 64)] : null;
      for (int b = 0; b < 2; b++) {
        this.cipherKeys[b] = new byte[finalKeyLength];
        System.arraycopy(resultKeyBlock, offset, (export != 0) ? exportBlock : this.cipherKeys[b], 0, keyLength);
        offset += keyLength;
        // Export keys: TLS runs computePrf with the write-key label (2 or 3) over the short key.
        // SSL 3.0 hashes the short key and both randoms, this side's random first, with MD5 and
        // keeps the first finalKeyLength bytes.
        if (export != 0)
          if (this.protocolVersion == 769) {
            this.cipherKeys[b] = computePrf(exportBlock, b + 2, this.randoms[0], this.randoms[1], finalKeyLength, 0);
          } else {
            System.arraycopy(this.randoms[b], 0, exportBlock, keyLength, 32);
            System.arraycopy(this.randoms[b ^ 0x1], 0, exportBlock, keyLength + 32, 32);
            CryptoUtil.md5(CryptoUtil.md5Init(this.hashState), exportBlock, 0, exportBlock.length, resultKeyBlock, 0);
            System.arraycopy(resultKeyBlock, 0, this.cipherKeys[b], 0, finalKeyLength);
          }  
        if (ivLength != 0) {
          // Export IVs: TLS derives both from one computePrf with label 6 and no secret, the first
          // half going to side 0. SSL 3.0 hashes the two randoms still in exportBlock with MD5 and
          // takes 8 bytes.
          if (export != 0)
            if (this.protocolVersion == 769) {
              if (b == 0) {
                ivBlock = computePrf(null, 6, this.randoms[0], this.randoms[1], 2 * ivLength, 0);
                ivOffset = 0;
              } 
            } else {
              CryptoUtil.md5(CryptoUtil.md5Init(this.hashState), exportBlock, keyLength, 64, ivBlock, 0);
              ivOffset = 0;
            }  
          System.arraycopy(ivBlock, ivOffset, this.ivs[b] = new byte[ivLength], 0, ivLength);
          ivOffset += ivLength;
        } 
      } 
    } 
  }
  
  /**
   * Hashes client random, server random and the given parameter bytes. When withMd5 is set, an MD5
   * digest goes to outOffset and the SHA-1 digest follows it; output is allocated if null.
   */
  final byte[] hashServerParams(byte[] data, int offset, int length, byte[] output, int outOffset, boolean withMd5) {
    int shaOffset = outOffset + (withMd5 ? 16 : 0);
    if (output == null)
      output = new byte[shaOffset + 20]; 
    byte[] content = new byte[64 + length];
    System.arraycopy(this.randoms[0], 0, content, 0, 32);
    System.arraycopy(this.randoms[1], 0, content, 32, 32);
    System.arraycopy(data, offset, content, 64, length);
    if (this.hashState == null)
      this.hashState = new int[86]; 
    if (withMd5)
      CryptoUtil.md5(CryptoUtil.md5Init(this.hashState), content, 0, content.length, output, outOffset); 
    CryptoUtil.sha1(CryptoUtil.sha1Init(this.hashState), content, 0, content.length, output, shaOffset);
    return output;
  }
  
  /**
   * Fills resultBuffer from offset to offset + length. Version 768 uses the SSL 3.0 construction;
   * otherwise the TLS PRF with labels[labelIndex] runs. HMAC-MD5 keyed with the first half of the
   * secret fills the output, then HMAC-SHA1 keyed with the second half is XORed in. A null secret
   * uses the bare pads as keys, and null seeds use the transcript hash from computeVerifyData.
   */
  final byte[] computePrf(byte[] secret, int labelIndex, byte[] seedBytes, byte[] seedBytes2, int length, int offset) {
    if (this.hashState == null)
      this.hashState = new int[86]; 
    if (this.outerHashState == null)
      this.outerHashState = new int[86]; 
    int end;
    byte[] resultBuffer = new byte[end = length + offset];
    if (this.protocolVersion == 768) {
      // Prefixes 'A', 'BB', 'CCC', ... before secret and seeds, one per 16-byte block.
      int p = (end + 15) / 16;
      byte[] md5Input = new byte[secret.length + 20];
      int secretLength = secret.length;
      int contentLength;
      // content reserves p bytes in front of the secret so that each round's longer prefix can be
      // written just before it; 104 output bytes need p = 7 rounds.
      byte[] content = new byte[contentLength = p + secretLength + 64];
      System.arraycopy(secret, 0, content, p, secretLength);
      System.arraycopy(secret, 0, md5Input, 0, secretLength);
      System.arraycopy(seedBytes, 0, content, p + secretLength, 32);
      System.arraycopy(seedBytes2, 0, content, p + secretLength + 32, 32);
      CryptoUtil.sha1Init(this.hashState);
      CryptoUtil.md5Init(this.outerHashState);
      for (int iterations = 0;; iterations++) {
        for (int i = 0; i <= iterations; i++)
          content[p - 1 - i] = (byte)(65 + iterations); 
        int contentStart = p - 1 - iterations;
        // Each round, SHA-1 over prefix, secret and both seeds lands after the secret in md5Input;
        // MD5 over secret and that digest then yields 16 output bytes.
        CryptoUtil.sha1(this.hashState, content, contentStart, contentLength - contentStart, md5Input, secretLength);
        CryptoUtil.md5(this.outerHashState, md5Input, 0, secretLength + 20, md5Input, secretLength);
        for (int b = 0; b < 16; b++) {
          resultBuffer[offset] = md5Input[secretLength + b];
          if (++offset == end)
            return resultBuffer; 
        } 
      } 
    } 
    // First pass keyed with the first half of the secret (MD5), second pass with the second half (SHA-1) XORed in.
    int halfLength = (secret == null) ? -1 : ((secret.length + 1) / 2);
    int position = offset;
    byte[] label = labels[labelIndex];
    int off;
    // innerBlock holds 64 key bytes, the label and the seed (two randoms, or 36 transcript hash
    // bytes), plus 20 spare bytes for chaining; outerBlock holds 64 key bytes and one digest.
    byte[] innerBlock = new byte[(off = label.length) + ((seedBytes != null) ? (seedBytes.length + seedBytes2.length + 84) : 120)];
    byte[] outerBlock = new byte[84];
    int msgEnd = innerBlock.length - 84;
    System.arraycopy(label, 0, innerBlock, 64, off);
    off += 64;
    if (seedBytes != null) {
      System.arraycopy(seedBytes, 0, innerBlock, off, seedBytes.length);
      System.arraycopy(seedBytes2, 0, innerBlock, off + seedBytes.length, seedBytes2.length);
    } else {
      // Without seeds, the MD5 and SHA-1 of the transcript so far (16 + 20 bytes) become the seed.
      computeVerifyData(null, innerBlock, off, true);
    } 
    int secretOffset = 0;
    nextHash: while (true) {
      // Both pads are reset, then the current half of the secret is XORed into their first
      // halfLength bytes before they are fed as the first block.
      System.arraycopy(innerPad, 0, innerBlock, 0, 64);
      System.arraycopy(outerPad, 0, outerBlock, 0, 64);
      if (secret != null) {
        int m = 0;
        do {
          innerBlock[m] = (byte)(0x36 ^ secret[m + secretOffset]);
          outerBlock[m] = (byte)(0x5C ^ secret[m + secretOffset]);
        } while (++m < halfLength);
      } 
      if (secretOffset == 0) {
        CryptoUtil.md5(CryptoUtil.md5Init(this.hashState), innerBlock, 0, 64, null, 0);
        CryptoUtil.md5(CryptoUtil.md5Init(this.outerHashState), outerBlock, 0, 64, null, 0);
      } else {
        CryptoUtil.sha1(CryptoUtil.sha1Init(this.hashState), innerBlock, 0, 64, null, 0);
        CryptoUtil.sha1(CryptoUtil.sha1Init(this.outerHashState), outerBlock, 0, 64, null, 0);
      } 
      int chunk = msgEnd;
      while (true) {
        if (secretOffset == 0) {
          // HMAC chaining: A(1) is the HMAC of label and seed. After the first step, label and
          // seed are moved behind A(i) in innerBlock, so later steps hash A(i) alone (chunk 16)
          // for the next A, and A(i) with label and seed for an output block.
          CryptoUtil.md5(this.hashState, innerBlock, 64, chunk, outerBlock, 64);
          if (position == offset) {
            System.arraycopy(innerBlock, 64, innerBlock, 80, msgEnd);
            chunk = 16;
          } 
          CryptoUtil.md5(this.outerHashState, outerBlock, 64, 16, innerBlock, 64);
          CryptoUtil.md5(this.hashState, innerBlock, 64, msgEnd + 16, outerBlock, 64);
          CryptoUtil.md5(this.outerHashState, outerBlock, 64, 16, outerBlock, 64);
          for (int b = 0; b < 16; b++) {
            resultBuffer[position] = outerBlock[64 + b];
            if (++position == end) {
              // Once the MD5 pass has filled the output, the loop starts over at offset with the
              // second half of the secret and moves label and seed back for the SHA-1 pass.
              position = offset;
              secretOffset = (secret != null) ? (secret.length - halfLength) : -1;
              System.arraycopy(innerBlock, 80, innerBlock, 64, msgEnd);
              continue nextHash;
            } 
          } 
          continue;
        } 
        CryptoUtil.sha1(this.hashState, innerBlock, 64, chunk, outerBlock, 64);
        if (position == offset) {
          System.arraycopy(innerBlock, 64, innerBlock, 84, msgEnd);
          chunk = 20;
        } 
        CryptoUtil.sha1(this.outerHashState, outerBlock, 64, 20, innerBlock, 64);
        CryptoUtil.sha1(this.hashState, innerBlock, 64, msgEnd + 20, outerBlock, 64);
        CryptoUtil.sha1(this.outerHashState, outerBlock, 64, 20, outerBlock, 64);
        for (int b = 0; b < 20; b++) {
          // SHA-1 output comes in 20 byte blocks, XORed into the MD5 result.
          resultBuffer[position] = (byte)(resultBuffer[position] ^ outerBlock[64 + b]);
          if (++position == end)
            return resultBuffer; 
        } 
      } 
    } 
  }
  
  /**
   * Stores the peer's random in randoms[connectionSide ^ 1], right-aligned in 32 bytes. Longer
   * input keeps its last 32 bytes; shorter input is zero-filled on the left, so 16 bytes land at
   * 16..31.
   */
  final void setPeerRandom(byte[] data, int offset, int length) {
    if (length > 32) {
      offset += length - 32;
      length = 32;
    } 
    System.arraycopy(data, offset, this.randoms[this.connectionSide ^ 0x1] = new byte[32], 32 - length, length);
  }
  
  final void generateRandom() {
    // The first 4 bytes are the current time in seconds; CryptoUtil.nextBytes fills the other 28.
    int random32 = (int)(System.currentTimeMillis() / 1000L);
    CryptoUtil.writeInt(random32, this.randoms[this.connectionSide] = new byte[32], 0);
    CryptoUtil.nextBytes(this.randoms[this.connectionSide], 4, 28);
  }
  
  /**
   * Drops all per-handshake material, so a new handshake starts with an empty transcript and fresh
   * hash states and still has to send its own Finished.
   */
  final void reset() {
    this.randoms[0] = null;
    this.macSecrets[0] = null;
    this.cipherKeys[0] = null;
    this.ivs[0] = null;
    this.randoms[1] = null;
    this.macSecrets[1] = null;
    this.cipherKeys[1] = null;
    this.ivs[1] = null;
    this.handshakeBuffer = null;
    this.bufferLength = 0;
    this.hashedLength = 0;
    this.handshakeMd5 = null;
    this.handshakeSha1 = null;
    this.hashState = null;
    this.outerHashState = null;
    this.finished = false;
  }
  
  /**
   * Hashes the transcript in handshakeBuffer. hashedLength marks bytes already fed to the running
   * MD5 and SHA-1 states; whole 64 byte blocks are fed and hashedLength moves on. The rest goes
   * into output without moving hashedLength: MD5 at offset when withMd5, SHA-1 after it.
   */
  final byte[] computeVerifyData(byte[] sender, byte[] output, int offset, boolean withMd5) {
    int shaOffset = offset + (withMd5 ? 16 : 0);
    if (output == null)
      output = new byte[shaOffset + 20]; 
    if (this.handshakeMd5 == null) {
      CryptoUtil.md5Init(this.handshakeMd5 = new int[21]);
      CryptoUtil.sha1Init(this.handshakeSha1 = new int[86]);
    } 
    byte[] target = null;
    while (true) {
      int pending;
      if ((pending = this.bufferLength - this.hashedLength) / 64 > 0) {
        if (this.protocolVersion != 768 && pending % 64 == 0)
          target = output; 
        pending &= 0x7FFFFFC0;
      } else {
        // SSL 3.0 appends sender, master secret and the 48 byte 0x36 pad to the transcript for
        // this call only, then restores bufferLength. The inner digests are wrapped by an outer
        // hash over master secret, the 0x5c pad and the digest. SHA-1 uses 40 pad bytes, so the
        // last 8 appended are left out.
        if (this.protocolVersion == 768) {
          byte[] block = new byte[112];
          System.arraycopy(this.pendingSession.masterSecret, 0, block, 0, 48);
          System.arraycopy(outerPad, 0, block, 48, 48);
          int savedLength = this.bufferLength;
          if (sender != null)
            appendToBuffer(sender, 0, 4); 
          appendToBuffer(this.pendingSession.masterSecret, 0, 48);
          appendToBuffer(innerPad, 0, 48);
          if (this.hashState == null)
            this.hashState = new int[86]; 
          if (withMd5) {
            CryptoUtil.md5(this.handshakeMd5, this.handshakeBuffer, this.hashedLength, this.bufferLength - this.hashedLength, block, 96);
            CryptoUtil.md5(CryptoUtil.md5Init(this.hashState), block, 0, 112, output, offset);
          } 
          CryptoUtil.sha1(this.handshakeSha1, this.handshakeBuffer, this.hashedLength, this.bufferLength - this.hashedLength - 8, block, 88);
          CryptoUtil.sha1(CryptoUtil.sha1Init(this.hashState), block, 0, 108, output, shaOffset);
          this.bufferLength = savedLength;
          return output;
        } 
        target = output;
      } 
      if (withMd5 || target == null)
        CryptoUtil.md5(this.handshakeMd5, this.handshakeBuffer, this.hashedLength, pending, target, offset); 
      CryptoUtil.sha1(this.handshakeSha1, this.handshakeBuffer, this.hashedLength, pending, target, shaOffset);
      if (target != null)
        return output; 
      this.hashedLength += pending;
    } 
  }
  
  /**
   * Reserves length bytes at the end of the transcript, growing it by length + 4096 when short. It
   * copies data there unless data is null and returns the start, so callers such as
   * sendCertificate can fill the space in place.
   */
  final int appendToBuffer(byte[] data, int offset, int length) {
    int capacity;
    int start;
    if ((capacity = (this.handshakeBuffer == null) ? 0 : this.handshakeBuffer.length) - (start = this.bufferLength) < length) {
      byte[] buffer = new byte[capacity + length + 4096];
      if (capacity != 0)
        System.arraycopy(this.handshakeBuffer, 0, buffer, 0, start); 
      this.handshakeBuffer = buffer;
    } 
    if (data != null)
      System.arraycopy(data, offset, this.handshakeBuffer, start, length); 
    this.bufferLength += length;
    return start;
  }
  
  /**
   * Builds a Certificate message in the transcript buffer from the signing key's chain. The 4 byte
   * header is left for sendHandshakeRecord, then come a 3 byte list length and each certificate
   * with a 3 byte length. Issuer links are followed until getEncodedLength bytes are written.
   */
  final int sendCertificate() {
    X509Certificate cert = this.pendingSession.signingKey;
    try {
      int lengthOfCertList;
      int offset = appendToBuffer(null, 0, 7 + (lengthOfCertList = cert.getEncodedLength()));
      int p = offset + 4;
      byte[] buffer = this.handshakeBuffer;
      for (int i = 3; --i >= 0; buffer[p++] = (byte)(lengthOfCertList >>> i * 8));
      int end = p + lengthOfCertList;
      int lengthOfCert;
      do {
        lengthOfCert = cert.encoded.length;
        int q = p;
        for (int i = 3; --i >= 0; buffer[q++] = (byte)(lengthOfCert >>> i * 8));
        System.arraycopy(cert.encoded, 0, buffer, p + 3, lengthOfCert);
        cert = cert.issuer;
      } while ((p += 3 + lengthOfCert) < end);
      return sendHandshakeRecord(11, buffer, offset, lengthOfCertList + 3, false);
    } catch (Throwable e) {
      return -1;
    } 
  }
  
  /**
   * Writes type and 24 bit length into the 4 bytes at offset, which callers must leave free, and
   * sends header and body as one handshake record; timeouts repeat the write.
   */
  final int sendHandshakeRecord(int type, byte[] buffer, int offset, int length, boolean flush) {
    buffer[offset] = (byte)type;
    int p = offset + 1;
    for (int i = 3; --i >= 0; buffer[p++] = (byte)(length >>> i * 8));
    while (true) {
      try {
        this.writeStream.writeRecord(22, buffer, offset, length + 4, flush ? 2 : 0);
        return 0;
      } catch (InterruptedIOException e) {
        // retry the write
      } catch (IOException e) {
        if (this.lastError == null)
          this.lastError = e; 
        return -1;
      } 
    } 
  }
  
  /**
   * SSL 2.0 has no alerts, so it returns -1. Write failures are ignored for description 0 so that
   * a close can still go ahead.
   */
  final int sendAlertRecord(int level, int description) {
    if (this.protocolVersion == 512)
      return -1; 
    this.alertBuffer[0] = (byte)level;
    if (level == 2 && !(this.lastError instanceof SSLiteException))
      this.lastError = new SSLiteException(1, description, this.lastError); 
    this.alertBuffer[1] = (byte)description;
    try {
      this.writeStream.writeRecord(21, this.alertBuffer, 0, 2, 2);
    } catch (Exception e) {
      if (description != 0) {
        if (this.lastError == null)
          this.lastError = e; 
        return -1;
      } 
    } 
    if (level == 2)
      return -1; 
    return 0;
  }
  
  /**
   * Sends change cipher spec, switches the writing direction to this side's keys, then sends
   * Finished. TLS sends 12 bytes from computePrf with this side's label; SSL 3.0 sends 36 bytes
   * from computeVerifyData. With first, our Finished joins the transcript so the peer's Finished
   * covers it.
   */
  final int sendFinished(boolean first) {
    this.alertBuffer[0] = 1;
    try {
      this.writeStream.writeRecord(20, this.alertBuffer, 0, 1, 2);
    } catch (Exception e) {
      if (this.lastError == null)
        this.lastError = e; 
      return -1;
    } 
    this.writeStream.changeCipher(this.macSecrets[this.connectionSide], this.cipherKeys[this.connectionSide], this.ivs[this.connectionSide]);
    byte[] contents = (this.protocolVersion == 769) ? computePrf(this.pendingSession.masterSecret, this.connectionSide, null, null, 12, 4) : computeVerifyData(senderLabels[this.connectionSide], null, 4, true);
    if (sendHandshakeRecord(20, contents, 0, (this.protocolVersion == 769) ? 12 : 36, true) != 0)
      return -1; 
    if (first)
      appendToBuffer(contents, 0, contents.length); 
    this.finished = true;
    return 0;
  }
  
  /**
   * Parses a Certificate message into a chain, checking each certificate against the one before
   * it, and hands the first to verifyPeerCertificate. An empty list on TLS side 1 asks
   * handleNoPeerAuthentication. Returns 0 or an alert: 47 for bad lengths, 42 to 45 mapped from
   * AlertException codes, 46 (SSL 3.0) or 48 (TLS) when verification refuses.
   */
  final int parseCertificates(byte[] data, int offset, int length) {
    int size;
    if ((size = length - 7) < 0 || CryptoUtil.readInt(data, offset + 4, 3) != size)
      return 47; 
    if (size == 0 && this.protocolVersion == 769 && this.connectionSide != 0) {
      try {
        if (this.handler.handleNoPeerAuthentication(this.peer))
          return 0; 
      } catch (Exception e) {
        this.lastError = e;
      } 
      return 40;
    } 
    int off = offset + 7;
    X509Certificate firstLink = null;
    X509Certificate currentLink = null;
    while (true) {
      if (size < 3)
        return 47; 
      try {
        int lengthOfCert = CryptoUtil.readInt(data, off, 3);
        off += 3;
        if (lengthOfCert <= 0 || (size -= 3) < lengthOfCert)
          return 47; 
        byte[] encoded;
        System.arraycopy(data, off, encoded = new byte[lengthOfCert], 0, lengthOfCert);
        X509Certificate certificate = new X509Certificate(encoded, null);
        if (firstLink == null) {
          firstLink = certificate;
        } else {
          certificate.verifyIssuer(currentLink, true);
        } 
        currentLink = certificate;
        off += lengthOfCert;
        if ((size -= lengthOfCert) == 0) {
          if (this.handler.verifyPeerCertificate(this.peer, firstLink, (this.connectionSide != 0))) {
            this.pendingSession.peerCert = firstLink;
            return 0;
          } 
          if (this.protocolVersion == 769)
            return 48; 
          return 46;
        } 
      } catch (AlertException e) {
        this.lastError = e;
        if (e.code == 12 || e.code == 13)
          return 45; 
        if (e.code == 25)
          return 44; 
        if (e.code == 11)
          return 43; 
        return 42;
      } catch (Exception e) {
        this.lastError = e;
        return 42;
      } 
    } 
  }
  
  /**
   * Checks the peer's Finished against data computed with the peer's label (side ^ 1) over the
   * transcript before it. If ours is not sent yet, the peer's message joins the transcript and
   * ours follows. handleConnection then decides. On acceptance the state becomes 1, the read
   * timeout becomes timeouts[0], and a waiting caller is woken while this thread waits for it.
   */
  final int verifyFinished(byte[] data, int offset, int length) {
    int size = length - 4;
    byte[] verificationBytes;
    if (this.protocolVersion == 769) {
      if (size != 12)
        return 50; 
      verificationBytes = computePrf(this.pendingSession.masterSecret, this.connectionSide ^ 0x1, null, null, 12, 0);
    } else {
      if (size != 36)
        return 47; 
      verificationBytes = computeVerifyData(senderLabels[this.connectionSide ^ 0x1], null, 0, true);
    } 
    int p = offset + 4;
    int i = 0;
    int j = size;
    while (--j >= 0 && data[p++] == verificationBytes[i++]);
    if (j >= 0) {
      if (this.protocolVersion == 769)
        return 51; 
      return 40;
    } 
    if (!this.finished) {
      appendToBuffer(data, offset, length);
      if (sendFinished(false) != 0)
        return -1; 
    } 
    try {
      if (!this.handler.handleConnection(this.peer, this.session = this.pendingSession, this.pendingSession.masterSecret))
        return 40; 
    } catch (Exception e) {
      this.lastError = e;
      return 40;
    } 
    this.connectionState = 1;
    this.writeStream.setTimeout(0L);
    this.readStream.setTimeout(this.handler.timeouts[0]);
    if (!this.synchronousIO && this.waiting) {
      notifyAll();
      this.waiting = false;
      try {
        wait();
      } catch (InterruptedException e) {}
    } 
    return 0;
  }
  
  synchronized SessionState getSession() {
    return this.session;
  }
  
  /**
   * Closes a connection that was dropped without close, without waiting for the peer's close
   * alert.
   */
  protected void finalize() {
    if (this.connectionState != 3)
      try {
        this.closeOnFinish = false;
        close();
      } catch (Exception e) {} 
  }
  
  /**
   * The last step of every ending. After a failure the pending session leaves the cache and
   * closeStatus becomes 1. Writes stop, the state becomes 3, and the socket shuts down, gracefully
   * only for a clean close with closeOnFinish and no error.
   */
  private void destroy(boolean clean) {
    SessionState.uninstall(this.pendingSession, this, clean);
    this.writeStream.close();
    if (!clean)
      this.closeStatus = 1; 
    this.connectionState = 3;
    if (this.socket != null) {
      try {
        this.socket.shutdown(this.closeOnFinish && this.closeStatus == 0 && this.lastError == null);
        this.socket = null;
      } catch (IOException iOException) {}
    } 
    if (!this.synchronousIO)
      notifyAll(); 
  }
  
  synchronized void performHandshake(SslSocket socket, boolean closeOnFinish, int side, SslContext handler, boolean synchronousIO) throws SSLiteException, IOException {
    this.handler = handler;
    this.socket = socket;
    this.peer = socket.attachment;
    this.closeOnFinish = closeOnFinish;
    this.connectionSide = side;
    this.synchronousIO = synchronousIO;
    this.remoteAddress = socket.getInetAddress();
    // The reading SslConnection's thread starts at once but blocks on this monitor until wait
    // below releases it.
    this.writeStream = new SslConnection(this, socket.getRawOutputStream(), null, synchronousIO);
    this.readStream = new SslConnection(this, null, socket.getRawInputStream(), synchronousIO);
    if (initHandshake(null) == 0) {
      int timeout = handler.timeouts[2];
      try {
        if (!synchronousIO) {
          this.waiting = true;
          if (timeout == 0) {
            wait();
          } else {
            wait(timeout);
          } 
          // If verifyFinished has cleared waiting, that thread is blocked in wait; notifyAll lets
          // it continue.
          if (!this.waiting)
            notifyAll(); 
        } else {
          while (this.readStream.receive(timeout) == 0 && this.connectionState == 0);
        } 
      } catch (InterruptedException e) {}
      // State 4 marks the writer as pass-through. Either way the socket gets back its own timeout.
      if (this.connectionState == 1 || this.connectionState == 4) {
        if (this.connectionState != 1)
          this.writeStream.passThrough = true; 
        this.socket.setSoTimeout(this.socket.soTimeout);
        return;
      } 
      // State 0 here means the handshake timed out, so the connection closes without waiting for
      // the peer.
      if (this.connectionState == 0) {
        this.closeOnFinish = false;
        close();
      } 
    } 
    // Non-protocol errors are rethrown as they are; everything else ends as an SSLiteException
    // tagged with address and peer.
    if (this.lastError != null && !(this.lastError instanceof SSLiteException)) {
      if (this.lastError instanceof RuntimeException)
        throw (RuntimeException)this.lastError; 
      throw (IOException)this.lastError;
    } 
    SSLiteException error;
    if (this.lastError == null) {
      // With no stored error, the code is 4 after a failed ending and 3 otherwise.
      error = new SSLiteException((this.closeStatus == 1) ? 4 : 3, 0, null);
    } else {
      error = (SSLiteException)this.lastError;
    } 
    error.address = this.remoteAddress;
    error.data = this.peer;
    throw error;
  }
  
  /**
   * An open connection sends a warning close, a handshaking one a fatal close and counts as
   * unclean. With closeOnFinish it then waits in 3 second steps for the peer's close.
   * Asynchronously it waits until the reader changes closeStatus or state; synchronously it reads
   * records until receive returns -2. An unclean ending throws IOException, and closeStatus -1
   * marks a finished close.
   */
  void close() throws IOException {
    boolean clean = true;
    synchronized (this) {
      if (this.connectionState == 1) {
        sendAlertRecord(1, 0);
      } else if (this.connectionState == 0) {
        clean = false;
        sendAlertRecord(2, 0);
      } else if (this.connectionState == 3) {
        if (this.closeStatus == 0 && this.lastError == null)
          this.closeStatus = -1; 
        return;
      } 
      if (this.connectionState != 2) {
        this.connectionState = 2;
        if (!this.synchronousIO)
          notifyAll(); 
        // closing makes blocked reads return end of stream; it is cleared once readStream's lock
        // shows no reader is inside.
        this.readStream.closing = true;
        this.writeStream.close();
      } 
    } 
    synchronized (this.readStream) {
      synchronized (this) {
        this.readStream.closing = false;
        // Wait up to three seconds at a time for the peer's close alert.
        while (this.connectionState == 2 && this.closeOnFinish && this.closeStatus == 0) {
          try {
            if (!this.synchronousIO) {
              wait(3000L);
              continue;
            } 
            this.socket.setSoTimeout(3000);
            if ((this.closeStatus = this.readStream.receive(3000)) != -2)
              continue; 
            this.closeStatus = 0;
          } catch (InterruptedException ignored) {}
          break;
        } 
        this.readStream.stopReading();
        if (this.connectionState != 3)
          destroy(clean); 
        if (this.closeStatus != 0)
          throw new IOException(); 
        this.closeStatus = -1;
      } 
    } 
  }
  
  synchronized SessionInputStream getInputStream() throws IOException {
    if (this.connectionState == 3)
      throw new IOException(); 
    return this.readStream.getInputStream();
  }
  
  synchronized SslOutputStream getOutputStream() throws IOException {
    if (this.connectionState == 3)
      throw new IOException(); 
    return this.writeStream.getOutputStream();
  }
  
  /**
   * Codes 98 and above are shifted down by 70 to index the table, so 98 reads entry 28.
   */
  static int getCS(int suite) {
    int index;
    if ((index = suite & 0xFF) >= 98)
      index -= 70; 
    return cipherSuiteTable[index];
  }
  
  /**
   * Sender constants for SSL 3.0 Finished data, indexed by side.
   */
  static final byte[][] senderLabels = new byte[][] { { 67, 76, 78, 84 }, { 83, 82, 86, 82 } };
  
  InetAddress remoteAddress;
  
  boolean reading;
  
  boolean waiting;
  
  boolean synchronousIO;
  
  Object peer;
  
  static final byte[][] labels = new byte[7][];
  
  static final byte[] outerPad;
  
  static final byte[] innerPad;
  
  static final int FLAG_16 = 16;
  
  /**
   * Bit 1 permits the peer's change cipher spec; the value becomes 16 once it has arrived.
   */
  int pendingFlags;
  
  /**
   * Indexed by side; randoms[connectionSide] is this side's random, and side 0 uses the client
   * Finished label.
   */
  final byte[][] randoms = new byte[2][];
  
  static final int FLAG_8 = 8;
  
  private final byte[][] macSecrets = new byte[2][];
  
  static final int FLAG_4 = 4;
  
  private final byte[][] cipherKeys = new byte[2][];
  
  static {
    String[] strings = { 
        "client finished", "server finished", "client write key", "server write key", "master secret", "key expansion", "IV block" };
    int b;
    for (b = 0; b < 7; b++)
      try {
        // ISO8859_1 gives one byte per character; indexes 0 to 6 are the labelIndex values of
        // computePrf.
        labels[b] = strings[b].getBytes("ISO8859_1");
      } catch (Throwable throwable) {
        labels[b] = strings[b].getBytes();
      }  
    // The HMAC inner and outer pad bytes, 0x36 and 0x5c, shared by the PRF and SSL 3.0 Finished
    // code.
    innerPad = new byte[64];
    outerPad = new byte[64];
    for (b = 0; b < 64; b++) {
      innerPad[b] = 54;
      outerPad[b] = 92;
    } 
  }
  
  private final byte[][] ivs = new byte[2][];
  
  static final int FLAG_2 = 2;
  
  private boolean finished;
  
  static final int FLAG_1 = 1;
  
  static final int STATE_PASS_THROUGH = 4;
  
  static final int STATE_CLOSED = 3;
  
  static final int STATE_CLOSING = 2;
  
  static final int STATE_OPEN = 1;
  
  static final int STATE_NEW = 0;
  
  SslSocket socket;
  
  /**
   * Transcript bytes already fed to handshakeMd5 and handshakeSha1.
   */
  int hashedLength;
  
  private int recordLength;
  
  int bufferLength;
  
  byte[] handshakeBuffer;
  
  SslConnection writeStream;
  
  private int connectionSide;
  
  Exception lastError;
  
  boolean closeOnFinish;
  
  int[] outerHashState;
  
  int protocolVersion;
  
  int offeredVersion;
  
  /**
   * 0 while the ending is open, 1 after a failed ending, -1 after a finished close; while close
   * waits it holds receive's result.
   */
  int closeStatus;
  
  int[] handshakeSha1;
  
  /**
   * One of the STATE constants; it only moves forward to closing and closed, except for
   * pass-through.
   */
  int connectionState;
  
  BigInteger[] numbers;
  
  private byte[] recordBuffer;
  
  private byte[] alertBuffer = new byte[2];
  
  SslConnection readStream;
  
  SessionState session;
  
  SessionState pendingSession;
  
  SslContext handler;
  
  private int bufferedCount;
  
  int[] hashState;
  
  int[] handshakeMd5;
  
  // Cipher suite properties, indexed by suite code (codes from 98 on are shifted down by 70).
  static final int[] cipherSuiteTable = new int[] { 
      0, -2105474815, -2105474814, -2105462511, -2105474799, -2105474798, -2105462495, -2105474750, -2105462478, -2105474766, 
      -2105474734, 274994, 262706, 262738, 209458, 197170, 
      197202, 144178, 131890, 131922, 78642, 66354, 
      66386, 13073, 785, 13106, 818, 850, 
      -2105458382, 148274, -2105458414, 148242, 131858 };
}
