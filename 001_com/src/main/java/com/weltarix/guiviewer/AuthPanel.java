package com.weltarix.guiviewer;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Password entry shown in the viewer while VNC authentication waits for it.
 */
class AuthPanel extends Panel implements ActionListener {
	TextField passwordField;
	Button okButton;
	String password;

	AuthPanel(GuiViewer v) {
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		setBackground(SystemColor.control);

		add(new Label("Password:"));
		passwordField = new TextField(16);
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		add(passwordField);

		okButton = new Button("OK");
		okButton.addActionListener(this);
		add(okButton);
	}

	void moveFocusToDefaultField() {
		passwordField.requestFocus();
	}

	public synchronized void actionPerformed(ActionEvent evt) {
		password = passwordField.getText();
		passwordField.setEnabled(false);
		okButton.setEnabled(false);
		notifyAll();
	}

	// Blocks until the password is entered (Enter in the field or OK).
	synchronized String getPassword() throws InterruptedException {
		while (password == null)
			wait();
		return password;
	}
}
