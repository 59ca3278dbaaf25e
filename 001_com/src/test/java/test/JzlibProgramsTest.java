/*
 * Runs the jzlib sample programs through their main methods on about 300 000 bytes of generated
 * text and checks that each restores the text byte for byte. makeText writes the same words from a
 * Random seeded with 7, so every run uses the same input. After the stream and file programs
 * finish, SftpSessionTest.isOpen checks that their files are no longer held open.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import com.weltarix.sftp.server.SftpSessionTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JzlibProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String in;
    private byte[] text;

    private void makeText() throws Exception {
        StringBuilder sb = new StringBuilder();
        Random r = new Random(7);
        String[] words = {"alpha", "beta", "gamma", "stream", "flush", "window", "rectangle"};
        // Appends word, number and separator until at least 300 000 chars are written; about one
        // separator in nine is a newline. All of it is ASCII, so the byte count equals the char
        // count.
        while (sb.length() < 300_000)
            sb.append(words[r.nextInt(words.length)]).append(r.nextInt(1000)).append(r.nextInt(9) == 0 ? '\n' : ' ');
        text = sb.toString().getBytes("UTF-8");
        in = tmp.newFile("in.txt").getPath();
        Files.write(new File(in).toPath(), text);
    }

    private void assertText(String path) throws Exception {
        assertArrayEquals(path, text, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deflateInflateInnerAndStreamRestore() throws Exception {
        makeText();
        String out = tmp.getRoot() + "/out", res = tmp.getRoot() + "/res", st = tmp.getRoot() + "/st";
        // The deflate program writes out.1 and out.2, and the inflate program restores them as
        // res.1 and res.2.
        DeflateMultipleTest.main(new String[] {in, out});
        InflateMultipleTest.main(new String[] {out, res});
        assertText(res + ".1");
        assertText(res + ".2");
        // RES.2 again, from the state saved after .1 and OUT.2 alone
        new File(res + ".2").delete();
        InflateInnerTest.main(new String[] {out, res});
        assertText(res + ".2");
        InflateStreamTest.main(new String[] {out, st});
        assertText(st + ".1");
        assertText(st + ".2");
        // The stream program must have closed its output file by the time main returns.
        assertFalse(SftpSessionTest.isOpen(new File(st + ".1")));
    }

    @Test
    public void fileRoundTripCountsAgree() throws Exception {
        makeText();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Captures the program's standard output, restoring it even if main throws.
        System.setOut(new PrintStream(bos, true));
        try {
            InflateFileTest.main(new String[] {in});
        } finally {
            System.setOut(old);
        }
        assertFalse(SftpSessionTest.isOpen(new File(in)));
        // The output splits into four whitespace-separated tokens; the second and fourth must both
        // equal the text's byte count.
        String[] lines = bos.toString().trim().split("\\s+");
        assertEquals(4, lines.length);
        assertEquals(String.valueOf(text.length), lines[1]);
        assertEquals(lines[1], lines[3]);
    }
}
