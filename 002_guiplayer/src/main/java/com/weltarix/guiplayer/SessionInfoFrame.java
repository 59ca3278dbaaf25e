package com.weltarix.guiplayer;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

class SessionInfoFrame extends Frame implements WindowListener, ActionListener, ItemListener
{
	Button okButton;
	GuiPlayer player;
	
	public SessionInfoFrame(String title, GuiPlayer player) {
		super(title);
		this.player = player;
		setAlwaysOnTop(true);
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        // align
       	gbc.anchor = GridBagConstraints.WEST;
       	// Only the first row gets the 5-pixel top gap; later rows switch to insets with just a
       	// 1-pixel bottom margin.
       	gbc.insets = new Insets(5, 0, 1, 0);
        // account
      	gbc.gridwidth = 1;
        JLabel lab_account = new JLabel(" account:");
        gbl.setConstraints(lab_account, gbc);
        add(lab_account);
        
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel lab_accountvalue = new JLabel(player.sinfo.getAccountName());
        gbl.setConstraints(lab_accountvalue, gbc);
        add(lab_accountvalue);
        // from
        gbc.insets = new Insets(0, 0, 1, 0);
      	gbc.gridwidth = 1;
        JLabel lab_from = new JLabel(" from:");
        gbl.setConstraints(lab_from, gbc);
        add(lab_from);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel lab_fromvalue = new JLabel(String.format("%s (%s)", player.sinfo.getUserName(), player.sinfo.getUserAddress()));
        gbl.setConstraints(lab_fromvalue, gbc);
        add(lab_fromvalue);
        // to
       	gbc.gridwidth = 1;
        JLabel lab_to = new JLabel(" to:");
        gbl.setConstraints(lab_to, gbc);
        add(lab_to);
        
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel lab_to_value = new JLabel(String.format("%s (%s)",  player.sinfo.getDeviceName(), player.sinfo.getDeviceAddress()));
        gbl.setConstraints(lab_to_value, gbc);
        add(lab_to_value);
        // start
       	gbc.gridwidth = 1;
        JLabel lab_start = new JLabel(" start:");
        gbl.setConstraints(lab_start, gbc);
        add(lab_start);
        
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // getStartTime is used as epoch milliseconds; here the time is shown before the date,
        // unlike the seek window's format.
        Date d = new Date(player.sinfo.getStartTime());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
        JLabel lab_start_value = new JLabel(sdf.format(d));
        gbl.setConstraints(lab_start_value, gbc);
        add(lab_start_value);
        // proto
       	gbc.gridwidth = 1;
        JLabel lab_proto = new JLabel(" proto:");
        gbl.setConstraints(lab_proto, gbc);
        add(lab_proto);
        
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel lab_proto_value = new JLabel(player.sinfo.getProto());
        gbl.setConstraints(lab_proto_value, gbc);
        add(lab_proto_value);
        
        // Extra space above and below the button, which is centred across the full width.
        gbc.insets = new Insets(4, 0, 10, 0);
       	gbc.gridwidth = GridBagConstraints.REMAINDER;
       	gbc.anchor = GridBagConstraints.CENTER;
        okButton = new Button("   OK   ");
        okButton.addActionListener(this);
        gbl.setConstraints(okButton, gbc);
        add(okButton);        
		
        this.pack();
        this.setAlwaysOnTop(true);
        this.setResizable(false);

        this.addWindowListener(this);

        okButton.requestFocus();
        okButton.addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent e) {
        		// Keys are handled only on the OK button, so these shortcuts work while it has
        		// focus.
        		if (e.getKeyCode()== KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_I) {
        			close();
        		}
        	}
        });
	}

	@Override
	public synchronized void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			close();
			notify();
		}
	}

    /**
     * Clamps the current location into the area; right and bottom edges are pulled in first, then
     * left and top, so a window larger than the area ends up aligned to its top-left corner.
     * Example: area at x 100 and width 800, window at x 850 and width 200 gives x = 700.
     */
    public void adjustLocation(GuiPlayer player) {
    	Point p = this.getLocation();
    	if (player.desktopScrollPane.isShowing()) {
    		Insets pi = player.desktopScrollPane.getInsets();
    		Point sp = player.desktopScrollPane.getLocationOnScreen();
    		// Offset of the viewport inside the scroll pane's border.
    		Point op = new Point(pi.left, pi.top);
    		int spw = player.desktopScrollPane.getWidth() - pi.left - pi.right;
    		int sph = player.desktopScrollPane.getHeight() - pi.top  - pi.bottom;
    		if (p.x + getWidth() > sp.x + op.x + spw) 
    			p.x = sp.x + op.x + spw - getWidth();
    		if (p.y + getHeight() > sp.y + op.y + sph) 
    			p.y = sp.y + op.y + sph - getHeight();
    		if (p.x < sp.x + op.x) 
    			p.x = sp.x + op.x;
    		if (p.y < sp.y + op.y) 
    			p.y = sp.y + op.y;
    	} else {
    		Point sp = player.canvasPanel.getLocationOnScreen();
    		int ssw = player.canvasPanel.getWidth();
    		int ssh = player.canvasPanel.getHeight();
    		if (p.x + getWidth() > sp.x + ssw) 
    			p.x = sp.x + ssw - getWidth();
    		if (p.y + getHeight() > sp.y + ssh) 
    			p.y = sp.y + ssh - getHeight();
    		if (p.x < sp.x) 
    			p.x = sp.x;
    		if (p.y < sp.y) 
    			p.y = sp.y;
    	}
    	Point p1 = this.getLocation();
    	// setLocation is skipped when the position did not change.
    	if (p1.x != p.x || p1.y != p.y)
    		this.setLocation(p);
    }
    
	public void close() {
		// Hides only; the labels were built once in the constructor and stay as they were.
		this.setVisible(false);
		player.moveFocusForHotKey();
	}
	
	public void windowClosing(WindowEvent e) {
		close();
	}
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	@Override
	public void itemStateChanged(ItemEvent e) {
	}
	
}
