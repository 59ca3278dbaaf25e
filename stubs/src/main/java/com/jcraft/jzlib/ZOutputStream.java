/*
 * Stand-in for com.jcraft.jzlib.ZOutputStream of the state-saving build of jzlib: an
 * OutputStream that deflates into another one; close() (or finish()) ends the zlib stream.
 */
package com.jcraft.jzlib;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ZOutputStream extends FilterOutputStream {
    private final ZStream z = new ZStream();
    private final byte[] buf = new byte[4096];
    private boolean finished;

    public ZOutputStream(OutputStream out, int level) {
        super(out);
        z.deflateInit(level);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return;
        z.next_in = b;
        z.next_in_index = off;
        z.avail_in = len;
        deflate(JZlib.Z_NO_FLUSH);
    }

    private int deflate(int flush) throws IOException {
        int err;
        do {
            z.next_out = buf;
            z.next_out_index = 0;
            z.avail_out = buf.length;
            err = z.deflate(flush);
            if (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END)
                throw new IOException("deflating: " + z.msg);
            out.write(buf, 0, buf.length - z.avail_out);
        } while (z.avail_in > 0 || z.avail_out == 0);
        return err;
    }

    /** Ends the zlib stream (writes the trailer); the underlying stream stays open. */
    public void finish() throws IOException {
        if (finished)
            return;
        finished = true;
        z.next_in = null;
        z.avail_in = 0;
        deflate(JZlib.Z_FINISH);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            finish();
        } finally {
            z.deflateEnd();
            out.close();
        }
    }
}
