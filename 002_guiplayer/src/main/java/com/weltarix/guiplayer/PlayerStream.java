/*
 * Reads the player server's packet stream and sends one-byte commands back over cmd_channel.
 * Outside block reading, a header read with no packet length pending first sends a Read command,
 * so the server writes one packet. After startBlockReading, headers arrive without requests until
 * the end-of-block marker clears the flag.
 */
package com.weltarix.guiplayer;

import com.weltarix.guilib.SRfbInputStream;
import com.weltarix.guilib.util.EOBException;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PlayerStream extends SRfbInputStream {

    DataOutputStream cmd_channel;
    boolean block_reading = false;

    public PlayerStream(Socket socket) throws IOException {
        super(new BufferedInputStream(socket.getInputStream()));
        cmd_channel = new DataOutputStream(socket.getOutputStream());
    }

    public PlayerStream(InputStream in, OutputStream out) throws IOException {
        super(new BufferedInputStream(in));
        cmd_channel = new DataOutputStream(out);
    }
    
    public void readHeader() throws IOException {
        if (!block_reading && getPacket_len() <= 0) {
            cmd_channel.writeByte(PlayerProto.Player_Cmd_Read);
            cmd_channel.flush();
        }
        try {
            // EOBException may be thrown when block_reading
            super.readHeader(); 
        } catch (EOBException e) {
            // The end-of-block marker carries no packet, so the mode drops back to single reads
            // and the retry takes the request-per-packet path.
            block_reading = false;
            readHeader();
        }
    }

    public void startBlockReading() {
        block_reading = true;
    }

    public boolean endOfBlockReading() {
        return !block_reading;
    }


    public void close() throws IOException {
        super.close();
        cmd_channel.close();
    }
}
