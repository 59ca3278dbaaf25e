/*
 * Resumes inflation in a fresh stream: the inflate state that InflateMultipleTest saved in args[1]
 * plus ".1s" is loaded into z, then args[0] plus ".2" is inflated into args[1] plus ".2".
 * inflateBlock feeds one input buffer, drains output 4096 bytes at a time and flushes each write.
 */
package test;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class InflateInnerTest {
    static void inflateBlock(ZStream z, int flush, byte[] b, int len,
            OutputStream out) throws Exception {
        int err;
        byte[] buf = new byte[4096];

        z.next_in = b;
        z.next_in_index = 0;
        z.avail_in = len;
        do {
            z.next_out = buf;
            z.next_out_index = 0;
            z.avail_out = buf.length;
            err = z.inflate(flush);
            if (err != JZlib.Z_OK)
                throw new Exception("inflate error: " + z.msg);
            out.write(buf, 0, buf.length - z.avail_out);
            out.flush();
        } while (z.avail_in > 0 || z.avail_out == 0);
    }

    public static void main(String[] args) throws Exception {
        int flush = JZlib.Z_FULL_FLUSH;
        byte[] buf = new byte[4096];
        FileInputStream fis;
        FileOutputStream fos;
        int len;
        ZStream z = new ZStream();
        z.inflateInit();
        fis = new FileInputStream(args[1] + ".1s");
        InputStream zs = new ZInputStream(fis);
        // The state file was written through a ZOutputStream, so it is read back through a
        // ZInputStream that decompresses it as restoreState consumes it.
        z.restoreState(zs);
        zs.close();
        fis = new FileInputStream(args[0] + ".2");
        fos = new FileOutputStream(args[1] + ".2");
        while ((len = fis.read(buf)) > 0) {
            inflateBlock(z, JZlib.Z_NO_FLUSH, buf, len, fos);
        }
        fos.close();
        fis.close();
    }
}
