/*
 * Compresses the file in args[0] twice through one deflate stream, writing the first pass to
 * args[1] plus ".1" and the second to args[1] plus ".2". The stream is not reset between passes,
 * so the second file continues the compressed stream begun in the first. Each pass ends with a
 * partial flush on empty input, which pushes out pending bytes so each file ends on a flush
 * boundary.
 */
package test;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DeflateMultipleTest {
    static void deflateBlock(ZStream z, int flush, byte[] b, int len,
            OutputStream out) throws Exception {
        int err;
        byte[] buf = new byte[4096];

        z.next_in = b;
        z.next_in_index = 0;
        z.avail_in = len;
        // Repeat while input remains or the 4096-byte buffer came back full, since a full buffer
        // can leave deflate output still pending.
        do {
            z.next_out = buf;
            z.next_out_index = 0;
            z.avail_out = buf.length;
            err = z.deflate(flush);
            if (err != JZlib.Z_OK)
                throw new Exception("deflate error: " + z.msg);
            out.write(buf, 0, buf.length - z.avail_out);
        } while (z.avail_in > 0 || z.avail_out == 0);
    }

    public static void main(String[] args) throws Exception {
        int flush = JZlib.Z_PARTIAL_FLUSH;
        byte[] buf = new byte[4096];
        File f = new File(args[0]);
        FileInputStream fis;
        FileOutputStream fos;
        int len;
        ZStream z = new ZStream();
        z.deflateInit(JZlib.Z_DEFAULT_COMPRESSION);
        fis = new FileInputStream(f);
        fos = new FileOutputStream(args[1] + ".1");
        while ((len = fis.read(buf)) > 0) {
            deflateBlock(z, JZlib.Z_NO_FLUSH, buf, len, fos);
        }
        deflateBlock(z, flush, buf, 0, fos);
        fos.close();
        fis.close();
        fis = new FileInputStream(f);
        fos = new FileOutputStream(args[1] + ".2");
        while ((len = fis.read(buf)) > 0) {
            deflateBlock(z, JZlib.Z_NO_FLUSH, buf, len, fos);
        }
        deflateBlock(z, flush, buf, 0, fos);
        fos.close();
        fis.close();
    }
}
