/*
 * Builds one keyboard macro as an ordered list of "PRESSED <key>" and "RELEASED <key>" text
 * entries in a modal AWT dialog, then stores it in KeyMacro. The category Choice refills keyList,
 * the press and release buttons insert entries into keyEventList, and up, down, remove and clear
 * edit that sequence. addMacro or modifyMacro must set operation and reset the lists before the
 * dialog is shown. OK runs makeKeySequence, which parses each entry back through
 * MacroKeyMap.keyMap into MacroKeyEvent objects and hands the name and its sorted position to the
 * parent KeyMacroDialog. onButtonIsEnabled runs after each edit so that the buttons match the
 * current selections and name.
 */
package com.weltarix.guiviewer;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * Listens to its own buttons, so actionPerformed tells them apart by event source.
 */
public class KeyMacroModifyDialog extends Dialog implements ActionListener {
	
	Button pressButton;
	Button releaseButton;
	Button removeButton;
	Button upButton;
	Button downButton;
	Button okButton;
	Button cancelButton;
	Button clearButton;
	Choice seqCho;
	List keyList;
	List keyEventList;
	TextField macroNameField;
	/**
	 * Parent dialog, called back through removeOperate, onAddKeySequence and onButtonIsEnabled;
	 * its macroList selection decides which macro a modify replaces.
	 */
	KeyMacroDialog macroDlg;
	
	/**
	 * Shared by the GridBag helper: each placement uses whatever constraint values were last set
	 * on c.
	 */
	Panel pan;
	GridBagConstraints c;
	
	/* 0: adding a new macro, 1: modifying an existing macro */
	int operation;
	
	/**
	 * Modal and owned by dlg; the components are built here, but the dialog stays hidden until
	 * addMacro or modifyMacro shows it.
	 */
	public KeyMacroModifyDialog(KeyMacroDialog dlg) {
		super(dlg, "Modify Key Macro", true);
		macroDlg=dlg;
		setResizable(false);
		initAddKeyboardFrame();
	}
	
	public void initAddKeyboardFrame()
	{
		macroNameField=new TextField("",10);
		
		seqCho=new Choice();
		seqCho.add("Function Key");
		seqCho.add("Sign Key");
		seqCho.add("Normal Key");
		seqCho.add("Control Key");
		seqCho.add("NumPad Key");
		
		keyList=new List(10,false);
		// The Choice starts on its first item and fires no item event for it, so the matching keys
		// are filled in by hand here.
		if("Function Key".equals(seqCho.getSelectedItem()))
		{
			for(String key:MacroKeyMap.keyName_Function)
				keyList.add(key);
		}
		
		seqCho.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Clearing first keeps keys from different categories from piling up in one list.
				keyList.removeAll();
				
				if(e.getItem()=="Function Key")
				{
					for(String key:MacroKeyMap.keyName_Function)
						keyList.add(key);
				}
				else if(e.getItem()=="Sign Key")
				{
					for(String key:MacroKeyMap.keyName_Sign)
						keyList.add(key);
				}
				else if(e.getItem()=="Normal Key")
				{
					// Generated rather than read from a table: 10 digits, 26 lower-case and 26
					// upper-case letters, 62 names in all, which makeKeySequence later looks up by
					// name in MacroKeyMap.keyMap.
					for(char ch='0';ch<='9';ch++)
						keyList.add(String.valueOf(ch));
					for(char ch='a';ch<='z';ch++)
						keyList.add(String.valueOf(ch));
					for(char ch='A';ch<='Z';ch++)
						keyList.add(String.valueOf(ch));
				}
				else if(e.getItem()=="Control Key")
				{
					for(String key:MacroKeyMap.keyName_Control)
						keyList.add(key);
				}
				else if(e.getItem()=="NumPad Key")
				{
					for(String key:MacroKeyMap.keyName_NumPad)
						keyList.add(key);
				}
			}
		});
		
		keyEventList=new List(10,false);
		
		pressButton=new Button("Press Key");
		pressButton.addActionListener(this);
		releaseButton=new Button("Release Key");
		releaseButton.addActionListener(this);
		removeButton=new Button("Remove");
		removeButton.addActionListener(this);
		upButton=new Button("   ^   ");
		upButton.addActionListener(this);
		downButton=new Button("   v   ");
		downButton.addActionListener(this);
		okButton=new Button("  OK  ");
		okButton.addActionListener(this);
		cancelButton=new Button("Cancel");
		cancelButton.addActionListener(this);
		clearButton=new Button("Clear");
		clearButton.addActionListener(this);
		
		pan=new Panel();
		pan.setLayout(new GridBagLayout());
		c=new GridBagConstraints();
		c.gridheight=1;
		c.fill=GridBagConstraints.BOTH;
		
		// The 37-pixel right inset opens a gap between the left key column and the right event
		// column.
		c.insets=new Insets(2,0,2,37);
		c.gridwidth=2;
		GridBag(0, 0, new Label("Macro Sequence"));
		GridBag(0, 1, seqCho);
		
		c.gridwidth=4;
		GridBag(3, 0, new Label("Keyboard Macro Name"));
		GridBag(3, 1, macroNameField);
		
		c.gridwidth=2;
		// Height 4 makes keyList span rows 2 to 5, level with keyEventList, so the button row can
		// sit at row 6.
		c.gridheight=4;
		GridBag(0, 2, keyList);
		
		c.gridwidth=4;
		c.insets=new Insets(2,0,2,0);
		GridBag(3, 2, keyEventList);
		
		c.gridwidth=1;
		c.gridheight=1;
		GridBag(3, 6, upButton);
		GridBag(4, 6, downButton);
		GridBag(5, 6, removeButton);
		GridBag(6, 6, clearButton);
		GridBag(0, 6, pressButton);
		c.insets=new Insets(2,0,2,37);
		GridBag(1, 6, releaseButton);
		
		c.gridwidth=6;
		c.gridheight=1;
		c.fill=GridBagConstraints.SOUTHEAST;
		GridBag(5,7,cancelButton);
		c.insets=new Insets(2,0,2,0);
		GridBag(6,7,okButton);
		
		
		macroNameField.addTextListener(new TextListener() {
			@Override
			public void textValueChanged(TextEvent e) {
				onButtonIsEnabled();
			}
		});
		
		keyList.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				// A click with nothing selected selects the first key, so the press and release
				// buttons can be enabled straight away.
				if(keyList.getItemCount()>0&&keyList.getSelectedIndex()<0)
				{
					keyList.select(0);
				}
				onButtonIsEnabled();
			}
		});
		
		keyEventList.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				if(keyEventList.getItemCount()>0&&keyEventList.getSelectedIndex()<0)
				{
					keyEventList.select(0);
				}
				onButtonIsEnabled();
			}
		});
		
		this.add(pan);
		this.setTitle("Add Keyboard Macro");
		this.setBackground(Color.LIGHT_GRAY);
		this.setBounds(120,150,408,310);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				KeyMacroModifyDialog.this.dispose();
			}
		});
		
		// Runs after pan is added, so the recursion reaches every component already in the dialog;
		// components added later get no hot-key listener.
		registerHotKeyListener(this);
		// Stays hidden until addMacro or modifyMacro sets the mode and shows it.
		this.setVisible(false);
	}
	
	/**
	 * A Container receives the listener when the recursive call handles it, and leaf components
	 * receive it directly, so a key press on any existing component reaches dispatchHotKey.
	 */
	protected void registerHotKeyListener(Component comp) {
		comp.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				dispatchHotKey(e);
			}
		});
		
		if (comp instanceof Container) {
			Container container = (Container) comp;
			for (int i = 0; i < container.getComponentCount(); i++) {
				Component c = container.getComponent(i);
				if (c instanceof Container) {
					registerHotKeyListener(c);
				} else {
					c.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							dispatchHotKey(e);
						}
					});
				}
			}
		}
	}

	/**
	 * Enter acts as Cancel when Cancel has focus, otherwise as OK, but only while OK is enabled;
	 * Escape always cancels.
	 */
	public void dispatchHotKey(KeyEvent e) {
		switch (e.getKeyChar()) {
		case KeyEvent.VK_ENTER:
			if (this.cancelButton.isFocusOwner()) {
				this.onCancel();
			} else if (this.okButton.isEnabled()) {
				this.onOK();
			}
			break;
		case KeyEvent.VK_ESCAPE:
			this.onCancel();
			break;
		}
		return;
	}
	
	/**
	 * GridBagLayout copies the constraints on add, so later edits to c don't move components that
	 * are already placed.
	 */
	private void GridBag(int x, int y, Component comp)
	{
		c.gridx=x;
		c.gridy=y;
		pan.add(comp, c);
	}
	
	/**
	 * Press and release need a selected key; remove, up and down need a selected event; clear
	 * needs at least one event; OK also needs a name that isn't blank.
	 */
	void onButtonIsEnabled()
	{
		if(keyList.getSelectedIndex()>=0)
		{
			pressButton.setEnabled(true);
			releaseButton.setEnabled(true);
		}
		else
		{
			pressButton.setEnabled(false);
			releaseButton.setEnabled(false);
		}
		
		if(keyEventList.getSelectedIndex()>=0)
		{
			removeButton.setEnabled(true);
			upButton.setEnabled(true);
			downButton.setEnabled(true);
		}
		else
		{
			removeButton.setEnabled(false);
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
		
		if(keyEventList.getItemCount()>0)
		{
			clearButton.setEnabled(true);
			
			if(this.macroNameField.getText()!=null&&this.macroNameField.getText().trim().length()>0)
			{
				okButton.setEnabled(true);
			}
			else
			{
				okButton.setEnabled(false);
			}
		}
		else
		{
			clearButton.setEnabled(false);
			okButton.setEnabled(false);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String event="";
		// New entries go just after the selected event: with event 2 selected they land at 3, and
		// with none selected (-1) at 0, the top.
		int index=keyEventList.getSelectedIndex()+1;
		
		if(e.getSource()==pressButton)
		{
			if(this.keyList.getSelectedIndex()>=0)
			{
				event="PRESSED "+keyList.getSelectedItem();
				keyEventList.add(event, index);
				keyEventList.select(index);
			}
			onButtonIsEnabled();
		}
		else if(e.getSource()==releaseButton)
		{
			if(this.keyList.getSelectedIndex()>=0)
			{
				event="RELEASED "+keyList.getSelectedItem();
				keyEventList.add(event, index);
				keyEventList.select(index);
			}
			onButtonIsEnabled();
		}
		else if(e.getSource()==removeButton)
		{
			if(this.keyEventList.getSelectedIndex()>=0)
			{
				index=keyEventList.getSelectedIndex();
				keyEventList.remove(index);
				// Selects the entry now at the removed position, or the previous one if the last
				// was removed: with 3 entries, removing index 2 leaves 2 entries and selects index
				// 1.
				if(index==keyEventList.getItemCount())
					keyEventList.select(index-1);
				else
					keyEventList.select(index);
			}
			onButtonIsEnabled();
		}
		else if(e.getSource()==upButton)
		{
			if(keyEventList.getSelectedIndex()<0)
				return;
			
			// Swaps the selected entry with the one above: with index 2 selected, item 1 is saved,
			// slot 1 gets item 2, slot 2 gets the saved item, and index 1 is selected.
			index=keyEventList.getSelectedIndex()-1;
			if(index<0)
				return;
			
			event=keyEventList.getItem(keyEventList.getSelectedIndex()-1);
			keyEventList.replaceItem(keyEventList.getSelectedItem(), keyEventList.getSelectedIndex()-1);
			keyEventList.replaceItem(event, keyEventList.getSelectedIndex());
			keyEventList.select(index);
		}
		else if(e.getSource()==downButton)
		{
			if(keyEventList.getSelectedIndex()<0)
				return;
			
			index=keyEventList.getSelectedIndex()+1;
			// The last entry can't move down, so the handler returns without a swap.
			if(index>keyEventList.getItemCount()-1)
				return;
			event=keyEventList.getItem(keyEventList.getSelectedIndex()+1);
			keyEventList.replaceItem(keyEventList.getSelectedItem(), keyEventList.getSelectedIndex()+1);
			keyEventList.replaceItem(event, keyEventList.getSelectedIndex());
			keyEventList.select(index);
		}
		else if(e.getSource()==okButton)
			onOK();
		else if(e.getSource()==cancelButton)
			onCancel();
		else if(e.getSource()==clearButton)
		{
			// Clear empties the name as well as the sequence, which disables OK.
			macroNameField.setText("");
			keyEventList.removeAll();
			onButtonIsEnabled();
		}
	}
	
	/**
	 * makeKeySequence hides the dialog only when it stores the macro; with an empty list or a name
	 * clash the dialog stays open.
	 */
	void onOK()
	{
		makeKeySequence();
		this.macroDlg.onButtonIsEnabled();
	}
	
	/**
	 * Only the name is cleared; keyEventList is reset by addMacro or modifyMacro the next time the
	 * dialog is shown.
	 */
	void onCancel()
	{
		this.macroNameField.setText("");
		this.macroDlg.onButtonIsEnabled();
		this.setVisible(false);
	}
	
	void makeKeySequence()
	{
		String name,action;
		int type;
		MacroKey key;
		MacroKeyEvent event;
		int index;
		
		// With no entries nothing is stored and the dialog stays visible.
		if(keyEventList.getItemCount()==0)
			return;
		name=macroNameField.getText().trim();
		
		// In modify mode the macro dialog's removeOperate runs before the entries are re-added.
		// The duplicate-name check runs when adding, and when a modified macro takes another's name.
		if(operation==1&&(!KeyMacro.macroMap.containsKey(name)||name.equals(macroDlg.macroList.getSelectedItem())))
			macroDlg.removeOperate();
		else if(KeyMacro.macroMap.containsKey(name))
		{
			// Nothing is stored and the dialog stays open, so the user can change the name.
			JOptionPane.showMessageDialog(this, "该名称已存在！");
			return;
		}
		
		for(String str:keyEventList.getItems())
		{
			// Splits at the first space: "PRESSED F1" gives action "PRESSED" and key name "F1";
			// any action other than PRESSED counts as a release.
			index=str.indexOf(' ');
			action=str.substring(0,index);
			str=str.substring(index+1);
			
			if(action.equals("PRESSED"))
				type=KeyEvent.KEY_PRESSED;
			else
				type=KeyEvent.KEY_RELEASED;
			
			// The key is found by its display name, the same text that keyList showed when the
			// entry was added.
			key=MacroKeyMap.keyMap.get(str);
			event=new MacroKeyEvent(key, type);
			KeyMacro.addKey(name, event);
		}
		
		// The name's position in KeyMacro.sortMacroNameList lets the parent place the macro in its
		// list.
		index=KeyMacro.sortMacroNameList.indexOf(name);
		macroDlg.onAddKeySequence(name,index);
		this.setVisible(false);
	}
	
	/**
	 * Mode 0 with an empty sequence and name, so makeKeySequence treats the name as new and
	 * rejects it if it already exists.
	 */
	void addMacro()
	{
		operation=0;
		keyEventList.removeAll();
		macroNameField.setText("");
		onButtonIsEnabled();
		this.setVisible(true);
	}
	
	/**
	 * Loads the stored events in order and in the same text form that makeKeySequence parses; the
	 * name is preset, so saving it unchanged takes the replace branch.
	 */
	void modifyMacro(String name)
	{
		operation=1;
		keyEventList.removeAll();
		macroNameField.setText(name);
		for(MacroKeyEvent event:KeyMacro.macroMap.get(name))
		{
			if(event.event==KeyEvent.KEY_PRESSED)
				keyEventList.add("PRESSED "+event.key.keyname);
			else
				keyEventList.add("RELEASED "+event.key.keyname);
		}
		
		onButtonIsEnabled();
		this.setVisible(true);
	}
}
