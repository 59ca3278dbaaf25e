package com.weltarix.guiplayer;

import com.weltarix.guilib.SRfbProto;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Client side of the player protocol. It reads the recording relayed by PlayerServer and sends
 * commands back through PlayerStream.
 */
public class PlayerProto extends SRfbProto {
    
    /**
     * Commands sent from the player to the player server over the command channel.
     */
    static final int Player_Cmd_Read  = 0x01;
    /**
     * Read2, Seek and Seek2 are followed by a 4-byte int argument; Read, Reset and Close have
     * none.
     */
    static final int Player_Cmd_Read2 = 0x02;
    static final int Player_Cmd_Seek  = 0x03;
    static final int Player_Cmd_Seek2 = 0x04;
    static final int Player_Cmd_Reset = 0x05;
    static final int Player_Cmd_Close = 0x06;
    
    /**
     * For accessing the cmd_channel in PlayerStream
     */
    protected PlayerStream ps;

    /**
     * minstamp and maxstamp is the packet stamp range sent by the player server
     */
    protected int minstamp;
    protected int maxstamp;
    
    public PlayerProto(PlayerStream in) {
        super(in);
        ps = in;
    }

    /**
     * Returns the command channel to the player server
     */
    public DataOutputStream cmd_channel() {
        return ps.cmd_channel;
    }
  
    /**
     * Start block reading mode; it ends when an end-of-block marker is read
     */
    public void startBlockReading() {
        ps.startBlockReading();
    }

    /**
     * Check if block reading mode ended
     */
    public boolean endOfBlockReading() {
        return ps.endOfBlockReading();
    }

    /**
     * packet stamp range
     */
    public int minstamp() {
        return minstamp;
    }
    public int maxstamp() {
        return maxstamp;
    }
    
    @Override
    public byte[] readSRfbHeader() throws Exception {
        // Must match the order PlayerServer.run writes: file header, CON header, IDX header, then
        // min and max stamp.
        byte[] codeStr = super.readSRfbHeader();
                
        // read the .con/.idx headers and the packet stamp range
        try {
            super.readConHeader();
            super.readIdxHeader();
            // The two stamps are read from the underlying stream, outside PlayerStream's packet
            // handling.
            DataInputStream di = new DataInputStream(ps.getUnderlying());
            this.minstamp = di.readInt();
            this.maxstamp = di.readInt();
        } catch (Exception ex) {
            // The stream is out of step after a failure here, so it ends the connection.
            ex.printStackTrace();
            throw ex;
        }

        return codeStr;
    }
}
