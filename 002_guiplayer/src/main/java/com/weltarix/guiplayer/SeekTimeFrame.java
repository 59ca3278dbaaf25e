/*
 * Small always-on-top window where the user types a date and time to jump to. The field starts at
 * the session start time plus the controller's start stamp, formatted as yyyy-MM-dd HH:mm:ss; onOK
 * parses it back and passes whole seconds to player.seek_time. Closing only hides the frame and
 * returns hotkey focus to the player, so the same instance can be shown again; adjustLocation puts
 * it at the bottom-right of the visible desktop area while keeping it on screen.
 */
package com.weltarix.guiplayer;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class SeekTimeFrame extends Frame implements WindowListener, ActionListener {
	TextField txt_seek;   
	Button    btn_ok;
	Button    btn_cancel;
	GuiPlayer player;
	public SeekTimeFrame(String title, GuiPlayer player) {
		super(title, player.getGraphicsConfiguration());
		this.player = player;
		// Shares the player's GridBagLayout; with the default relative grid positions the label,
		// field and buttons line up in one row.
		this.setLayout(player.gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.insets.bottom = 10;
		c.insets.top    = 10;
		c.insets.right  = 0;
		this.add(new Label("seek to:"), c);
		c.insets.right = 2;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The sum is a millisecond count, which SimpleDateFormat formats as a Date.
		txt_seek = new TextField(df.format(player.sinfo.getStartTime() + player.controller.startStamp), 16);
		this.add(txt_seek, c);
		txt_seek.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					onOK();
				} else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE || ke.getKeyCode() == KeyEvent.VK_T) {
					close();
					ke.consume();
				}
			}});
		btn_ok = new Button(" OK ");
		this.add(btn_ok, c);
		btn_ok.addActionListener(this);
		btn_cancel = new Button("Cancel");
		this.add(btn_cancel, c);
		btn_cancel.addActionListener(this);
		pack();
		adjustLocation();
		setAlwaysOnTop(true);
		setResizable(false);
		this.addWindowListener(this);
	}

	void requestFocusForInput() {
		if (txt_seek.getSelectionEnd() == txt_seek.getSelectionStart()) {
			// With nothing selected, indices 14 to 19 of "yyyy-MM-dd HH:mm:ss" cover the "mm:ss"
			// part, so the user can overwrite minutes and seconds directly.
			txt_seek.select(14, 19);
		}
		txt_seek.requestFocus();
	}
	
    void close() {
        this.setVisible(false);
        player.moveFocusForHotKey();
    }

	void onOK() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date seek_time = df.parse(txt_seek.getText());
			try {
			    // Hides first so the frame is gone before the seek runs; failures in seek_time are
			    // only printed, not shown to the user.
			    close();
				// Integer division drops the milliseconds: 12345 ms becomes 12 seconds.
				player.seek_time(seek_time.getTime() / 1000);
			} catch (Exception e) { 
			    e.printStackTrace();
		    }                
		} catch (ParseException e) {
			// On a parse error the frame stays open with focus back in the field.
			JOptionPane.showMessageDialog(this, "Failed to parse the seek-time, check your input please!");
			txt_seek.requestFocus();
		}
	}
	
    public void adjustLocation() {
    	Point p = this.getLocation();
    	// When the frame is narrower or shorter than the viewport, its right or bottom edge is
    	// aligned with the scroll pane's inner edge inside its insets; otherwise that coordinate
    	// keeps the current location.
    	if (player.desktopScrollPane.isShowing()) {
    		Insets pi = player.desktopScrollPane.getInsets();
    		Point sp = player.desktopScrollPane.getLocationOnScreen();
    		int ssw = player.desktopScrollPane.getWidth();
    		int ssh = player.desktopScrollPane.getHeight();
    		int spw = ssw - pi.left - pi.right;
    		int sph = ssh - pi.top  - pi.bottom;

    		if (this.getWidth() < spw) {
    			p.x = sp.x + ssw - pi.right - this.getWidth();
    		}
    		if (this.getHeight() < sph) {
    			p.y = sp.y + ssh - pi.bottom - this.getHeight();
    		}
    	} else {
    		// Same placement against the canvas panel, with no insets to subtract.
    		Point sp = player.canvasPanel.getLocationOnScreen();
    		int ssw = player.canvasPanel.getWidth();
    		int ssh = player.canvasPanel.getHeight();

    		if (this.getWidth() < ssw) {
    			p.x = sp.x + ssw - this.getWidth();
    		}
    		if (this.getHeight() < ssh) {
    			p.y = sp.y + ssh - this.getHeight();
    		}
    	}
    	Insets inset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
    	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
   		// Pushes the frame back when it would cross the screen's work area: screen width 1920,
   		// right inset 0, x 1850 and width 200 give x = 1720; the bottom check does the same
   		// vertically.
   		if (p.x + this.getWidth() > d.getWidth() - inset.right)
   			p.x = (int)(p.x - (p.x + this.getWidth() - (d.getWidth() - inset.right)));
   		if (p.y + this.getHeight() > d.getHeight() - inset.bottom)
   			p.y = (int)(p.y - (p.y + this.getHeight() - (d.getHeight() - inset.bottom)));		
    	this.setLocation(p);
    }
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btn_ok) {
			onOK();
		} else if (e.getSource() == btn_cancel) {
			close();
		}
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	    // Closing the window hides it rather than disposing it, matching Cancel.
	    close();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

}
