package com.ibm.sslite;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/** Output stream of an {@link SslConnection}.  Writes are sent as
  * application data records, or passed straight to the underlying
  * stream in pass-through mode.
  */

final class SslOutputStream extends FileOutputStream {

    private SslConnection connection;
    /**
     * This buffer is shared by single-byte writes; the synchronized write(int) keeps callers from
     * overwriting it.
     */
    private byte[] oneByte = new byte[1];

    // Kept empty so that finalization does not close the shared descriptor.
    protected void finalize() {
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (connection == null) {
            throw new IOException();
        } else if (connection.passThrough) {
            connection.rawStream.write(b, off, len);
        } else {
            // Record type 23: application data.
            connection.writeRecord(23, b, off, len, 1);
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public synchronized void write(int b) throws IOException {
        oneByte[0] = (byte)b;
        write(oneByte, 0, 1);
    }

    public synchronized void flush() throws IOException {
        if (connection == null) {
            throw new IOException();
        } else if (connection.passThrough) {
            connection.rawStream.flush();
        } else {
            connection.flushRecords();
        }
    }

    public void close() throws IOException {
        if (connection == null) {
            return;
        } else if (connection.passThrough) {
            connection.rawStream.close();
        } else {
            // The record layer is closed and the connection dropped, so later writes and flushes
            // throw IOException and a repeated close does nothing. In pass-through mode only the
            // raw stream is closed and the connection is kept.
            connection.protocol.close();
            connection = null;
        }
    }

    SslOutputStream(SslConnection c) throws IOException {
        // The descriptor of the underlying file stream is shared, but every write path is
        // overridden and goes through the connection instead.
        super((c.rawStream instanceof FileOutputStream) ?
            ((FileOutputStream)c.rawStream).getFD() : new FileDescriptor());
        connection = c;
    }
}
