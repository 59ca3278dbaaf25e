package com.weltarix.guilib.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

/**
 * The viewer's start-up window: a title, the status of the connection and a Cancel button that
 * invokes the registered method on the registered object (on a thread of its own, so that the
 * callback may wait). The callers wait and notify on this object itself.
 */
public class SplashScreen {

	private Frame frame;
	private Label status;
	private Method cancelMethod;
	private Object cancelTarget;

	public SplashScreen() {
	}

	/** The method (no arguments) to invoke on target when Cancel is pressed. */
	public void registerCancleEventCallback(Method method, Object target) {
		cancelMethod = method;
		cancelTarget = target;
	}

	/** Shows the window in the middle of the screen. */
	public synchronized void splash() {
		if (frame != null)
			return;
		frame = new Frame("Connecting");
		frame.setUndecorated(true);
		frame.setBackground(new Color(236, 236, 236));
		frame.setLayout(new BorderLayout(10, 10));

		Label title = new Label("Remote Desktop", Label.CENTER);
		title.setFont(new Font("Dialog", Font.BOLD, 18));
		frame.add(title, BorderLayout.NORTH);

		status = new Label("Starting...", Label.CENTER);
		frame.add(status, BorderLayout.CENTER);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		Button cancel = new Button("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		buttons.add(cancel);
		frame.add(buttons, BorderLayout.SOUTH);

		frame.setSize(400, 150);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((d.width - 400) / 2, (d.height - 150) / 2);
		frame.setVisible(true);
	}

	/** Shows str as the status line. */
	public void showStatus(String str) {
		Label l = status;
		if (l != null)
			l.setText(str);
	}

	/** Closes the window. */
	public void dispose() {
		Frame f;
		synchronized (this) {
			f = frame;
			frame = null;
			status = null;
		}
		if (f != null)
			f.dispose();
	}

	private void onCancel() {
		if (cancelMethod == null)
			return;
		new Thread("splash-cancel") {
			@Override
			public void run() {
				try {
					cancelMethod.invoke(cancelTarget);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
