/*
 * Inflates args[0] plus ".1", saves the ZInputStream's state into memory, then restores it into a
 * new ZInputStream over args[0] plus ".2" so that part decodes as a continuation; the outputs go
 * to args[1] plus ".1" and ".2".
 */
package test;

import com.jcraft.jzlib.ZInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class InflateStreamTest {
  public static void main(String[] args) throws Exception {
    byte[] buf = new byte[4096];
    int len;
    FileInputStream fis = new FileInputStream(args[0] + ".1");
    FileOutputStream fos = new FileOutputStream(args[1] + ".1");
    ZInputStream zs = new ZInputStream(fis);
    while ((len = zs.read(buf)) > 0) {
      fos.write(buf, 0, len);
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The state is taken after the first part has been read to its end and before zs is closed.
    zs.saveState(bos);
    bos.close();
    zs.close();
    fos.close();
    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
    fis = new FileInputStream(args[0] + ".2");
    fos = new FileOutputStream(args[1] + ".2");
    zs = new ZInputStream(fis);
    zs.restoreState(bis);
    while ((len = zs.read(buf)) > 0) {
      fos.write(buf, 0, len);
    }
    fis.close();
    zs.close();
    fos.close();
  }
}
