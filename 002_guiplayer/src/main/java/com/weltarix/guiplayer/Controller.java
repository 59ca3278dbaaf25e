/*
 * Plays back a recorded stream read through player.rfb, pacing each packet against the wall clock
 * scaled by playspeed and passing it to the view (player.vc) or the client-message processor by
 * packet type. The status field drives everything: processNormalProtocol's loop waits on playLock
 * while not playing, and setStatus(ST_PLAY) wakes it. syncLock is held around each
 * read-and-process step and around pause, stop, seek and capture, so the stream position and the
 * timing fields change together. A background thread polls seekSchedule and runs doSeek, and a
 * seek abandons its work when a newer target is scheduled while it runs.
 */
package com.weltarix.guiplayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.RenderedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Controller {
	
	// states of the player
	public static final int ST_INITIAL = 1;
	public static final int ST_PLAY = 2;
	public static final int ST_PAUSE = 3;
	/**
	 * ST_CLOSED is the only state that ends both the main reading loop and the seek-polling
	 * thread.
	 */
	public static final int ST_CLOSED = 4;
	
	// play speed Max and Min
	public static final double SPEED_MAX = 64;
	/**
	 * setSpeed ignores any speed outside this inclusive range.
	 */
	public static final double SPEED_MIN = 0.25;
	public static final double SPEED_NORMAL = 1.0;
	
	GuiPlayer player;
	ControlPanel panel = null;
	/**
	 * The main loop waits on playLock while not playing. syncLock guards stream reads and the
	 * fields below them.
	 */
	Object playLock;
	Object syncLock;
	/**
	 * Pending seek target in ms, with -1 meaning none; it is written and taken under this
	 * Controller's own monitor.
	 */
	volatile Integer seekSchedule ;
	private volatile int status = ST_INITIAL;	
	
	/**
	 * playtime is the wall-clock ms at which pacing was last anchored and playstart is the stream
	 * stamp at that moment, so the expected stamp is playstart + (now - playtime) * playspeed.
	 */
	long playtime = 0;
	long playstart = 0;
	/**
	 * Becomes the recording's first stamp once processNormalProtocol starts; doSeek rejects
	 * targets below it.
	 */
	long startStamp = -1;
	/**
	 * playstamp is the stamp of the packet just read, laststamp that of the one before, and
	 * currentstamp the stamp shown in the panel.
	 */
	long playstamp = 0;
	long laststamp = 0;
	long currentstamp = 0;
	long rewindStamp = 0;	// stamp to seek to after a stop
	/**
	 * Longest wait, in stream ms, between two packets; a value of 0 or less turns the cap off.
	 */
	int maxsleep = 2000;	
	
	// play speed (default = 1.0)
	double playspeed = SPEED_NORMAL;
	
	// base stamp for delta seek 
	private int seekBaseStamp  = 0;
	private long lastSeekTime = 0;
			
	public Controller(GuiPlayer player){
		this.player = player;
		this.playLock = new Object();
		this.syncLock = new Object();
		this.seekSchedule = -1;
	}
	
	public void setControlPanel(ControlPanel panel){
		this.panel = panel;
	}
	
	/**
	 * Only ST_PLAY wakes the loop. The other states take effect when the loop or the pacing wait
	 * next checks the status.
	 */
	public void setStatus(int state){
		status = state;
		if(state == ST_PLAY){
			synchronized(playLock){
				playLock.notify();
			}
		}
	}
		
	public void setRewindTime(long stamp){
		rewindStamp = stamp;
	}

	/**
	 * Synchronized on the same monitor the seek thread uses when it takes and clears the value, so
	 * a target set between its read and its reset is not lost.
	 */
	public synchronized void setSeekSchedule(int mSeconds){
		seekSchedule = mSeconds;
	}
	
	/***
	 * @param delta_mSeconds : plus or minus milliseconds
	 */
	public void setDeltaSeekSchedule(int delta_mSeconds){
		
		// if the last seek was more than 1 second ago, delta seek based on playstamp ( currentTime )
		long time_interval = System.currentTimeMillis() - lastSeekTime;
		lastSeekTime = System.currentTimeMillis();
		// Example: with playstamp 10000, two +5000 presses less than 1 s apart schedule 15000 and
		// then 20000. Without the base, the second press would add to a playstamp that the first
		// seek may not have moved yet.
		if(time_interval <= 1000){
			setSeekSchedule(seekBaseStamp + delta_mSeconds);
			seekBaseStamp += delta_mSeconds;
		} else {
			setSeekSchedule(((int)playstamp) + delta_mSeconds);
			seekBaseStamp = (int)playstamp + delta_mSeconds;
		}
	}
	
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * Only playtime is re-anchored; playstart still holds the stamp saved by doPause. The status
	 * is set last, so the loop wakes with the timing already fixed.
	 */
	public void doPlay(){
		player.onPlay();
		panel.onPlay();
    	playtime = System.currentTimeMillis();
    	setStatus(ST_PLAY);
	}
	
	/**
	 * The status changes first so the pacing wait in readNextMessage ends early. The syncLock wait
	 * then lets the current packet finish before playstart is pinned to it.
	 */
	public void doPause(){
		setStatus(ST_PAUSE);
		synchronized(syncLock){
			player.onPause();	
			panel.onPause();
			playstart = playstamp;
		}
	}
	
	public void doStop(){
		setStatus(ST_INITIAL);
		synchronized(syncLock){
			// Because playstamp now equals startStamp, a later seek to startStamp returns at once.
			playstamp = playstart = startStamp;
			player.onStop();
			panel.onStop();
			panel.showTime(playstart, player.rfb.maxstamp());
			try{
				player.vc.reset();
					
				if(rewindStamp > 0){
					// Runs with syncLock already held; Java monitors are reentrant, so doSeek can
					// take it again.
					doSeek((int)rewindStamp);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
			
	public void doClose(){
		setStatus(ST_CLOSED);
	}
	
	/**
	 * Polls every 100 ms and takes only the latest target, so several schedules between two polls
	 * collapse into one seek.
	 */
	void startSeekSchedule(){
		new Thread(){
			public void run(){
				while( getStatus() != ST_CLOSED) {
					try {
						if(seekSchedule <0) {
							Thread.sleep(100);
							continue;
						}
						int tmpstamp;
						synchronized(Controller.this){
							tmpstamp = seekSchedule;
							seekSchedule = -1;
						}
						doSeek(tmpstamp);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
		
	/***
	 * Restores the status after a seek; a player still in the initial state
	 * that already has a packet stamp is put into pause.
	 * @param currentStatus status before the seek started
	 */
	private void doSeek_restoreStatus(int currentStatus) {
		// The status is left in pause when the player started in the initial state and the reader
		// reports a stamp above zero or exactly -2.
		if(currentStatus == ST_INITIAL && (player.rfb.getPacketStamp() > 0 || player.rfb.getPacketStamp() == -2)){
			setStatus(ST_PAUSE);
		}else
			setStatus(currentStatus);
	}
	
	/**
	 * Forward jumps of up to 50000 ms read on from the current position; anything else first sends
	 * a seek command and reloads the view context. Example: from playstamp 10000, a target of
	 * 40000 skips the seek command, while 70000 or 5000 sends it. The block from the target is
	 * then read in work mode 1, drawing each packet without pacing.
	 */
	public void doSeek(int stamp) throws Exception{
		
		// Targets before the start, at or past maxstamp, or equal to the current stamp are
		// ignored.
		if(stamp < startStamp || stamp >= player.rfb.maxstamp() || playstamp == stamp) return;
		
		int currentStatus = getStatus();
		
		// Pausing first makes the main loop stop pacing and wait rather than compete for syncLock.
		setStatus(ST_PAUSE);
		synchronized(syncLock){
			if(this.seekSchedule >= 0) {// a newer seek is already scheduled
				doSeek_restoreStatus( currentStatus );
				return; 
			}  
			
			boolean offsetRight = false;
			
			// fast-forward / load-context mode
			player.vc.setWorkMode(1);
			panel.showTime(stamp, player.rfb.maxstamp());
					
			if(stamp > playstamp && ((stamp - playstamp) <= 50000)) {			
				offsetRight = true;
			} else {
				try{
					player.rfb.cmd_channel().writeByte(PlayerProto.Player_Cmd_Seek);
					player.rfb.cmd_channel().writeInt(stamp);
					player.rfb.cmd_channel().flush();
					offsetRight = player.vc.loadContext();
				} catch (Exception e){
					e.printStackTrace();
					offsetRight = false;
				}
			}
			
			if(seekSchedule >= 0){
				doSeek_restoreStatus( currentStatus );
				return; // an newer schedule to seek 
			}
			
			boolean interrupt_in_middle_loop = false;
			try{
				if(offsetRight){
					//	until this line , we had load context at stamp,  now draw to it.
					playstamp = playstart = laststamp = stamp;
					playtime = System.currentTimeMillis();
					
					player.rfb.cmd_channel().writeByte(PlayerProto.Player_Cmd_Read2);
					player.rfb.cmd_channel().writeInt(stamp);
					player.rfb.cmd_channel().flush();
					
					player.rfb.startBlockReading();
					while(!player.rfb.endOfBlockReading()){
						
						laststamp = playstamp;
						player.rfb.readPacket();
						
						// check whether a newer seek has been scheduled
						if(seekSchedule >= 0) {
							// The block is still read to its end, but the finally block then skips
							// the view restore and time display, leaving them to the newer seek.
							interrupt_in_middle_loop = true;
						}
						
						// Checked after the read so the packet that ends the block is neither
						// processed nor taken as the new playstamp.
						if(player.rfb.endOfBlockReading()) {
							break;  
						}
						playstamp = player.rfb.getPacketStamp();

						processMessage(player.rfb.getPacketType());
					}
				}
			} catch (EOFException e){
				System.err.println("after context loaded, read EOF");
			} finally{
				
				// if this seek is interrupted by seek ex thread,  do not do below !
				if ( !interrupt_in_middle_loop ) {
	
					// back to normal mode
					player.vc.setWorkMode(0);
					player.vc.repaint();
									
					player.onSeek();
					panel.onSeek();
					
					currentstamp = playstart;
					panel.showTime(currentstamp, player.rfb.maxstamp());
				}
				
				doSeek_restoreStatus( currentStatus );
			}
		}
	}

	/**
	 * Unlike doSeek, it has no range or pending-seek checks. It always restores the view, sets
	 * startStamp to 0 and adopts the reader's packet stamp as the new position, whether or not the
	 * context loaded.
	 */
	public void doSeek2(int stamp) throws Exception{
		
		int currentStatus = getStatus();
		
		setStatus(ST_PAUSE);
		synchronized(syncLock){
			
			// fast-forward / load-context mode
			player.vc.setWorkMode(1);
					
			try{
				
				player.rfb.cmd_channel().writeByte(PlayerProto.Player_Cmd_Seek2);
				player.rfb.cmd_channel().writeInt(stamp);
				player.rfb.cmd_channel().flush();
				player.vc.loadContext();
			} catch (Exception e){
				e.printStackTrace();
				
			} finally{
				
			
			// back to normal mode
			player.vc.setWorkMode(0);
			player.vc.repaint();
							
			player.onSeek();
			panel.onSeek();
			
			startStamp = 0;
			playtime = System.currentTimeMillis();
			
			// use  rfb stamp to setLabel
			currentstamp = playstart = playstamp = laststamp = player.rfb.getPacketStamp();
			panel.showTime(currentstamp, player.rfb.maxstamp());

			if(currentStatus == ST_INITIAL && player.rfb.getPacketStamp() > 0){
				setStatus(ST_PAUSE);
			}else
				setStatus(currentStatus);
			}
		}
	}

	
	/**
	 * Pauses while the user picks a file, then writes the frame captured at currentstamp as PNG. A
	 * cancelled dialog, a failure or a success all restore the earlier status in finally. File
	 * errors are reported in a dialog and then rethrown.
	 */
	public void doCapture() throws FileNotFoundException, IOException{
		
		int currentStatus = getStatus();
		
		setStatus(ST_PAUSE);
		try{
			synchronized(syncLock){			
				panel.onCapture();
				
				FileDialog fileChooser = new FileDialog(new Frame(), "save picture", FileDialog.SAVE);
				fileChooser.setFilenameFilter(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Accepts any name that ends in "png", with or without a dot.
					if (name.endsWith("png"))
						return true;
					return false;
				}
				});
				fileChooser.setFile("*.png");
				fileChooser.setVisible(true);
				// The dialog has returned; its owner, made for it alone, is released with it.
				fileChooser.getOwner().dispose();
				
				String path = fileChooser.getFile();
				if (path == null)
				return;

				path = fileChooser.getDirectory() + path;
					
				if (!path.endsWith(".png"))
					path += ".png";
					
				RenderedImage bi = (RenderedImage)player.vc.capture(player.sinfo, currentstamp);
				if(bi != null){
						
					try (OutputStream os = new FileOutputStream(path)) {
						ImageIO.write(bi, "png", os);
						os.flush();
					}
					System.err.println("Image Capture Succeeded!");
				}else{
					
					// alert image capture failed
					JOptionPane.showMessageDialog(player, "Image Capture Failed: Image Null!");
					
				}
			}

		}catch(java.io.FileNotFoundException e ){
			JOptionPane.showMessageDialog(player, "Image Capture Failed: File Not Found!");
			throw e;
		}catch(java.io.IOException e){	
			JOptionPane.showMessageDialog(player, "Image Capture Failed: IO Exception!");
			throw e;
		}finally{
			setStatus(currentStatus);
		}
	}
	
	/**
	 * use JFileChooser
	 * @throws IOException 
	 */
	void SavePictureByChooser() throws IOException{
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("save picture");
		fileChooser.setSelectedFile(null);
		fileChooser.resetChoosableFileFilters();
				
		if( JFileChooser.APPROVE_OPTION  == fileChooser.showSaveDialog(panel)){
			File image_file = fileChooser.getSelectedFile();
			boolean renamed = false;
							
			if(!image_file.isDirectory() && image_file.exists())
				renamed = image_file.renameTo(new File(image_file.getAbsoluteFile()+".bak"));
				
			boolean file_not_exist = false;	
			String imageName = image_file.getAbsolutePath();
			if(image_file.isDirectory() || !image_file.exists()){
					
				if(!imageName.endsWith(".png"))
					imageName = imageName+".png";
				file_not_exist = true;
			}
				
			if(renamed || file_not_exist){
					
					RenderedImage bi = (RenderedImage)player.vc.getMemImage();
					try (OutputStream os = new FileOutputStream(imageName)) {
						ImageIO.write(bi, "png", os);
						os.flush();
					}
			}
		}
	}
	

	/**
	 * Sets the start stamp and starts the seek thread before the first read, then reads and
	 * processes one packet per pass. On EOF, doStop puts the status back to initial, so the next
	 * pass waits instead of ending; any other exception ends the loop.
	 */
	public void processNormalProtocol() throws Exception{
		startStamp = player.rfb.minstamp();
		panel.setStartTime(startStamp);
		
		startSeekSchedule();

		while(getStatus() != ST_CLOSED){
            if(getStatus() != ST_PLAY){
            	synchronized(playLock){
	            	// checked again under the lock, so a play set just before cannot go unnoticed
	            	if(getStatus() != ST_PLAY) playLock.wait();
            	}
			}
     		synchronized(syncLock){
        		try{
        			readNextMessage();
		    		processMessage(player.rfb.getPacketType());
		    		
        		}catch(EOFException e){
        			// auto stop
        			System.err.println("EOF #");
    	            doStop();
        		} catch (Exception e){
        			System.err.println(e.getMessage());
        			throw e;
            	}
    		}
		}
	}
	
	/***
	 * set play speed
	 * @param speed : too fast or too slow is not permitted
	 */
	void setSpeed(double speed){
		
		// prevent overspeed
		if(	speed > SPEED_MAX ||  
			speed < SPEED_MIN ) {
			return;
		}
		
		this.playspeed = speed;
		
		playstart = playstamp;
    	playtime = System.currentTimeMillis();
    	
    	if(player.subtitlePanel != null){
        	player.subtitlePanel.setRollSpeed(speed);
    	}
    			
	}
	
	/**
	 * Reads one packet and waits in 1 ms sleeps, updating the time display, until the scaled wall
	 * time reaches its stamp or the status leaves ST_PLAY. On EOF, the wait runs up to maxstamp
	 * and the EOF is then rethrown, unless laststamp has already reached maxstamp.
	 */
	void readNextMessage() throws Exception{
			
    	EOFException eofException = null;
		
		try{
			player.rfb.readPacket();      // will throw EOFException 
		} catch (java.io.EOFException e) {
			eofException = e;
		} catch (Exception e){
	    	throw e;
		}
    	
		/* 
		 * On EOF, the remaining delay up to maxstamp is still played out
		 * unless the last stamp has already reached it.
		 */
		if(eofException != null && laststamp >= player.rfb.maxstamp()){ 
  	        throw eofException;
        }
        
        // force-sleep for max maxsleep	
    	playstamp = (eofException != null) ? player.rfb.maxstamp()	: player.rfb.getPacketStamp();

		// Example: laststamp 10000, playstamp 20000 and maxsleep 2000 move playstart to 18000, so
		// the wait is 2000 stream ms, or 1000 ms of wall time at speed 2.
		if(maxsleep > 0 && (playstamp - laststamp)  > maxsleep){
        	playstart = playstamp - maxsleep;
        	playtime = System.currentTimeMillis();
        }
        
        laststamp = playstamp;

        long gap = 0;
        // Stream ms elapsed since the anchor; the wait ends early when a pause or seek changes the
        // status.
        while(  (gap = (long)(( System.currentTimeMillis() - playtime ) * playspeed) ) < ( playstamp - playstart ) && 
        		getStatus() == ST_PLAY ){

    		currentstamp = playstart + gap;
        	panel.showTime(currentstamp, player.rfb.maxstamp());
	       	try{
	       		Thread.sleep(1);
        	}catch(java.lang.InterruptedException ie){
	        	// ignore interrupts
        	}
        }
			
        // display current playing stamp
		currentstamp = playstamp;
		panel.showTime(currentstamp,player.rfb.maxstamp());
        
    	if (eofException != null) throw eofException;
	}
	
	/**
	 * Packet types 5, 3 and 2 are handled by the view or the client-message processor. Any other
	 * type is skipped by reading its remaining length in chunks of at most 4096 bytes. Example:
	 * 10000 bytes are read as 4096, 4096 and then 1808.
	 */
	void processMessage(int type) throws Exception{
		if(type == 5){
			player.vc.loadContext(player.rfb.getIn());
			player.vc.repaint();
		}else if(type == 3){
			player.rfb.ps.process_client_message();
		}else if(type == 2){ 
			player.vc.processNormalProtocol();
		}else{
			System.err.println("got an unnormal srfb packet! type = "+type);
			int remaining = player.rfb.getPacketLength();
			// A negative length cannot be skipped, so it is reported as an IOException.
			if(remaining < 0){
				throw new IOException("invalid srfb packet length: " + remaining);
			}
    		byte[] packet = new byte[Math.min(remaining, 4096)];
			while(remaining > 0){
				if(remaining < packet.length){
					packet = new byte[remaining];
				}
	        	player.rfb.readFully(packet);
				remaining -= packet.length;
			}
		}
	}
	
	/**
	 * Draws an animated "Loading" line with a percentage, centred on the view, every 200 ms until
	 * setLoadingDone(true). It erases the previous text by redrawing it in black before drawing
	 * the new text in white.
	 */
	class LoadingMessageThread extends java.lang.Thread{
		
		private int loadingPercent = 0;
		private boolean loadingDone = false;
		private String loadingProgress = "";
		private Font loadingFont = new Font("\u5b8b\u4f53", Font.BOLD | Font.ITALIC, 20);
		private int loadingTick = 0;
		private int x, y;
		
		public void run(){
			Graphics g = player.vc.getGraphics();
			
			g.setFont(loadingFont);
			g.setColor(Color.white);
			
			while (!loadingDone) {
				try {
					if (!loadingDone) {
						loadingTick++;
						drawProgress(g);
					}
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		public void setLoadingPercent(int percent) {
			loadingPercent = percent;
		}
		
		public void setLoadingDone(boolean done) {
			loadingDone = done;
		}
		
		private void drawProgress(Graphics g) {
			String oldProgress = loadingProgress;
			loadingProgress = getProgressString(loadingPercent);
			eraseOldString(g, oldProgress);
			updatePosition(g, loadingProgress);
			g.drawString(loadingProgress, x, y);
		}
		
		private void eraseOldString(Graphics g, String oldProgress) {
			if (oldProgress.length() == 0) return;
			
			updatePosition(g, oldProgress);
	        g.setColor(Color.black);
			g.drawString(oldProgress, x, y);
			g.setColor(Color.white);
		}
		
		private void updatePosition(Graphics g, String progress) {
			Dimension size = player.getClientSize();
	    	FontMetrics fontMetrics = g.getFontMetrics(loadingFont);
	    	int w = fontMetrics.stringWidth(progress);
	    	int h = fontMetrics.getHeight();
	    	// Centres the text block in the player's client area, using the font's string width
	    	// and line height.
	    	x = (size.width - w) / 2;
	    	y = (size.height - h) / 2;
		}
		
		private String getProgressString(int perc) {

			// The dots advance every two ticks, or 400 ms, through seven patterns. Example: tick 5
			// gives 5 / 2 % 7 = 2, which is two dots.
			switch (loadingTick / 2 % 7) {
				case 0:
					return String.format("Loading        %d%%", perc);
				case 1:
					return String.format("Loading .      %d%%", perc);
				case 2:
					return String.format("Loading ..     %d%%", perc);
				case 3:
					return String.format("Loading ...    %d%%", perc);
				case 4:
					return String.format("Loading ....   %d%%", perc);
				case 5:
					return String.format("Loading .....  %d%%", perc);
				default:
					return String.format("Loading ...... %d%%", perc);
			}
		}
	}
}
