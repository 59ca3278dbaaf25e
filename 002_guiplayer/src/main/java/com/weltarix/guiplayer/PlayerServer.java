package com.weltarix.guiplayer;

import com.weltarix.guilib.SRfbProto;
import com.weltarix.guilib.SRfbSeeker;
import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.FileController;
import com.weltarix.guilib.util.RAFInputStream;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Plays a recording file to one client. Each command is one byte, read in a loop until Close.
 */
public class PlayerServer {
    
    RandomAccessFile rfb;
    DataInputStream is;
    DataOutputStream os;
    FileInputStream idxfis;
    RandomAccessFile idxrafs;
    RandomAccessFile ctxrafs;
    SRfbSeeker seeker;
    
     /**
      * fp_reset is the file pointer of the starting position of rfb file (after the header).
      */
     long fp_reset;
     boolean closed;
     
    public PlayerServer(String file, Socket socket) throws IOException {
        FileController frfb = new FileController(file, true);        
        rfb = frfb.getRFBFile();
        is   = new DataInputStream(socket.getInputStream());
        os   = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        closed = false; 
        
        createSeeker(frfb);
    }
    
    public PlayerServer(String file, InputStream in, OutputStream out) throws IOException {
        FileController frfb = new FileController(file);        
        rfb = frfb.getRFBFile();
        is   = new DataInputStream(in);
        os   = new DataOutputStream(new BufferedOutputStream(out));
        closed = false; 
        
        createSeeker(frfb);
    }

    /**
     * If any of the three IDX/CTX files fails to open, those already open are closed and all three
     * are left null; the seeker is built in either case.
     */
    protected void createSeeker(FileController file) {
        try {
            idxfis = file.getIDXFileStream();
            idxrafs = file.getIDXFile();
            ctxrafs = file.getCTXFile();
        } catch (IOException e) {
            if (idxfis != null) try { idxfis.close(); } catch (IOException e2) {}
            if (idxrafs != null) try { idxrafs.close(); } catch (IOException e2) {}
            idxfis = null;
            idxrafs = null;
            ctxrafs = null;
        } finally {
            this.seeker = new SRfbSeeker(idxfis, ctxrafs);
        }
    }
    
    public void run() throws Exception {
        
        // Writes the SRfb Header to begin the channel
        os.write(SRfbProto.readSRfbFileHeader(new RAFInputStream(rfb)));
        // Writes the SRfb.con and SRfb.idx file header
        write_file_header("SRFB.CON", seeker.getConFileVerMajor(), seeker.getConFileVerMinor());
        write_file_header("SRFB.IDX", seeker.getIdxFileVerMajor(), seeker.getIdxFileVerMinor());
        
        /**
         * minStamp and maxStamp provide the minimal and maximal packet stamp
         */
        int minStamp = peekTheMinStamp();
        os.writeInt(minStamp);
        int maxStamp = peekTheMaxStamp();
        os.writeInt(maxStamp);
        os.flush();
      
        // Record the position of which reset should reset to.
        fp_reset = rfb.getFilePointer();
        
        while (!closed) {
            // Unknown command bytes are ignored. The end of the command stream ends the loop with
            // an EOFException.
            switch (is.readByte()) {
                case PlayerProto.Player_Cmd_Read:
                    read();
                    break;
                case PlayerProto.Player_Cmd_Read2:
                    read2(is.readInt());
                    break;
                case PlayerProto.Player_Cmd_Seek:
                    seeker.seek(is.readInt(), rfb, os);
                    break;
                case PlayerProto.Player_Cmd_Seek2:
                    seeker.seek2(is.readInt(), rfb, os);
                    break;
                case PlayerProto.Player_Cmd_Reset:
                        // Only repositions the file; nothing is sent back.
                        rfb.seek(fp_reset);
                    break;
                case PlayerProto.Player_Cmd_Close:
                        close();
                    break;
            }
        }
    }
    
    private void write_file_header(String tag, int ver_major, int ver_minor) throws Exception {
        // Tag bytes followed by one byte each for major and minor version, e.g. 10 bytes for
        // "SRFB.CON".
        byte[] header = new byte[tag.length()+2];
        System.arraycopy(tag.getBytes(), 0, header, 0, tag.length());
        header[tag.length()+0] = (byte) ver_major;
        header[tag.length()+1] = (byte) ver_minor;
        os.write(header);
    }

    private int readInt24() throws IOException {
        byte[] int24bytes = new byte[3];
        rfb.readFully(int24bytes);
        return BytesConverter.bytes_2_int24(int24bytes);
    }
    
    /**
     * Peek the minimum packet stamp: the stamp of the first packet of
     * type 3, 2 or 5, scanning 20 packets at most; 0 if none is found.
     */
    private int peekTheMinStamp() throws IOException {
        int tries = 0;
        int stamp = 0; 
        long fp_old = rfb.getFilePointer();
        try {
            // Scans at most 20 packets.
            while (tries++ < 20) {
                read_header();
                
                if (packet_type == 3 ||
                    packet_type == 2 ||
                    packet_type == 5) {
                    return packet_stamp;
                }
                rfb.seek(rfb.getFilePointer() + packet_len); // We skip whatever the package's body may be
            }
        } catch (Exception e) {
            System.err.println("PlayerServer.peekTheMinStamp() Exception: "+ e.getMessage());
        } finally {
            // Runs on the return above too, so the scan never moves the playback position.
            rfb.seek(fp_old); // time to return
        }
        return stamp;
    }
    /**
     * Packet header is 8 bytes: 1 type, 3 length, 4 stamp. restore_header steps back over exactly
     * that.
     */
    private int packet_type=0, packet_len=0, packet_stamp=0;
    private void restore_header() throws IOException {
        long fp = rfb.getFilePointer();
        rfb.seek(fp - 8);
    }
    private void read_header() throws IOException {
        packet_type  = rfb.readByte();
        packet_len   = readInt24();
        packet_stamp = rfb.readInt();
    }
    private void write_header() throws IOException {
        os.write(packet_type);
        os.write(BytesConverter.int24_2_bytes(packet_len));
        os.writeInt(packet_stamp);
    }
    private void write_eof() throws IOException {
        // End-of-file marker: every header field is -1. End-of-block below uses -2.
        os.write(-1);
        os.write(BytesConverter.int24_2_bytes(-1));
        os.writeInt(-1);
    }
    private void write_eob() throws IOException {
        os.write(-2);
        os.write(BytesConverter.int24_2_bytes(-2));
        os.writeInt(-2);
    }

    private void read_write_rfb() throws IOException {
        // Copies the body in chunks of up to 4096 bytes, e.g. 10000 → 4096, 4096, 1808.
        if (packet_len > 0) {
            byte[] buffer = new byte[4096];
            int left = packet_len, size = 0;
            while ((left -= size) > 0) {
                if ((size = rfb.read(buffer, 0, Math.min(left, buffer.length))) == -1)
                    throw new EOFException();
                os.write(buffer, 0, size);
            }
        }                        
    }
    private int peekTheMaxStamp() throws IOException {
        
        // The first int after the IDX header is taken as the stored maximum stamp.
        if (idxfis == null || seeker.disabled())
            return 0;
        
        int maxstamp = 0;
        try {
            idxfis.reset();
            SRfbProto.readIdxFileHeader(idxfis);
            
            DataInputStream dis = new DataInputStream(idxfis);
            maxstamp = dis.readInt();
        } catch (Exception e) {
            maxstamp = 0;
            e.printStackTrace();
        }
        // Without a stored maximum stamp, retrieve it by scanning the packets
        // of the RFB file, starting from the last indexed block if there is one.
        if (maxstamp <= 0 && idxrafs != null) {
            long fp = rfb.getFilePointer(); // Save the current position
            try {
                long fileLength  = rfb.length();
                long indexLength = idxrafs.length();
                // With a large enough index, scanning starts at the file position stored 16 bytes
                // before its end. Otherwise it starts at the current position.
                if (indexLength >= 34)
                {
                    // We read from the last block
                    idxrafs.seek(indexLength - 16); // step backward as much as one block
                    long lastBlockBpos = idxrafs.readLong();
                    rfb.seek(lastBlockBpos);
                }
                // The last packet's stamp is taken as the maximum.
                while (rfb.getFilePointer() < fileLength) {
                    read_header();
                    maxstamp = packet_stamp;
                    rfb.skipBytes(packet_len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            rfb.seek(fp);
        }
        // idxrafs is closed here after either path.
        if (idxrafs != null) {
            try {
                idxrafs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return maxstamp;
    }
    /**
     * Send packets until one reaches the asked stamp, then an EndOfBlock tag
     */
    private void read2(int stamp) throws IOException {
        // Sends every packet stamped below the target. The first packet at or past it is pushed
        // back for the next read. For example, stamps 10, 20, 30 with target 25 send 10 and 20.
        do {
            try {
                read_header();
                if (packet_stamp >= stamp) {
                    restore_header();
                    break;
                }
            } catch (IOException e) {
                /**
                 * Reach the end of the player stream or encountered some error:
                 *   Add an EndOfBlock tag in the stream to notify
                 *   the player stream to flush out the data
                 */
                write_eob();
                os.flush();
                // If it's an EOF, then good; otherwise however, we must notify the
                // main thread that the error has been encountered.
                if (e instanceof EOFException) {
                    // A read error still ends the block, so the client's block reading finishes.
                    // Only non-EOF errors are rethrown.
                    return;
                } else {
                    throw e; // We must let the main thread know it fails.
                }
            }
            write_header();
            read_write_rfb();
            os.flush();
        } while (packet_stamp < stamp);
        write_eob();
        os.flush();
    }
    /**
     * Read a frame
     * @throws IOException
     */
    void read() throws IOException {
        try {
            // Sends one packet, or the end-of-file marker when no header can be read.
            read_header();
        } catch (IOException e) {
            write_eof();
            os.flush();
            if (e instanceof EOFException) {
                return;
            } else {
                throw e; // We must let the main thread know it fails.
            }
        }
        write_header();
        read_write_rfb();
        os.flush();
    }
    
    /**
     * Return true if we are in a EOS condition
     */
    boolean EOF() {
        try {
            return rfb.length() == rfb.getFilePointer();
        } catch (IOException e) {
            // A failing length or position query counts as end of file.
            return true;
        }
    }
  
    void close() {
        // Each close is separate, so one failure does not skip the rest. os is flushed before it
        // is closed.
        try { rfb.close(); }          catch (IOException e)  {}
        try { is.close(); }           catch (IOException e)  {}    
        try { os.flush(); os.close(); } catch (IOException e)  {}
        seeker.disable();
        closed = true;        
    }
    
    /**
     * Serves on the port given as first argument, or over stdin/stdout
     * when the first argument is not a port number.
     */
    public static void main(String[] argv) throws Exception {
        PlayerServer rp;
        try {
            // A numeric first argument is a port with the file in argv[1]; only one connection is
            // accepted. Otherwise argv[0] is the file, served over stdin/stdout.
            int port = Integer.parseInt(argv[0]);
            ServerSocket listener = new ServerSocket(port);
            Socket given = listener.accept(); 
            rp = new PlayerServer(argv[1], given);
        } catch (NumberFormatException e) {
            FileInputStream in = new FileInputStream(FileDescriptor.in);
            FileOutputStream out = new FileOutputStream(FileDescriptor.out);
            rp = new PlayerServer(argv[0], in, out);
        }
        rp.run();
    }
}
