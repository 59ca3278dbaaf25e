/*
 * A control bar for a recorded-session player, holding image buttons for play/pause, stop,
 * snapshot, session info, an optional detach, fullscreen, scale and speed, plus a time slider and
 * a clock label. Button clicks reach actionPerformed and popup-menu choices reach
 * itemStateChanged, and both forward the request to the player or its controller. The public on...
 * methods swap button images and tooltips and set the capture button's enabled state after a
 * player state change. showTime moves the slider and label, with positions counted in whole
 * seconds from the value stored by setStartTime. Alternate button images are read from class
 * resources on first use and cached in fields.
 */
package com.weltarix.guiplayer;

import com.weltarix.guilib.KeyMouseEventParser;
import com.weltarix.guilib.util.MouseAdapterForJre5As6;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JSlider;

class ControlPanel extends Panel implements ActionListener, ItemListener
{
	GuiPlayer player;
	KeyMouseEventParser rfbKeyMouseParser;

	ImageButton playButton;
	ImageButton stopButton;
	ImageButton captureButton;
	ImageButton sinfoButton;
	ImageButton detachButton;
	ImageButton fullscreenButton;
	ImageButton scaleButton;
	ImageButton speedButton;
	JSlider timeSlider;
	Label timeLabel;
	Label speedLabel;

	/**
	 * elapsed and maxstamp hold the last second values shown, so showTime can skip repeated
	 * updates; startstamp is the session start in whole seconds, and slider values are seconds
	 * since it.
	 */
	int elapsed;
	int startstamp;
	int maxstamp;

	PopupMenu speedMenu;
	PopupMenu scaleMenu;

	ScaleMenuItem[] scaleMenuItems;
	SpeedMenuItem[] speedMenuItems;

	/**
	 * Toggled by the AutoFit menu item and mirrored into that item's check mark each time the
	 * scale menu opens.
	 */
	boolean autofit = false;

	/**
	 * Alternate button faces, null until the matching check...Image method first loads them.
	 */
	Image playImg_normal = null;
	Image playImg_on     = null;
	Image playImg_press  = null;
	Image pauseImg_normal = null;
	Image pauseImg_on     = null;
	Image pauseImg_press  = null;
	Image detachImg_normal = null;
	Image detachImg_on     = null;
	Image detachImg_press  = null;
	Image attachImg_normal = null;
	Image attachImg_on     = null;
	Image attachImg_press  = null;
	Image fullscreenImg_normal = null;
	Image fullscreenImg_on     = null;
	Image fullscreenImg_press  = null;
	Image windowsImg_normal = null;
	Image windowsImg_on     = null;
	Image windowsImg_press  = null;

	/* -------------------------------------------------------------- */

	ControlPanel(GuiPlayer parent) {
		this.player = parent;

		rfbKeyMouseParser = new KeyMouseEventParser();

		// One constraints object is reused for every add; GridBagLayout copies constraints when a
		// component is added, so later changes to insets or weight affect only components added
		// after them.
		setLayout(player.gridbag);
		GridBagConstraints c = new GridBagConstraints();

		c.insets.bottom = 10;
		c.insets.top = 10;
		c.weightx = 0.0;

		c.insets.left = 10;
		playButton = new ImageButton("play.PNG", "play-1.PNG", "play-2.PNG", " > ");
		add(playButton, c);
		playButton.setToolTip("Play");
		playButton.addActionListener(this);

		c.insets.left = 5;
		stopButton = new ImageButton("stop.PNG", "stop-1.PNG", "stop-2.PNG", " # ");
		add(stopButton, c);
		stopButton.setToolTip("Stop");
		stopButton.addActionListener(this);

		captureButton = new ImageButton("capture.PNG","capture-1.PNG","capture-2.PNG", " [o] ");
		add(captureButton, c);
		captureButton.setToolTip("Snapshot");
		captureButton.addActionListener(this);

		sinfoButton = new ImageButton("info.PNG", "info-1.PNG", "info-2.PNG", " ! ");
		add(sinfoButton, c);
		sinfoButton.setToolTip("Session infomation");
		sinfoButton.addActionListener(this);

		// The detach button exists only in an applet that is not in its own frame; otherwise it
		// stays null.
		if (player.isInAnApplet()  &&  !player.isInSeparateFrame()) {
			detachButton = new ImageButton("detach.PNG","detach-1.PNG","detach-2.PNG", " ^ ");
			add(detachButton, c);
			detachButton.setToolTip("Detach from browser");
			detachButton.addActionListener(this);
		}

		fullscreenButton = new ImageButton("fullscreen.PNG", "fullscreen-1.PNG",
				"fullscreen-2.PNG", " [<>] ");
		add(fullscreenButton, c);
		fullscreenButton.setToolTip("Full screen mode");
		fullscreenButton.addActionListener(this);

		scaleButton = new ImageButton("scale.PNG", "scale-1.PNG", "scale-2.PNG", " x ");
		add(scaleButton, c);
		scaleButton.setToolTip("Scale");
		scaleButton.addActionListener(this);

		speedButton = new ImageButton("up.PNG", "up-1.PNG", "up-2.PNG", " + ");
		add(speedButton, c);
		speedButton.setToolTip("speed");
		speedButton.addActionListener(this);

		c.insets.left = 10;
		speedLabel = new Label("x01");
		speedLabel.setForeground(Color.blue);
		add(speedLabel, c);

		// The slider is the only component with weightx 1, so it takes all spare width; weight
		// goes back to 0 before the time label is added.
		c.weightx  = 1;
		c.insets.left = 10;
		c.gridx = GridBagConstraints.RELATIVE;
		c.fill = c.HORIZONTAL;
		timeSlider = new JSlider(0, 100, 0);
		add(timeSlider, c);

		timeSliderActionPerform();

		c.weightx  = 0;
		c.insets.right = 5;
		timeLabel = new Label("00:00:00 0000-00-00");
		timeLabel.setForeground(Color.blue);
		add(timeLabel, c);

		timeLabelActionPerform();

		/* init scale menu */
		initScaleMenu();

		/* init speed menu */
		initSpeedMenu();

		// The slider stays disabled until showTime sees a positive maximum; enableControls(true)
		// also sets the speed label text from the controller's current speed.
		timeSlider.setEnabled(false);
		enableControls(true);
	}

	/**
	 * Each label is parsed by dropping its leading 'x', e.g. "x0.5" gives 0.5, and compared to the
	 * controller's speed within 0.01; the first match sets the label, and with no match the label
	 * keeps its old text.
	 */
	void updateSpeedControls(boolean isEnable) {
		speedLabel.setEnabled(isEnable);
		speedButton.setEnabled(isEnable);
		if (isEnable) {
			for (SpeedMenuItem item : speedMenuItems) {
				double v = Double.parseDouble(item.getLabel().substring(1));
				double err = 0.01;
				if (Math.abs(v - player.controller.playspeed) < err) {
					speedLabel.setText(item.getLabel());
					break;
				}
			}
		}
	}

	/**
	 * The detach button, fullscreen button and time slider are not touched here.
	 */
	void enableControls(boolean enable) {
		playButton.setEnabled(enable);
		stopButton.setEnabled(enable);
		captureButton.setEnabled(enable);
		sinfoButton.setEnabled(enable);
		scaleButton.setEnabled(enable);
		speedButton.setEnabled(enable);
		timeLabel.setEnabled(enable);
		updateSpeedControls(enable);
	}

	void timeSliderActionPerform() {
		MouseAdapterForJre5As6 ml  = new MouseAdapterForJre5As6() {
			@Override
			public void mouseEntered(MouseEvent e) {
			  if (!timeSlider.isEnabled())
			    return;
				timeSlider.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e) {
        if (!timeSlider.isEnabled())
          return;
				timeSlider.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseReleased(MouseEvent e) {
        if (!timeSlider.isEnabled())
          return;
				// Any failure while seeking is printed and not passed on to the event thread.
				try {
					if (e.getButton() != MouseEvent.BUTTON1)
						return;
					synchronized (timeSlider) {
						// The click x is mapped linearly onto 0..maximum and rounded by adding 0.5
						// and truncating. Example: width 200, maximum 3600, x 50 gives
						// 50/200*3600+0.5 = 900.5, so p is 900, and the seek target is (900 +
						// startstamp) * 1000 ms.
						int p = (int)(e.getX() /
									  (double)timeSlider.getWidth() *
									  timeSlider.getMaximum() +
									  0.5);
						int abspos = (p + startstamp) * 1000;
						player.controller.setSeekSchedule(abspos);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void mouseMoved(MouseEvent e) {
        if (!timeSlider.isEnabled())
          return;
				int p = (int)(e.getX() /
							  (double)timeSlider.getWidth() *
							  timeSlider.getMaximum() +
							  0.5);
				// While hovering, the tooltip shows the wall-clock time of the position under the
				// pointer, computed the same way as a click.
				timeSlider.setToolTipText(getTimeString(p + startstamp));
			}

		};
		timeSlider.addMouseListener(ml);
		timeSlider.addMouseMotionListener(ml);
	}

	void timeLabelActionPerform() {
		// The label reacts only while the slider is enabled, i.e. after showTime has seen a
		// positive maximum; a click opens the seek-time window.
		MouseAdapter ml  = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
              if (!timeSlider.isEnabled())
                return;
				timeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e) {
                if (!timeSlider.isEnabled())
                  return;
				timeLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent e) {
                if (!timeSlider.isEnabled())
                  return;
				player.showSeekTimeFrame(true);
			}
		};
		timeLabel.addMouseListener(ml);
	}

	void setStartTime(long msecs) {
		// Truncates to whole seconds, e.g. 12345 ms becomes 12.
		startstamp = (int)(msecs/1000);
	}

	/**
	 * The enabled state is set before the early return, so it follows msmax on every call.
	 * Example: startstamp 100, msecs 160500, msmax 400000 give sec 160 and smax 400, so the slider
	 * max becomes 300, its value 60, and the label shows the clock for second 160.
	 */
	void showTime(long msecs, long msmax) {
		if (msmax > 0)
			timeSlider.setEnabled(true);
		else
			timeSlider.setEnabled(false);

		int sec = (int)(msecs/1000);
		int smax = (int)(msmax/1000);
		if (elapsed == sec  &&  maxstamp == smax)
			return;
		elapsed = sec;
		maxstamp = smax;
		int max = smax - startstamp;
		int value = sec - startstamp;
		timeSlider.setMaximum(max);
		timeSlider.setValue(value);

		String lbl = getTimeString(sec);
		getTimeString(smax);
		timeLabel.setText(lbl);

	}

	/**
	 * Splits seconds into hours, minutes and seconds, e.g. 3725 gives "01:02:05".
	 */
	String getTimeStringOld(int sec) {
		int hh = sec/3600;
		sec -= hh * 3600;
		int mm = sec/60;
		sec -= mm * 60;
		return String.format("%1$02d:%2$02d:%3$02d", hh, mm, sec);
	}

	/**
	 * sec is an offset from the session's start time in milliseconds, and the result is formatted
	 * in the JVM's default time zone.
	 */
	String getTimeString(int sec) {
		long t = player.sinfo.getStartTime() + sec * 1000;
		Date date = new Date(t);
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
		return dateFormat.format(date);
	}

	/* ---------------------- menu ---------------------- */

	public void actionPerformed(ActionEvent evt) {
		// Any visible tooltip is cleared before the action runs, so it does not linger over a
		// popup or a changed button.
		hideToolTip();

		requestFocus();
		Object src = evt.getSource();

		// The play button toggles: it pauses while the controller is in ST_PLAY and plays in any
		// other state.
		if (src == playButton) {
			// status 2: playing
			if (player.controller.getStatus() == Controller.ST_PLAY) {
				player.controller.doPause();
			} else {
				try {
					player.controller.doPlay();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (src == stopButton) {
			try {
				player.controller.doStop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (src == captureButton) {
			try {
				player.controller.doCapture();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (src == sinfoButton) {
			player.showSessionInfoFrame(true);
		} else if (src == detachButton) {
			if (!player.detached())
				player.detachFromBrowser(false);
			else
				player.attachToBrowser();
		} else if (src == fullscreenButton) {
			if (!player.isFullscreen()) {
				player.fullscreen();
			} else {
				player.frameview(false);
			}
		} else if (evt.getSource() == scaleButton) {
			// item types: 0 = more, 1 = fixed scale, 2 = autofit
			for (ScaleMenuItem i : scaleMenuItems) {
				if (i.type == ScaleMenuItem.TYPE_SELECT) {
					if (i.scale == player.vc.getScalingFactor())
						i.setState(true);
					else
						i.setState(false);
				} else if (i.type == ScaleMenuItem.TYPE_INPUT) {
					i.setState(false);
				} else if (i.type == ScaleMenuItem.TYPE_AUTO) {
					i.setState(autofit);
				}
			}
			// The menu belongs to the video canvas, so showMenu converts the button position from
			// this panel into canvas coordinates.
			showMenu(scaleMenu, player.vc, scaleButton.getX(), scaleButton.getY());

		} else if (src == speedButton) {
			for (SpeedMenuItem i : speedMenuItems) {
				// selectedItem is static and compared by reference, so only the last chosen item
				// is checked.
				if (i == SpeedMenuItem.selectedItem)
					i.setState(true);
				else
				 i.setState(false);
			}
			showMenu(speedMenu, player.vc, speedButton.getX(), speedButton.getY());
		}

	}

	public void itemStateChanged(ItemEvent evt) {
		hideToolTip();

		Object src = evt.getSource();

		// Check-box menu items fire on each toggle. A fixed scale is applied at once, and when
		// autofit is on the canvas size is refreshed too. AutoFit flips the flag, and only
		// switching it on triggers a frame and canvas resize.
		if (src instanceof ScaleMenuItem) {
			ScaleMenuItem i = (ScaleMenuItem)src;
			if (i.type == ScaleMenuItem.TYPE_INPUT) {
			    new ScaleDialog(player).setVisible(true);
			} else if (i.type == ScaleMenuItem.TYPE_SELECT) {
			    player.scaleCanvas(i.scale);
			    if (autofit) {
				player.vc.updateSize();
			    }
			} else if (i.type == ScaleMenuItem.TYPE_AUTO) {
			    if (autofit == false) {
			        autofit = true;
				player.onVncFrameResized();
				player.vc.updateSize();
			    } else {
			        autofit = false;
			    }
			}
		} else if (src instanceof SpeedMenuItem) {
			SpeedMenuItem item = (SpeedMenuItem)src;
			// The choice is stored statically so the next menu opening checks it; the speed comes
			// from the label, e.g. "x08" gives 8.0.
			SpeedMenuItem.selectedItem = item;
			player.controller.setSpeed(Double.parseDouble(item.getLabel().substring(1)));
			updateSpeedControls(true);
		}
	}

	void initSpeedMenu() {
		// Every label must be 'x' followed by a number Double.parseDouble accepts, because both
		// updateSpeedControls and itemStateChanged parse substring(1); "x01" starts as the
		// selected item.
		speedMenuItems = new SpeedMenuItem[] {
			new SpeedMenuItem("x64", false),
			new SpeedMenuItem("x32", false),
			new SpeedMenuItem("x16", false),
			new SpeedMenuItem("x08", false),
			new SpeedMenuItem("x04", false),
			new SpeedMenuItem("x02", false),
			new SpeedMenuItem("x01", true),
			new SpeedMenuItem("x0.5", false),
			new SpeedMenuItem("x0.25", false),
		};
		speedMenu = new PopupMenu();
		player.vc.add(speedMenu);
		for (SpeedMenuItem i : speedMenuItems) {
			i.addItemListener(this);
			speedMenu.add(i);
		}
	}

	void initScaleMenu() {
		// Fixed-scale values are percentages compared with the canvas's scaling factor; AutoFit
		// and More... carry 0 and are told apart by type.
		scaleMenuItems = new ScaleMenuItem[] {
				new ScaleMenuItem("100%", 100, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("85%", 85, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("80%", 80, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("75%", 75, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("50%", 50, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("25%", 25, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("AutoFit", 0, ScaleMenuItem.TYPE_AUTO),
				new ScaleMenuItem("More...", 0, ScaleMenuItem.TYPE_INPUT),
		};
		scaleMenu = new PopupMenu();
		player.vc.add(scaleMenu);
		for (ScaleMenuItem i : scaleMenuItems) {
			i.addItemListener(this);
			scaleMenu.add(i);
		}
	}

	/**
	 * Both this panel and the given component must be showing, as getLocationOnScreen throws
	 * otherwise. Example: panel at screen (100,700) and canvas at (100,50) give a delta of
	 * (0,650), so a button at (40,10) opens the menu at (40,660) on the canvas.
	 */
	void showMenu(PopupMenu menu, final Component component, final int x, final int y) {
		// x, y are relative to this panel; shift them into the owner's coordinates
		final Component origin = component;
		Point component_screen_location = origin.getLocationOnScreen();
		Point panel_screen_location = getLocationOnScreen();
        final int delta_x = panel_screen_location.x - component_screen_location.x;
        final int delta_y = panel_screen_location.y - component_screen_location.y;

		final PopupMenu popupmenu = menu;
		// The popup is shown from a new thread after a 100 ms pause, so actionPerformed returns
		// first; if the sleep is interrupted, the menu is still shown.
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				    popupmenu.show(origin, x + delta_x, y + delta_y);
			}
		};
		t.start();
	}

	/**
	 * The name resolves against this class's package; a missing resource or an I/O failure yields
	 * null, and ImageIO.read also returns null when no reader fits.
	 */
	private Image readImage(String filename) {
		BufferedImage image = null;
		try (InputStream is = this.getClass().getResourceAsStream(filename)) {
			if (is != null) {
				image = ImageIO.read(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	/**
	 * Each image is loaded only while its field is still null, so a failed load is retried on the
	 * next call.
	 */
	private void checkPlayImage() {
		if (playImg_normal == null)
			playImg_normal = readImage("play.PNG");
		if (playImg_on == null)
			playImg_on = readImage("play-1.PNG");
		if (playImg_press == null)
			playImg_press = readImage("play-2.PNG");
	}

	private void checkPauseImage() {
		if (pauseImg_normal == null)
			pauseImg_normal = readImage("pause.PNG");
		if (pauseImg_on == null)
			pauseImg_on = readImage("pause-1.PNG");
		if (pauseImg_press == null)
			pauseImg_press = readImage("pause-2.PNG");
	}

	/**
	 * Restores the play face and "Play" tooltip and disables snapshots after stopping.
	 */
	public void onStop() {
		checkPlayImage();
		playButton.setImage(playImg_normal, playImg_on, playImg_press, " > ");
		playButton.setToolTip("Play");
		captureButton.setEnabled(false);
	}

	/**
	 * Shows the pause face; if the button has focus, its current image becomes the hover variant
	 * at once, and snapshots are enabled while playing.
	 */
	public void onPlay() {
		checkPauseImage();
		playButton.setImage(pauseImg_normal, pauseImg_on, pauseImg_press, " || ");
		playButton.setToolTip("Pause");
		if (playButton.isFocusOwner()) {
			playButton.setCurrentImage(pauseImg_on);
		}
		captureButton.setEnabled(true);
	}

	public void onPause() {
		checkPlayImage();
		playButton.setImage(playImg_normal, playImg_on, playImg_press, " > ");
		playButton.setToolTip("Play");
		if (playButton.isFocusOwner()) {
			playButton.setCurrentImage(playImg_on);
		}
	}

	/**
	 * Snapshots are allowed only when the stream's packet stamp is positive or exactly -2.
	 */
	public void onSeek() {
		if (player.rfb.getPacketStamp() > 0 || player.rfb.getPacketStamp() == -2) {
			captureButton.setEnabled(true);
		} else {
			captureButton.setEnabled(false);
		}
	}

	public void onCapture() {
		// Resets the capture button's face to its "normal" image.
		captureButton.setCurrentImage(captureButton.getImage("normal"));
	}

	private void checkDetachImage() {
		if (detachImg_normal == null)
			detachImg_normal = readImage("detach.PNG");
		if (detachImg_on == null)
			detachImg_on = readImage("detach-1.PNG");
		if (detachImg_press == null)
			detachImg_press = readImage("detach-2.PNG");
	}

	private void checkAttachImage() {
		if (attachImg_normal == null)
			attachImg_normal = readImage("attach.PNG");
		if (attachImg_on == null)
			attachImg_on = readImage("attach-1.PNG");
		if (attachImg_press == null)
			attachImg_press = readImage("attach-2.PNG");
	}

	/**
	 * Does nothing when no detach button was created; otherwise the button switches to its attach
	 * face and tooltip.
	 */
	public void onDetach() {
		if (detachButton == null)
			return;
		checkAttachImage();
		detachButton.setImage(attachImg_normal, attachImg_on, attachImg_press, " & ");
		detachButton.setToolTip("Attach to browser");
		if (detachButton.isFocusOwner()) {
			detachButton.setCurrentImage(attachImg_on);
		}
	}

	public void onAttach() {
		if (detachButton == null)
			return;
		checkDetachImage();
		detachButton.setImage(detachImg_normal, detachImg_on, detachImg_press, " ^ ");
		detachButton.setToolTip("Detach from browser");
		if (detachButton.isFocusOwner()) {
			detachButton.setCurrentImage(detachImg_on);
		}
	}

	private void checkFullscreenImage() {
		if (fullscreenImg_normal == null)
			fullscreenImg_normal = readImage("fullscreen.PNG");
		if (fullscreenImg_on == null)
			fullscreenImg_on = readImage("fullscreen-1.PNG");
		if (fullscreenImg_press == null)
			fullscreenImg_press = readImage("fullscreen-2.PNG");
	}

	private void checkWindowsImage() {
		if (windowsImg_normal == null)
			windowsImg_normal = readImage("windows.PNG");
		if (windowsImg_on == null)
			windowsImg_on = readImage("windows-1.PNG");
		if (windowsImg_press == null)
			windowsImg_press = readImage("windows-2.PNG");
	}

	/**
	 * Walks only this panel's direct children and hides tooltips on image buttons, skipping the
	 * labels and slider.
	 */
	void hideToolTip() {
		Component[] components = getComponents();
		for (Component c : components) {
			if (c instanceof ImageButton) {
				ImageButton b = (ImageButton)c;
				b.hideToolTip();
			}
		}
	}

	/**
	 * While fullscreen is on, the fullscreen button shows the window-mode face and tooltip;
	 * onWindows switches it back.
	 */
	public void onFullscreen() {
		hideToolTip();
		checkWindowsImage();
		fullscreenButton.setImage(windowsImg_normal, windowsImg_on, windowsImg_press, " [><] ");
		fullscreenButton.setToolTip("Window mode");
	}

	public void onWindows() {
		hideToolTip();
		checkFullscreenImage();
		fullscreenButton.setImage(fullscreenImg_normal, fullscreenImg_on, fullscreenImg_press, " [<>] ");
		fullscreenButton.setToolTip("Full screen mode");
	}

}
