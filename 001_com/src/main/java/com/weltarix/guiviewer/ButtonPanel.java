/*
 * Builds the viewer's button row and routes every click and menu choice back to the viewer. Button
 * clicks and key-menu items arrive in actionPerformed, which tells them apart by event source.
 * Scale-menu items arrive in itemStateChanged. The scale menu is built once, while the keys menu
 * is rebuilt each time it opens. Input for the server is written to viewer.rfb while holding its
 * lock, and each path first checks that a connection or canvas exists.
 */
package com.weltarix.guiviewer;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * The viewer's row of buttons: full screen, detach (applet only), scale menu, keys menu and, in
 * dual slave mode, pause/continue. Buttons show their image when one is found beside this class,
 * otherwise a text label.
 */
class ButtonPanel extends Panel implements ActionListener, ItemListener {
	/**
	 * The viewer's rfb and vc are null until connected, so each handler that uses them checks for
	 * that first.
	 */
	GuiViewer viewer;

	ImageButton fullscreenButton;
	/**
	 * Stays null outside an applet or when already in a separate frame, so every use checks it.
	 */
	ImageButton detachButton;
	ImageButton scaleButton;
	ImageButton keysButton;
	/**
	 * Exists only while dual slave mode is on, and is null otherwise.
	 */
	ImageButton pauseContinueButton;

	PopupMenu scaleMenu;
	PopupMenu keysMenu;
	ScaleMenuItem[] scaleMenuItems;
	MenuItem macroDialogItem;

	/**
	 * Only the main panel's copy is read and written, through mainPanel().
	 */
	boolean autofit = false;
	// the slave session starts paused; the first click sends "continue"
	boolean slavePaused = true;

	ButtonPanel(GuiViewer v) {
		viewer = v;
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));

		// The order of these calls is the left-to-right order of the buttons.
		fullscreenButton = addButton("fullscreen.PNG", " [<>] ");
		if (viewer.isInAnApplet() && !viewer.isInSeparateFrame())
			detachButton = addButton("detach.PNG", " ^ ");
		scaleButton = addButton("scale.PNG", " x ");
		keysButton = addButton("keys.PNG", " Keys ");

		initScaleMenu();
		keysMenu = new PopupMenu();
		// A popup must be added to a component before show() can place it; the keys menu starts
		// empty and is filled on each open.
		add(keysMenu);
	}

	private ImageButton addButton(String image, String label) {
		ImageButton b = new ImageButton(image, label);
		b.addActionListener(this);
		add(b);
		return b;
	}

	void initScaleMenu() {
		// The AUTO and INPUT items carry scale 0, which is never used, since only SELECT items
		// pass their scale to the viewer.
		scaleMenuItems = new ScaleMenuItem[] {
				new ScaleMenuItem("100%", 100, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("85%", 85, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("75%", 75, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("50%", 50, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("25%", 25, ScaleMenuItem.TYPE_SELECT),
				new ScaleMenuItem("AutoFit", 0, ScaleMenuItem.TYPE_AUTO),
				new ScaleMenuItem("More...", 0, ScaleMenuItem.TYPE_INPUT),
		};
		scaleMenu = new PopupMenu();
		add(scaleMenu);
		for (ScaleMenuItem i : scaleMenuItems) {
			i.addItemListener(this);
			scaleMenu.add(i);
		}
	}

	// Fixed key sequences first, then the saved macros, then the macro dialog.
	void fillKeysMenu() {
		// Clearing first keeps repeated opens from stacking items; macroDialogItem is recreated
		// too, so actionPerformed compares against the newest one.
		keysMenu.removeAll();
		addKeySeq("Ctrl-Alt-Del", "Left Ctrl", "Left Alt", "Delete");
		addKeySeq("Ctrl-Esc", "Left Ctrl", "Esc");
		addKeySeq("Alt-Tab", "Left Alt", "Tab");
		addKeySeq("Alt-F4", "Left Alt", "F4");
		keysMenu.addSeparator();
		for (String name : KeyMacro.sortMacroNameList) {
			KeyMacroMenuItem item = new KeyMacroMenuItem(name, KeyMacroMenuItem.TYPE_KEYMACRO,
					KeyMacro.macroMap.get(name));
			item.addActionListener(this);
			keysMenu.add(item);
		}
		// The second separator appears only when macros exist, so an empty macro list leaves a
		// single separator.
		if (!KeyMacro.sortMacroNameList.isEmpty())
			keysMenu.addSeparator();
		macroDialogItem = new MenuItem("Keyboard Macros...");
		macroDialogItem.addActionListener(this);
		keysMenu.add(macroDialogItem);
	}

	// Presses the keys in order and releases them in reverse order.
	private void addKeySeq(String label, String... keynames) {
		// For Ctrl-Alt-Del this gives six events: press Left Ctrl, Left Alt, Delete, then release
		// Delete, Left Alt, Left Ctrl.
		ArrayList<MacroKeyEvent> seq = new ArrayList<MacroKeyEvent>();
		for (String k : keynames)
			seq.add(new MacroKeyEvent(MacroKeyMap.keyMap.get(k), KeyEvent.KEY_PRESSED));
		for (int i = keynames.length - 1; i >= 0; i--)
			seq.add(new MacroKeyEvent(MacroKeyMap.keyMap.get(keynames[i]), KeyEvent.KEY_RELEASED));
		KeyMacroMenuItem item = new KeyMacroMenuItem(label, KeyMacroMenuItem.TYPE_KEYSEQ, seq);
		item.addActionListener(this);
		keysMenu.add(item);
	}

	void setDualSlaveMode(boolean on) {
		// Calling with the same value twice changes nothing: no second button is added and no
		// absent one is removed.
		if (on && pauseContinueButton == null) {
			pauseContinueButton = addButton("continue.PNG", " Continue ");
		} else if (!on && pauseContinueButton != null) {
			remove(pauseContinueButton);
			pauseContinueButton = null;
		}
	}

	// Sends "continue" (2) when paused and "pause" (1) when running, and relabels the button.
	void onPauseContinueClicked(ActionEvent evt) {
		// Without a connection the click is ignored and the paused state stays as it is.
		if (viewer.rfb == null)
			return;
		try {
			// Holding the rfb lock keeps this command from interleaving with key sequences, which
			// are written under the same lock.
			synchronized (viewer.rfb) {
				viewer.rfb.writeSlaveCmd((byte) (slavePaused ? 2 : 1));
			}
			// Reached only if the write did not throw, so a failed send leaves the state and the
			// label unchanged.
			slavePaused = !slavePaused;
			if (pauseContinueButton != null)
				pauseContinueButton.setLabel(slavePaused ? " Continue " : " Pause ");
			// Lays the row out again so it fits the new label.
			validate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void enableButtons() {
		fullscreenButton.setEnabled(true);
		scaleButton.setEnabled(true);
		if (detachButton != null)
			detachButton.setEnabled(true);
		// The keys button is enabled only when a canvas exists and accepts input.
		enableRemoteAccessControls(viewer.vc != null && viewer.vc.isInputEnabled());
	}

	// Offline only the view itself can still be changed.
	void disableButtonsOnDisconnect() {
		enableRemoteAccessControls(false);
		if (pauseContinueButton != null)
			pauseContinueButton.setEnabled(false);
	}

	// the keys menu sends input; the slave's pause/continue is no input and stays as it is
	void enableRemoteAccessControls(boolean enable) {
		keysButton.setEnabled(enable);
	}

	public void onDetach() {
		if (detachButton != null)
			detachButton.setImage("attach.PNG", " & ");
	}

	public void onAttach() {
		if (detachButton != null)
			detachButton.setImage("detach.PNG", " ^ ");
	}

	public void onFullScreen() {
		fullscreenButton.setImage("windows.PNG", " [><] ");
	}

	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();

		if (src == fullscreenButton) {
			if (!viewer.isFullscreen())
				viewer.fullscreen();
			else
				viewer.frameview(false);
		} else if (src == detachButton) {
			if (!viewer.detached())
				viewer.detachFromBrowser();
			else
				viewer.attachToBrowser();
		} else if (src == scaleButton) {
			// Marks the current choice before showing the menu. At scaling factor 75 only the 75%
			// item is checked, AutoFit follows the main panel's flag, and More... is never
			// checked.
			for (ScaleMenuItem i : scaleMenuItems) {
				if (i.type == ScaleMenuItem.TYPE_SELECT)
					i.setState(viewer.vc != null && i.scale == viewer.vc.getScalingFactor());
				else if (i.type == ScaleMenuItem.TYPE_AUTO)
					i.setState(mainPanel().autofit);
				else
					i.setState(false);
			}
			// Opens just below the button.
			scaleMenu.show(scaleButton, 0, scaleButton.getHeight());
		} else if (src == keysButton) {
			// Rebuilt on every open so that macros saved since the last open are listed.
			fillKeysMenu();
			keysMenu.show(keysButton, 0, keysButton.getHeight());
		} else if (src == pauseContinueButton) {
			onPauseContinueClicked(evt);
		} else if (src == macroDialogItem) {
			new KeyMacroDialog(viewer).setVisible(true);
		} else if (src instanceof KeyMacroMenuItem && viewer.rfb != null) {
			// All events of one item are written under a single lock, so other writers that lock
			// rfb cannot come between them.
			synchronized (viewer.rfb) {
				for (MacroKeyEvent e : ((KeyMacroMenuItem) src).keyseq)
					KeyMacro.sendKey(viewer.vc, viewer.rfb, e);
			}
			// Gives the keyboard back to the remote desktop after the menu closes.
			viewer.moveFocusToDesktop();
		}
	}

	// the viewer reads autofit from its own panel, also when the full-screen copy sets it
	private ButtonPanel mainPanel() {
		return viewer.buttonPanel != null ? viewer.buttonPanel : this;
	}

	public void itemStateChanged(ItemEvent evt) {
		// With no canvas yet, scale choices are ignored.
		if (!(evt.getSource() instanceof ScaleMenuItem) || viewer.vc == null)
			return;

		ScaleMenuItem i = (ScaleMenuItem) evt.getSource();
		if (i.type == ScaleMenuItem.TYPE_INPUT) {
			new ScaleDialog(viewer).setVisible(true);
		} else if (i.type == ScaleMenuItem.TYPE_SELECT) {
			viewer.scaleCanvas(i.scale);
			// When autofit is on, the canvas size is updated after the new factor is applied.
			if (mainPanel().autofit)
				viewer.vc.updateSize();
		} else if (i.type == ScaleMenuItem.TYPE_AUTO) {
			// Toggles the flag on the main panel. Turning it on recomputes the fit at once;
			// turning it off keeps the current scale.
			mainPanel().autofit = !mainPanel().autofit;
			if (mainPanel().autofit) {
				viewer.onVncFrameResized();
				viewer.vc.updateSize();
			}
		}
	}

	/**
	 * A button drawing its image, or its text label when the image is not found.
	 */
	static class ImageButton extends Button {
		Image img;

		ImageButton(String image, String label) {
			setImage(image, label);
		}

		void setImage(String image, String label) {
			// Cleared first so a failed load falls back to the text label instead of keeping the
			// old image.
			img = null;
			try {
				// Looked up beside this class; a missing resource gives null and so the text
				// label.
				InputStream res = ButtonPanel.class.getResourceAsStream(image);
				if (res != null)
					img = ImageIO.read(res);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With an image loaded, the text is reduced to blanks so that only the drawn image
			// carries meaning.
			setLabel(img == null ? label : "   ");
			repaint();
		}

		/**
		 * The image is stretched to the button's current width and height.
		 */
		public void paint(Graphics g) {
			if (img != null)
				g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
		}
	}
}
