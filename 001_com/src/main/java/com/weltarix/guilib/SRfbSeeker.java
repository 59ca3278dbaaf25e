package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Seeks in a recording with its index (NAME.idx) and contexts (NAME.ctx): the index splits the
 * stamps into blocks of one interval, each with the offset of its first packet in NAME and of its
 * context in NAME.ctx. Without both files, or with a bad one, the seeker is disabled and answers
 * every seek with an end-of-block marker.
 */
public class SRfbSeeker {

	private RandomAccessFile ctx;
	private boolean disabled = true;
	private int interval;
	private long[] rfbPos;
	private long[] ctxPos;
	private int conVerMajor, conVerMinor, idxVerMajor, idxVerMinor;

	public SRfbSeeker(FileInputStream idx, RandomAccessFile ctx) {
		if (idx == null || ctx == null)
			return;
		try {
			DataInputStream d = new DataInputStream(idx);
			byte[] ih = SRfbProto.readIdxFileHeader(d);
			d.readInt(); // maxStamp, read by PlayerServer
			interval = d.readInt();
			int n = (int) ((idx.getChannel().size() - 18) / 16);
			if (interval <= 0 || n <= 0)
				throw new IOException("empty index");
			rfbPos = new long[n];
			ctxPos = new long[n];
			for (int i = 0; i < n; i++) {
				rfbPos[i] = d.readLong();
				ctxPos[i] = d.readLong();
			}
			byte[] ch = new byte[10];
			ctx.seek(0);
			ctx.readFully(ch);
			SRfbProto.checkTag(ch, SRfbProto.CON_FILE_TAG);
			idxVerMajor = ih[8];
			idxVerMinor = ih[9];
			conVerMajor = ch[8];
			conVerMinor = ch[9];
			this.ctx = ctx;
			disabled = false;
		} catch (IOException e) {
			System.err.println("Seeking disabled: " + e.getMessage());
		}
	}

	public boolean disabled() {
		return disabled;
	}

	public void disable() {
		disabled = true;
		if (ctx != null) {
			try {
				ctx.close();
			} catch (IOException e) {
			}
			ctx = null;
		}
	}

	/**
	 * Sends the context of the block holding stamp (the first block before it, the last past the
	 * end) and moves rfb to the block's first packet.
	 */
	public void seek(int stamp, RandomAccessFile rfb, DataOutputStream os) throws IOException {
		seek2(stamp < 0 || disabled ? 0 : stamp / interval, rfb, os);
	}

	/**
	 * The same for block n.
	 */
	public void seek2(int n, RandomAccessFile rfb, DataOutputStream os) throws IOException {
		if (disabled) {
			os.write(-2);
			os.write(new byte[] { -1, -1, -2 });
			os.writeInt(-2);
			os.flush();
			return;
		}
		int i = Math.max(0, Math.min(n, rfbPos.length - 1));
		ctx.seek(ctxPos[i]);
		byte[] header = new byte[8];
		ctx.readFully(header);
		int len = BytesConverter.bytes_2_int24(Arrays.copyOfRange(header, 1, 4));
		byte[] body = new byte[len];
		ctx.readFully(body);
		os.write(header);
		os.write(body);
		os.flush();
		rfb.seek(rfbPos[i]);
	}

	public int getConFileVerMajor() {
		return conVerMajor;
	}

	public int getConFileVerMinor() {
		return conVerMinor;
	}

	public int getIdxFileVerMajor() {
		return idxVerMajor;
	}

	public int getIdxFileVerMinor() {
		return idxVerMinor;
	}
}
