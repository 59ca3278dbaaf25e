/*
 * Checks the rules the player rests on. It drives the library on hand-built packet streams and on
 * recordings that RecordingWriter generates into a class-wide temporary folder. The helpers open,
 * play and screen work on one stream in that order: open consumes the session header, play reads
 * packets up to a stamp, and screen reads the canvas. straight chains them from the file start to
 * give the reference screen that a seek must reproduce.
 */
package com.weltarix.guiplayer;

import static org.junit.Assert.*;

import com.weltarix.guilib.KeyMouseEventParser;
import com.weltarix.guilib.SRfbCanvas;
import com.weltarix.guilib.SRfbInputStream;
import com.weltarix.guilib.SRfbProto;
import com.weltarix.guilib.SRfbSeeker;
import com.weltarix.guilib.SessionInfo;
import com.weltarix.guilib.util.EOBException;
import com.weltarix.guilib.util.FileController;
import com.weltarix.guilib.util.RAFInputStream;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the player rests on: the packet layer, the seeker, contexts, the input words.
 */
public class PlayerRulesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Generates the file only if none of that name exists, so a name reused with another length
	 * keeps its first recording.
	 */
	static String recording(String name, int seconds, boolean index) throws Exception {
		String f = new File(tmp.getRoot(), name).getPath();
		if (!new File(f).exists())
			RecordingWriter.write(f, seconds, index);
		return f;
	}

	/**
	 * Type byte, 3-byte big-endian length, 4-byte stamp. header(d, -2, -2, -2) gives FE FF FF FE
	 * FF FF FF FE, the end-of-block marker, and -1 throughout gives the end-of-file marker.
	 */
	static void header(DataOutputStream d, int type, int len, int stamp) throws Exception {
		d.write(type);
		d.write(new byte[] { (byte) (len >> 16), (byte) (len >> 8), (byte) len });
		d.writeInt(stamp);
	}

	@Test
	public void packetLayerMarkersAndReadPacketKeepsAnUnreadPacket() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		header(d, 2, 3, 100);
		d.writeBytes("abc");
		header(d, 3, 2, 200);
		d.writeBytes("de");
		header(d, -2, -2, -2);
		header(d, 2, 1, 300);
		d.writeBytes("f");
		header(d, -1, -1, -1);
		SRfbInputStream in = new SRfbInputStream(new ByteArrayInputStream(b.toByteArray()));
		SRfbProto p = new SRfbProto(in);

		p.readPacket();
		p.readPacket(); // nothing read of it yet: kept
		assertEquals(Arrays.asList(2, 3, 100), Arrays.asList(p.getPacketType(), p.getPacketLength(), p.getPacketStamp()));
		assertEquals('a', p.getIn().read());
		p.readPacket(); // "bc" skipped
		assertEquals(200, p.getPacketStamp());
		assertEquals('d', p.getIn().read());
		// One byte, 'e', remains, and the next readPacket skips it before it meets the marker.
		assertEquals(1, in.getPacket_len());
		try {
			p.readPacket();
			fail("end-of-block marker");
		} catch (EOBException e) {
			assertEquals(-2, p.getPacketStamp());
		}
		byte[] f = new byte[1];
		p.readFully(f); // a read past a packet reads the next header
		assertEquals(300, p.getPacketStamp());
		assertEquals('f', f[0]);
		try {
			p.readPacket();
			fail("end-of-file marker");
		} catch (EOFException e) {
			assertEquals(-1, p.getPacketStamp());
		}
	}

	@Test
	public void seekerSendsTheContextOfTheBlockHoldingTheStampOrAnEobWhenDisabled() throws Exception {
		String f = recording("seek", 10, true);
		FileController fc = new FileController(f);
		RandomAccessFile rfb = fc.getRFBFile();
		SRfbSeeker seeker = new SRfbSeeker(fc.getIDXFileStream(), fc.getCTXFile());
		assertFalse(seeker.disabled());
		assertEquals(1, seeker.getIdxFileVerMajor());
		// stamp -> stamp of the context sent and of the packet NAME is moved to
		int[][] cases = { { 5000, 4000 }, { 0, 0 }, { 7999, 4000 }, { 99000, 8000 }, { -5, 0 } };
		for (int[] c : cases) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			seeker.seek(c[0], rfb, new DataOutputStream(out));
			DataInputStream ctx = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(5, ctx.readByte());
			int len = ctx.readUnsignedByte() << 16 | ctx.readUnsignedShort();
			assertEquals("context stamp for " + c[0], c[1], ctx.readInt());
			// The answer is a single type 5 packet whose length covers all the rest of the output.
			assertEquals(out.size(), 8 + len);
			// Peeks at the stamp of the packet the file now points at, which must lie within one
			// 250 ms step of the block start, then goes back.
			long pos = rfb.getFilePointer();
			rfb.skipBytes(4);
			int stamp = rfb.readInt();
			assertTrue("first packet of the block for " + c[0], stamp >= c[1] && stamp < c[1] + 250);
			rfb.seek(pos);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// seek2 takes a block number, and the stamp field sits at byte 4 of the answer.
		seeker.seek2(1, rfb, new DataOutputStream(out));
		assertEquals(4000, intAt(out.toByteArray(), 4));

		// Null index and context streams disable the seeker: it answers with the end-of-block
		// marker and leaves the file pointer where it was.
		SRfbSeeker off = new SRfbSeeker(null, null);
		out.reset();
		rfb.seek(12);
		off.seek(5000, rfb, new DataOutputStream(out));
		assertTrue(off.disabled());
		assertArrayEquals(new byte[] { -2, -1, -1, -2, -1, -1, -1, -2 }, out.toByteArray());
		assertEquals(12, rfb.getFilePointer());
		assertEquals(0, off.getConFileVerMajor());
		rfb.close();
	}

	private static int intAt(byte[] b, int off) {
		return java.nio.ByteBuffer.wrap(b, off, 4).getInt();
	}

	/**
	 * Reads the session header of a recording stream and returns a canvas on it.
	 */
	static SRfbCanvas open(SRfbProto p) throws Exception {
		// The reads follow the order of the recording header, and the canvas is set on the
		// protocol object before any packet is processed.
		p.readSRfbHeader();
		p.readSessionInfo(new SessionInfo());
		p.readVersionMsg();
		p.readServerInit();
		SRfbCanvas c = new SRfbCanvas(p, 0, 0);
		p.setCanvas(c);
		return c;
	}

	/**
	 * Processes packets as Controller does, up to (not including) stamp, or to the end.
	 */
	static void play(SRfbProto p, SRfbInputStream in, SRfbCanvas c, int stamp) throws Exception {
		// The packet that reaches the limit has its header read but is left unprocessed. Type 2
		// goes to the canvas and type 3 to client-message handling; other types are skipped by the
		// next readPacket. Only the end-of-file marker ends the loop without an exception.
		try {
			while (true) {
				p.readPacket();
				if (p.getPacketStamp() >= stamp)
					return;
				if (p.getPacketType() == 2)
					c.processNormalProtocol();
				else if (p.getPacketType() == 3)
					in.process_client_message();
			}
		} catch (EOFException e) {
		}
	}

	static int[] screen(SRfbCanvas c) {
		BufferedImage img = (BufferedImage) c.getMemImage();
		return img.getRGB(0, 0, RecordingWriter.W, RecordingWriter.H, null, 0, RecordingWriter.W);
	}

	/** The screen of a recording played from its start up to stamp. */
	static int[] straight(String f, int stamp) throws Exception {
		SRfbInputStream in = new SRfbInputStream(new BufferedInputStream(new FileInputStream(f)));
		SRfbProto p = new SRfbProto(in);
		SRfbCanvas c = open(p);
		play(p, in, c, stamp);
		in.close();
		return screen(c);
	}

	@Test
	public void contextRestoresTheScreenAndTheZrleStreamMidRecording() throws Exception {
		String f = recording("ctx", 14, true);
		FileController fc = new FileController(f);
		RandomAccessFile rfb = fc.getRFBFile();
		SRfbSeeker seeker = new SRfbSeeker(fc.getIDXFileStream(), fc.getCTXFile());
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		seeker.seek(9000, rfb, new DataOutputStream(answer)); // block 2, ZRLE under way
		// what the player reads: the file header and session header, then the seek's answer and
		// the packets from the block on
		byte[] head = new byte[(int) seekerFirstBlock(f)];
		new DataInputStream(new FileInputStream(f)).readFully(head);
		InputStream stream = new SequenceInputStream(new ByteArrayInputStream(head),
				new SequenceInputStream(new ByteArrayInputStream(answer.toByteArray()), new RAFInputStream(rfb)));
		SRfbInputStream in = new SRfbInputStream(new BufferedInputStream(stream));
		SRfbProto p = new SRfbProto(in);
		SRfbCanvas c = open(p);
		// loadContext consumes the type 5 packet, so the current stamp becomes the context's 8000.
		assertTrue(c.loadContext());
		assertEquals(8000, p.getPacketStamp());
		assertArrayEquals(straight(f, 8000), screen(c));
		// Matching the full play to the end requires the restored zlib state to continue the ZRLE
		// stream that the context cut into.
		play(p, in, c, Integer.MAX_VALUE);
		assertArrayEquals(straight(f, Integer.MAX_VALUE), screen(c));

		// the end-of-block answer of a disabled seeker loads nothing
		SRfbInputStream eob = new SRfbInputStream(new ByteArrayInputStream(new byte[] { -2, -1, -1, -2, -1, -1, -1, -2 }));
		SRfbProto q = new SRfbProto(eob);
		SRfbCanvas d = new SRfbCanvas(q, 0, 0);
		assertFalse(d.loadContext());
		assertEquals(-2, q.getPacketStamp());
	}

	/** The offset of block 0 in NAME: the end of the session header packets. */
	static long seekerFirstBlock(String f) throws Exception {
		// The index starts with 8 magic bytes, 2 version bytes, the last stamp and the interval,
		// 18 bytes in all; the next long is block 0's offset.
		DataInputStream idx = new DataInputStream(new FileInputStream(f + ".idx"));
		idx.skipBytes(18);
		long pos = idx.readLong();
		idx.close();
		return pos;
	}

	@Test
	public void parserWordsForMasksAndKeys() {
		KeyMouseEventParser k = new KeyMouseEventParser();
		List<String> words = new ArrayList<>();
		// Bits 1, 2 and 4 are left, middle and right, and 8 and 16 are wheel up and down, each
		// judged against the previous mask. A repeated mask gives nothing, 0 after 5 releases two
		// buttons, and a wheel bit alone is no button event.
		for (int mask : new int[] { 1, 1, 5, 0, 2, 8, 0, 16 }) {
			k.pushMouseMask(mask);
			words.add(k.getButtonEventString() + "/" + k.getWheelEventString() + "/" + k.hasButtonEvent());
		}
		assertEquals(Arrays.asList("left-button-down/null/true", "null/null/false", "right-button-down/null/true",
				"left-button-up, right-button-up/null/true", "middle-button-down/null/true",
				"middle-button-up/wheel-up/true", "null/null/false", "null/wheel-down/false"), words);
		k.pushMouseMask(5);
		assertTrue(k.hasLeftButtonDownEvent() && k.hasRightButtonDownEvent() && !k.hasMiddleButtonDownEvent());
		k.pushMouseMask(4);
		assertTrue(k.hasLeftButtonUpEvent() && !k.hasRightButtonUpEvent());
		// reset forgets the previous mask, so 4 reads as a fresh right press though right was
		// already down.
		k.reset();
		k.pushMouseMask(4);
		assertTrue(k.hasRightButtonDownEvent());

		words.clear();
		// Modifier keysyms get a star, a Latin-1 value prints as its character, and an unnamed one
		// prints as hex.
		for (int sym : new int[] { 'a', 'Z', ' ', 0xFF0D, 0xFF08, 0xFFC2, 0xFFE1, 0xFFE3, 0xFFEA, 0xFF51, 0xE9, 0x1234 }) {
			k.pushKey(sym);
			words.add(k.getKeyString() + (k.isModifyKey() ? "*" : ""));
		}
		assertEquals(Arrays.asList("a", "Z", "Space", "Return", "BackSpace", "F5", "Shift*", "Ctrl*", "Alt*", "Left",
				"\u00e9", "0x1234"), words);
	}

	@Test
	public void echoListKeepsTheNewestLineInSightWhateverItsSize() {
		KeyMouseEventListCanvas none = new KeyMouseEventListCanvas(0, null);
		// Even a buffer of 0 keeps one line.
		none.setBufferSize(0);
		none.pushKey(0, 1, 'a');
		none.pushKey(0, 1, 'b');
		assertEquals(1, none.echoBuf.size());

		KeyMouseEventListCanvas big = new KeyMouseEventListCanvas(0, null);
		big.setBufferSize(200); // more lines than the 1600-pixel image holds
		// 150 lines exceed the image height, so an unchanged image after another push would mean
		// the newest line was drawn off the image.
		for (int i = 0; i < 150; i++)
			big.pushKey(0, 1, 'a' + i % 26);
		int[] before = echoImage(big);
		big.pushKey(0, 1, 'Z');
		assertFalse("the newest line drawn", Arrays.equals(before, echoImage(big)));
	}

	static int[] echoImage(KeyMouseEventListCanvas c) {
		return ((BufferedImage) c.memImage).getRGB(0, 0, 300, 1600, null, 0, 300);
	}
}
