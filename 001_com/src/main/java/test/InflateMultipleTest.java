/*
 * Inflates args[0] plus ".1" and then args[0] plus ".2" with one inflate stream, writing the
 * results to args[1] plus ".1" and ".2". The stream is not reset, so the second part is decoded as
 * a continuation of the first, matching the two outputs of DeflateMultipleTest. After each part,
 * saveState writes the stream's state, compressed through a ZOutputStream, to the ".1s" or ".2s"
 * file; InflateInnerTest reloads the ".1s" snapshot.
 */
package test;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZOutputStream;
import com.jcraft.jzlib.ZStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class InflateMultipleTest {
  static void inflateBlock(ZStream z, int flush, byte[] b, int len,
      OutputStream out) throws Exception {
    int err;
    byte[] buf = new byte[4096];

    z.next_in = b;
    z.next_in_index = 0;
    z.avail_in = len;
    // Loop until the input is used up and a pass leaves free output space, so no decoded bytes
    // stay buffered.
    do {
      z.next_out = buf;
      z.next_out_index = 0;
      z.avail_out = buf.length;
      err = z.inflate(flush);
      if (err != JZlib.Z_OK)
        throw new Exception("inflate error: " + z.msg);
      out.write(buf, 0, buf.length - z.avail_out);
    } while (z.avail_in > 0 || z.avail_out == 0);
  }

  public static void main(String[] args) throws Exception {
    int flush = JZlib.Z_FULL_FLUSH;
    byte[] buf = new byte[4096];
    FileInputStream fis;
    OutputStream fos;
    int len;
    ZStream z = new ZStream();
    z.inflateInit();
    fis = new FileInputStream(args[0] + ".1");
    fos = new FileOutputStream(args[1] + ".1");
    while ((len = fis.read(buf)) > 0) {
      inflateBlock(z, JZlib.Z_NO_FLUSH, buf, len, fos);
    }
    fos.close();
    fis.close();
    FileOutputStream ofos = new FileOutputStream(args[1] + ".1s");
    fos = new ZOutputStream(ofos, JZlib.Z_DEFAULT_COMPRESSION);
    z.saveState(fos);
    fos.close();
    fis = new FileInputStream(args[0] + ".2");
    fos = new FileOutputStream(args[1] + ".2");
    while ((len = fis.read(buf)) > 0) {
      inflateBlock(z, JZlib.Z_NO_FLUSH, buf, len, fos);
    }
    fos.close();
    fis.close();
    ofos = new FileOutputStream(args[1] + ".2s");
    fos = new ZOutputStream(ofos, JZlib.Z_DEFAULT_COMPRESSION);
    z.saveState(fos);
    fos.close();
  }
}
