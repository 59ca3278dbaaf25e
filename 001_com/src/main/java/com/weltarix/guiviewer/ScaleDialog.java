/*
 * Shows a modal dialog over the viewer frame for typing a new scaling factor, prefilled with
 * vc.getScalingFactor(). The OK and Cancel buttons close it through actionPerformed, and Escape
 * closes it directly. Enter runs onOK unless Cancel has focus; onOK checks the text, caps the
 * value at 200, calls viewer.scaleCanvas and, when autofit is on, vc.updateSize.
 */
package com.weltarix.guiviewer;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

@SuppressWarnings("all")
public class ScaleDialog extends Dialog implements ActionListener {
	GuiViewer viewer;
	TextField scaleValueField;
	Button okButton,cancelButton;
	public ScaleDialog(GuiViewer viewer) {
		super(viewer.vncFrame, "Scale Dialog", true);
		this.viewer = viewer;
		initialize();
	}
	void initialize() {
		int curScaleValue = viewer.vc.getScalingFactor();
		scaleValueField = new TextField(String.valueOf(curScaleValue), 10);
		scaleValueField.selectAll();
		scaleValueField.addActionListener(this);
		
		okButton = new Button("  OK  ");
		okButton.addActionListener(this);
		
		cancelButton = new Button("Cancel");
		cancelButton.addActionListener(this);
		
		Label note = new Label("( 10 <= an integer <= 200 )");
		note.setFont(new Font("SansSerif", Font.ITALIC, 12));
		
		
		Panel panel = new Panel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = 2;
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.BOTH;

		//row0
		GridBag(panel,new Label("Scale Value"), c, 0, 0);
		//row1
		GridBag(panel, note, c, 2, 1);
		
		//row1
		GridBag(panel, scaleValueField, c, 0, 1);
		
		
		c.gridwidth=1;
		//row2
		GridBag(panel, okButton, c, 0, 2);

		GridBag(panel, cancelButton, c, 1, 2);
		
		add(panel);
		// getLocationOnScreen needs canvasPanel to be showing on screen, or AWT throws
		// IllegalComponentStateException.
		setLocation(viewer.canvasPanel.getLocationOnScreen());
		pack();
		setResizable(false);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		scaleValueField.addTextListener(new TextListener(){
			public void textValueChanged(TextEvent e) {
				okIsEnabled();
			}
		});
		okIsEnabled();
		// Runs after add(panel) so that the recursion reaches the field and both buttons; a
		// component added later would get no hotkey listener.
		registerHotKeyListener(this);
	}
	void okIsEnabled() {
		// Empty or blank text disables OK; the number format is checked only in onOK.
		okButton.setEnabled(scaleValueField.getText()!=null&&scaleValueField.getText().trim().length()>0);
	}
	void GridBag(Container con,Component comp, GridBagConstraints c, int x, int y) {
		c.gridx = x;
		c.gridy = y;
		con.add(comp, c);
	}
	protected void registerHotKeyListener(Component comp) {
		comp.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				dispatchHotKey(e);
			}
		});

		//Check if comp is Container or not
		if (comp instanceof Container) {
			Container con = (Container) comp;
			//loop to register recursively
			for (int i = 0; i < con.getComponentCount(); i++) {
				Component ch = con.getComponent(i);
				if (ch instanceof Container)
					registerHotKeyListener(ch);
				else
					ch.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							dispatchHotKey(e);
						}
					});
			}
		}
	}
	void dispatchHotKey(KeyEvent e) {
		// The key char is compared with VK_ENTER and VK_ESCAPE because those codes equal the
		// characters '\n' and 27. Unlike actionPerformed, the Enter path leaves the dialog open
		// after onOK.
		char keyChar = e.getKeyChar();
		switch (keyChar) {
		case KeyEvent.VK_ENTER:
			if(cancelButton.isFocusOwner()){
				dispose();
			}else{
				onOK();
			}
			break;
		case KeyEvent.VK_ESCAPE:
			dispose();
			break;
		default:
			break;
		}
	}
	void onOK() {
		String value = scaleValueField.getText();
		// Allows an optional '+', a leading digit from 1 to 9 and one or two more digits, that is
		// 10 to 999. "5" and "010" fail, "+150" gives 150, and "250" passes but is capped to 200
		// below.
		boolean isScaleValueFormat = value.matches("^\\+?[1-9]\\d{1,2}$");
		if(!isScaleValueFormat){
			JOptionPane.showMessageDialog(this, "Wrong format, please check it!");
			return;
		}
		int scale = (int)Double.parseDouble(value);
		scale = scale>200?200:scale;
		viewer.scaleCanvas(scale);
		if(viewer.buttonPanel.autofit){
			viewer.vc.updateSize();
		}
	}
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource()==okButton){
			onOK();
		}
		// Every action closes the dialog, even after onOK has rejected the text. The field's own
		// Enter action arrives here with the field as source, so it only disposes.
		dispose();
	}
}
