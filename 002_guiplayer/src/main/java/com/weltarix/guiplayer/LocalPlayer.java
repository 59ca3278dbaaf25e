/*
 * Plays a recording from a local file by running a LocalServer in-process over piped streams
 * instead of a network connection. main sets up stand-alone frame mode, then calls the inherited
 * init and start. readParameters takes FILE plus optional THUMB, EVENT, SEEK and REWIND values.
 * connectAndAuthenticate shows the UI, wires two pipe pairs, starts the server thread, then reads
 * the header, session info and version message.
 */
package com.weltarix.guiplayer;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class LocalPlayer extends GuiPlayer{
	String filename = null;
	
	public static void main(String[] args){
    	LocalPlayer viewer = new LocalPlayer();
    	viewer.setMainArgs(args);
    	viewer.setInAnApplet(false);
    	viewer.setInSeparateFrame(true);
    	viewer.init();
    	viewer.start();
    }
	
	void readParameters(){
        String str;
        filename = readParameter("FILE", true);

        // Numeric parameters that fail to parse fall back to 0.
        if ((str = readParameter("THUMB", false)) != null) {
            try {
            	thumb = Integer.parseInt(str);
            } catch (Exception e) {
            	thumb = 0;
            }
        }

        // EVENT defaults to 2; "disable" gives 0, "on" gives 1, and any other value keeps 2.
        subtitle = 2;
        if ((str = readParameter("EVENT", false)) != null) {
            if (str.equals("disable")) {
            	subtitle = 0;
            } else if (str.equals("on")) {
            	subtitle = 1;
            }
        }
    	
        if ((str = readParameter("SEEK", false)) != null) {
            try {
            	seek = Long.parseLong(str);
            } catch (Exception e) {
            	seek = 0;
            }
        }
        
        rewindTime = 0;
        if ((str = readParameter("REWIND", false)) != null) {
            try {
            	rewindTime = Long.parseLong(str);
            } catch (Exception e) {
            	rewindTime = 0;
            }
        }
	}
	
    void connectAndAuthenticate() throws Exception{
        if (isInSeparateFrame()) {
            vncFrame.pack();
            vncFrame.setVisible(true);
        } else {
            validate();
        }
        
        // Two pipe pairs: the player writes into player_out_stream, which the server reads, and
        // the server writes into server_out_stream, which the player reads. Piped streams block,
        // so the server must run on its own thread.
        PipedInputStream player_in_stream = new PipedInputStream();
        PipedOutputStream player_out_stream = new PipedOutputStream();
        PipedInputStream server_in_stream = new PipedInputStream(player_out_stream);
        PipedOutputStream server_out_stream = new PipedOutputStream(player_in_stream);
        LocalServer local_server = new LocalServer(filename, server_in_stream, server_out_stream);
        new Thread(local_server).start();
        rfb = new PlayerProto(new PlayerStream(player_in_stream, player_out_stream));

        // The header, then session info, must be read before the version message.
        rfb.readSRfbHeader();
        rfb.readSessionInfo(sinfo);
        
        //Handshake
        for(int i=0; i<3; i++)
        	try { rfb.readVersionMsg(); break; } catch(Exception e){ e.printStackTrace(); if (i == 2) throw e; }
    }
}
