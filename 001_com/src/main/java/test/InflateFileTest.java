/*
 * Times a compress-and-read-back round trip: args[0] is written through a ZOutputStream to
 * /tmp/jztest, then that file is read back through a ZInputStream. For each phase it prints the
 * elapsed milliseconds and then the number of bytes counted, which is input bytes for the first
 * phase and bytes returned by the read stream for the second.
 */
package test;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class InflateFileTest {
    public static void main(String[] args) throws Exception {
        byte[] buf = new byte[4096];
        int len;

        FileInputStream fis = new FileInputStream(args[0]);
        int count = 0;
        long t1 = System.currentTimeMillis();
        FileOutputStream fos = new FileOutputStream("/tmp/jztest");
        ZOutputStream zos = new ZOutputStream(fos, JZlib.Z_DEFAULT_COMPRESSION);
        while ((len = fis.read(buf)) > 0) {
            count += len;
            zos.write(buf, 0, len);
        }
        // Closing here ends the compressed data before the file is reopened for reading.
        zos.close();
        fis.close();
        long t2 = System.currentTimeMillis();
        System.out.println(t2 - t1);
        System.out.println(count);

        count = 0;
        t1 = System.currentTimeMillis();
        FileInputStream fis2 = new FileInputStream("/tmp/jztest");
        ZInputStream zis = new ZInputStream(fis2);
        while ((len = zis.read(buf)) > 0) {
            count += len;
        }
        zis.close();
        t2 = System.currentTimeMillis();
        System.out.println(t2 - t1);
        System.out.println(count);
    }
}
