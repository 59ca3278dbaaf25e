/*
 * Modal dialog that lets the user type a new canvas scale, starting from the current scaling
 * factor of player.vc. initialize builds a grid of labels, the text field and the OK and Cancel
 * buttons, places the dialog against the player's control panel, and wires keys so Escape and
 * Enter work from any child component. A text listener keeps OK disabled while the field is blank.
 * onOK validates the text, caps it and hands it to player.scaleCanvas, refreshing the viewer size
 * when autofit is on; actionPerformed disposes the dialog after either button or after Enter in
 * the field.
 */
package com.weltarix.guiplayer;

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
import java.awt.Point;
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

public class ScaleDialog extends Dialog implements ActionListener{
	GuiPlayer							player;
	TextField   					scaleValueField;
	Button           				okButton;
    Button           				cancelButton;
    
	public ScaleDialog(GuiPlayer player) {
		super(player.vncFrame, "Scale Dialog", true);
		this.player = player;
		initialize();
	}

	void initialize()
	{
		// Pre-filled and selected so that typing replaces the current factor at once.
		scaleValueField = new TextField(String.valueOf(player.vc.getScalingFactor()), 10);
		scaleValueField.selectAll();
		// Enter in the field reaches actionPerformed, which only disposes because the source is
		// not okButton; the Enter key itself is handled by dispatchHotKey.
		scaleValueField.addActionListener(this);
		
		okButton     = new Button("  OK  ");
        okButton.addActionListener(this);
        cancelButton = new Button("Cancel");
        cancelButton.addActionListener(this);      
        
        Label label = new Label("( 10 <= an integer <= 200 )");
        label.setFont(new Font("SansSerif", Font.ITALIC, 12));
        
        // Add components.
        Panel gr;
        gr = new Panel();
        gr.setLayout(new GridBagLayout());
        // One constraints object is reused for every cell; GridBag overwrites only gridx and
        // gridy, so the gridwidth of 2 set here holds until it is changed below.
        GridBagConstraints gbcg = new GridBagConstraints();
        gbcg.gridwidth = 2;
        gbcg.insets = new Insets(2, 2, 2, 2);
        gbcg.fill = GridBagConstraints.BOTH;
        
        GridBag(gr, new Label("Scale Value"), gbcg, 0, 0);
        GridBag(gr, label, gbcg, 2, 1);
        GridBag(gr, scaleValueField, gbcg, 0, 1);

        gbcg.gridwidth = 1;
        GridBag(gr, okButton, gbcg, 0, 2);
        GridBag(gr, cancelButton, gbcg, 1, 2);

        add(gr);
        pack();
        this.setResizable(false);
       
        // Both branches rely on getHeight being valid after pack. In fullscreen the bottom edge is
        // lifted the control panel's height above the canvas bottom: canvas top 0, height 1080,
        // control panel 40 and dialog 120 give y = 920. Otherwise the bottom edge sits on the
        // control panel's top.
        if (player.isFullscreen()) {
        		Point cp = player.canvasPanel.getLocationOnScreen();
        		cp.y = cp.y + player.canvasPanel.getHeight() - player.ctrlPanel.getHeight() - getHeight();
        		this.setLocation(cp.x, cp.y);
    		} else {
    			Point cp = player.ctrlPanel.getLocationOnScreen();
    			cp.y = cp.y - getHeight();
    			this.setLocation(cp.x, cp.y);
    		}
        
        this.addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent evt) {
        		ScaleDialog.this.dispose();
        	}
        });
        
        scaleValueField.addTextListener(new TextListener(){
			public void textValueChanged(TextEvent evt) {
				okIsEnabled();
			}
        });
        okIsEnabled();
        
        // Must run after add(gr) so the recursion reaches every component already in the tree.
        registerHotKeyListener(this);
	}

	protected void registerHotKeyListener(Component comp)
	{
		comp.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				dispatchHotKey(e);
			}
		});
		// Buttons, labels and text fields are not AWT Containers, so each gets one listener in the
		// else branch; nested panels get theirs from the first step of the recursive call.
		if (!(comp instanceof Container)) return;
		
		Container container = (Container)comp;
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component child = container.getComponent(i);
			if (child instanceof Container)
					registerHotKeyListener(child);
			else {
				child.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						dispatchHotKey(e);
					}
				});
			}
		}		
	}
	
	void dispatchHotKey(KeyEvent e)
	{
		// Compared by character: Escape and Enter produce chars 27 and 10, which equal these key
		// codes.
		switch(e.getKeyChar()) {
		case KeyEvent.VK_ESCAPE:
			dispose();
			break;
		case KeyEvent.VK_ENTER:
			// Enter while Cancel has focus closes without applying the value.
			if (cancelButton.isFocusOwner())
				dispose();
			else
				onOK();
			break;
		}
	}
	
    /* Enables the OK button when the textfield contains any value */
    void okIsEnabled() {
        if (scaleValueField.getText() != null
            && scaleValueField.getText().trim().length() > 0) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }
    
    void GridBag(Container cont, Component component, GridBagConstraints g, int x, int y)
    {
        g.gridx = x;
        g.gridy = y;
        // The layout keeps its own copy of the constraints, so later edits to g do not move
        // components already added.
        cont.add(component,g);
    }
    
    void onOK() 
    {
    		String szScale = scaleValueField.getText();
        
        // Accepts an optional plus sign and two or three digits without a leading zero, so 10 to
        // 999; "5", "050" and "12.5" are rejected. Through the OK button the dialog still closes
        // after this message, because actionPerformed disposes whatever onOK did.
        if (!szScale.matches("^\\+?[1-9]\\d{1,2}$")) {
        		JOptionPane.showMessageDialog(this, "Wrong format, please check it!");
        		return ;
        }
        
        int iScale = (int)Double.parseDouble(szScale);
        // Values over 200 are capped: "350" becomes 200.
        if(iScale > 200) iScale = 200;
        player.scaleCanvas(iScale);
        
        if (player.ctrlPanel.autofit)
        	player.vc.updateSize();
    }
    
    public void actionPerformed(ActionEvent e) {
        
        if (e.getSource() == okButton)
            onOK();
        
        dispose();
    }
}
