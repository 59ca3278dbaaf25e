package com.weltarix.guilib.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A tooltip for an AWT component: the text shows in a small window under the pointer after it
 * has rested on the component for a moment, and goes when the pointer leaves or presses.
 */
public class ToolTip {

	private static final int DELAY = 600; // ms

	private final Component owner;
	private String tip;
	private Window window;
	private javax.swing.Timer timer;
	private Point pointer = new Point();

	public ToolTip(String tip, Component owner) {
		this.tip = tip;
		this.owner = owner;
		timer = new javax.swing.Timer(DELAY, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				show();
			}
		});
		timer.setRepeats(false);
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				pointer = e.getPoint();
				timer.restart();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				pointer = e.getPoint();
				if (window == null)
					timer.restart();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				removeToolTip();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				removeToolTip();
			}
		};
		owner.addMouseListener(ma);
		owner.addMouseMotionListener(ma);
	}

	/** Changes the text, also of a tooltip being shown. */
	public void setTip(String tip) {
		this.tip = tip;
		if (window != null) {
			Label l = (Label) window.getComponent(0);
			l.setText(tip);
			window.pack();
		}
	}

	/** Hides the tooltip (it shows again on the next rest of the pointer). */
	public void removeToolTip() {
		timer.stop();
		if (window != null) {
			window.dispose();
			window = null;
		}
	}

	private void show() {
		if (window != null || !owner.isShowing() || tip == null || tip.length() == 0)
			return;
		Window w = new Window(javax.swing.SwingUtilities.getWindowAncestor(owner));
		Label l = new Label(tip);
		l.setBackground(new Color(255, 255, 225));
		l.setForeground(Color.black);
		w.add(l);
		w.pack();
		Point p = owner.getLocationOnScreen();
		w.setLocation(p.x + pointer.x, p.y + pointer.y + 20);
		w.setVisible(true);
		window = w;
	}
}
