/*
 * Stand-in for com.jcraft.jzlib.ZInputStream of the state-saving build of jzlib: an InputStream
 * that inflates a zlib stream read from another one. The end of the underlying stream ends it,
 * also when the zlib stream stops at a flush point, so that saveState can carry it on in a new
 * ZInputStream.
 */
package com.jcraft.jzlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZInputStream extends InputStream {
    private final InputStream in;
    private final ZStream z = new ZStream();
    private final byte[] buf = new byte[4096];
    private boolean eof;

    public ZInputStream(InputStream in) {
        this.in = in;
        z.inflateInit();
        z.next_in = buf;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        z.next_out = b;
        z.next_out_index = off;
        z.avail_out = len;
        while (true) {
            if (z.avail_in == 0 && !eof) {
                int n = in.read(buf);
                if (n == -1) {
                    eof = true;
                } else {
                    z.next_in_index = 0;
                    z.avail_in = n;
                }
            }
            int err = z.inflate(JZlib.Z_NO_FLUSH);
            int n = len - z.avail_out;
            if (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END)
                throw new IOException("inflating: " + z.msg);
            if (n > 0)
                return n;
            if (err == JZlib.Z_STREAM_END || (eof && z.avail_in == 0))
                return -1;
        }
    }

    @Override
    public void close() throws IOException {
        z.inflateEnd();
        in.close();
    }

    /** Writes the inflater state (see ZStream.saveState). */
    public void saveState(OutputStream os) throws IOException {
        z.saveState(os);
    }

    /** Resumes inflating from a state written by saveState. */
    public void restoreState(InputStream is) throws IOException {
        z.restoreState(is);
    }
}
