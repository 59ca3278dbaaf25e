/*
 * Stand-in for com.jcraft.jzlib.ZStream of the state-saving build of jzlib. The compression is
 * done by java.util.zip (raw Inflater/Deflater); this class reads and writes the 2-byte zlib
 * header and the Adler-32 trailer itself. A saved inflater state restores the stream at a flush
 * point: it holds the last 32 KiB of output (the dictionary of a new raw Inflater), whether the
 * header was read, and the running Adler-32. deflate turns Z_PARTIAL_FLUSH and
 * Z_SYNC_FLUSH into a sync flush, so every flush point is byte-aligned.
 */
package com.jcraft.jzlib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ZStream {
    private static final int WSIZE = 32768;
    private static final int STATE_VERSION = 1;
    private static final byte[] NONE = new byte[0];

    public byte[] next_in;
    public int next_in_index;
    public int avail_in;

    public byte[] next_out;
    public int next_out_index;
    public int avail_out;

    public String msg;

    private Inflater inflater;
    private Deflater deflater;
    private int headerBytes;      // zlib header bytes read (inflate) or written (deflate), 0..2
    private int trailerBytes;     // Adler-32 trailer bytes read or written, 0..4
    private int cmf;              // first header byte (inflate)
    private int trailer;          // trailer read so far (inflate)
    private int adler = 1;        // Adler-32 of the uncompressed data so far
    private byte[] header;        // deflate: the 2 header bytes
    private final byte[] window = new byte[WSIZE]; // inflate: last output, ring buffer
    private int windowPos;
    private int windowLen;

    public int inflateInit() {
        inflater = new Inflater(true);
        headerBytes = 0;
        trailerBytes = 0;
        trailer = 0;
        adler = 1;
        windowPos = 0;
        windowLen = 0;
        msg = null;
        return JZlib.Z_OK;
    }

    /**
     * Inflates as much as the input and output space allow. Returns Z_OK while the stream goes
     * on (also when a call has nothing to do), Z_STREAM_END once the trailer was read, and
     * Z_DATA_ERROR (msg set) on corrupt data.
     */
    public int inflate(int flush) {
        if (inflater == null)
            return JZlib.Z_STREAM_ERROR;
        while (headerBytes < 2 && avail_in > 0) {
            int b = next_in[next_in_index] & 0xff;
            if (headerBytes == 0 && (b & 0x0f) != 8) {
                msg = "unknown compression method";
                return JZlib.Z_DATA_ERROR;
            }
            if (headerBytes == 1 && ((cmf << 8 | b) % 31 != 0 || (b & 0x20) != 0)) {
                msg = (b & 0x20) != 0 ? "preset dictionary not supported" : "incorrect header check";
                return JZlib.Z_DATA_ERROR;
            }
            cmf = b;
            headerBytes++;
            consumeIn(1);
        }
        if (headerBytes == 2 && trailerBytes == 0 && !inflater.finished()) {
            if (next_in == null)
                inflater.setInput(NONE);
            else
                inflater.setInput(next_in, next_in_index, avail_in);
            try {
                while (avail_out > 0 && !inflater.finished()) {
                    int n = inflater.inflate(next_out, next_out_index, avail_out);
                    if (n == 0)
                        break;
                    addOutput(n);
                }
            } catch (DataFormatException e) {
                msg = e.getMessage();
                consumeIn(avail_in - inflater.getRemaining());
                return JZlib.Z_DATA_ERROR;
            }
            consumeIn(avail_in - inflater.getRemaining());
        }
        if (inflater.finished()) {
            while (trailerBytes < 4 && avail_in > 0) {
                trailer = trailer << 8 | (next_in[next_in_index] & 0xff);
                trailerBytes++;
                consumeIn(1);
            }
            if (trailerBytes < 4)
                return JZlib.Z_OK;
            if (trailer != adler) {
                msg = "incorrect data check";
                return JZlib.Z_DATA_ERROR;
            }
            return JZlib.Z_STREAM_END;
        }
        return JZlib.Z_OK;
    }

    public int inflateEnd() {
        if (inflater != null)
            inflater.end();
        inflater = null;
        return JZlib.Z_OK;
    }

    public int deflateInit(int level) {
        deflater = new Deflater(level, true);
        int flevel = level < 0 || level == 6 ? 2 : level < 2 ? 0 : level < 6 ? 1 : 3;
        int cmf = 0x78;
        int flg = flevel << 6;
        flg += 31 - (cmf << 8 | flg) % 31;
        header = new byte[] {(byte) cmf, (byte) flg};
        headerBytes = 0;
        trailerBytes = 0;
        adler = 1;
        msg = null;
        return JZlib.Z_OK;
    }

    /**
     * Deflates the input; Z_PARTIAL_FLUSH, Z_SYNC_FLUSH and Z_FULL_FLUSH end on a byte boundary
     * (an empty stored block). Returns Z_OK, or Z_STREAM_END once Z_FINISH wrote the trailer.
     */
    public int deflate(int flush) {
        if (deflater == null)
            return JZlib.Z_STREAM_ERROR;
        while (headerBytes < 2 && avail_out > 0)
            putOut(header[headerBytes++]);
        if (avail_out == 0)
            return JZlib.Z_OK;
        if (!deflater.finished()) {
            int mode = flush == JZlib.Z_FULL_FLUSH ? Deflater.FULL_FLUSH
                    : flush == JZlib.Z_NO_FLUSH || flush == JZlib.Z_FINISH ? Deflater.NO_FLUSH
                    : Deflater.SYNC_FLUSH;
            long read = deflater.getBytesRead();
            if (next_in == null)
                deflater.setInput(NONE);
            else
                deflater.setInput(next_in, next_in_index, avail_in);
            if (flush == JZlib.Z_FINISH)
                deflater.finish();
            while (avail_out > 0 && !deflater.finished()) {
                int n = deflater.deflate(next_out, next_out_index, avail_out, mode);
                if (n == 0)
                    break;
                next_out_index += n;
                avail_out -= n;
            }
            int used = (int) (deflater.getBytesRead() - read);
            adler = adler32(adler, next_in, next_in_index, used);
            consumeIn(used);
        }
        if (deflater.finished()) {
            while (trailerBytes < 4 && avail_out > 0)
                putOut((byte) (adler >>> (24 - 8 * trailerBytes++)));
            if (trailerBytes == 4)
                return JZlib.Z_STREAM_END;
        }
        return JZlib.Z_OK;
    }

    public int deflateEnd() {
        if (deflater != null)
            deflater.end();
        deflater = null;
        return JZlib.Z_OK;
    }

    /** Writes the inflater state; valid at a flush point of the compressed stream. */
    public void saveState(OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(STATE_VERSION);
        out.writeByte(headerBytes);
        out.writeInt(adler);
        out.writeInt(windowLen);
        int start = (windowPos - windowLen + WSIZE) % WSIZE;
        int first = Math.min(windowLen, WSIZE - start);
        out.write(window, start, first);
        out.write(window, 0, windowLen - first);
    }

    /** Reads a state written by saveState and resumes inflating from it. */
    public void restoreState(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        if (in.readInt() != STATE_VERSION)
            throw new IOException("unknown zlib state version");
        inflateEnd();
        inflateInit();
        headerBytes = in.readByte();
        adler = in.readInt();
        windowLen = in.readInt();
        if (headerBytes < 0 || headerBytes > 2 || windowLen < 0 || windowLen > WSIZE)
            throw new IOException("corrupt zlib state");
        in.readFully(window, 0, windowLen);
        windowPos = windowLen % WSIZE;
        if (windowLen > 0)
            inflater.setDictionary(window, 0, windowLen);
    }

    private void consumeIn(int n) {
        next_in_index += n;
        avail_in -= n;
    }

    private void putOut(byte b) {
        next_out[next_out_index++] = b;
        avail_out--;
    }

    private void addOutput(int n) {
        adler = adler32(adler, next_out, next_out_index, n);
        int off = next_out_index;
        next_out_index += n;
        avail_out -= n;
        if (n >= WSIZE) {
            off += n - WSIZE;
            n = WSIZE;
        }
        windowLen = Math.min(WSIZE, windowLen + n);
        while (n > 0) {
            int k = Math.min(n, WSIZE - windowPos);
            System.arraycopy(next_out, off, window, windowPos, k);
            windowPos = (windowPos + k) % WSIZE;
            off += k;
            n -= k;
        }
    }

    private static int adler32(int adler, byte[] b, int off, int len) {
        long a = adler & 0xffff;
        long s = (adler >>> 16) & 0xffff;
        while (len > 0) {
            int k = Math.min(len, 5552);
            len -= k;
            while (k-- > 0) {
                a += b[off++] & 0xff;
                s += a;
            }
            a %= 65521;
            s %= 65521;
        }
        return (int) (s << 16 | a);
    }
}
