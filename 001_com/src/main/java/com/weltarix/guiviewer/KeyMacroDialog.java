/*
 * Shows the stored macro names in an AWT list beside buttons that run, add, remove, modify, import
 * and export macros. Running sends each event of the selected macro through the viewer's rfb
 * connection via KeyMacro.sendKey. Adding and modifying are handed to a KeyMacroModifyDialog built
 * with this dialog. Removal updates KeyMacro's map and sorted name list as well as the visible
 * list. Run, Remove and Modify are enabled only while a row is selected, and Enter and Escape are
 * handled from any child component.
 */
package com.weltarix.guiviewer;

import java.awt.Button;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

public class KeyMacroDialog extends Dialog implements ActionListener {
    GuiViewer viewer;
    KeyMacroModifyDialog modifyDlg;
    List macroList;
    Button runMacroButton;
    Button addButton;
    Button modifyButton;
    Button closeButton;
    Button removeButton;
    Button importButton;
    Button exportButton;
    GridBagConstraints c;
    Panel pan;

    public KeyMacroDialog(GuiViewer gv) {
        super(gv.vncFrame, "Keyboard Macro");
        viewer = gv;
        setResizable(false);
        initKeyboardFrame();
        // Built after the layout; the Add and Modify buttons and the Enter hot key use it.
        modifyDlg = new KeyMacroModifyDialog(this);
    }

    /**
     * index is passed to List.add as the insert position.
     */
    public void onAddKeySequence(String name, int index) {
        // A name already listed is left alone, so adding it twice gives one row.
        String[] items = macroList.getItems();
        for (String item : items) {
            if (item.equals(name))
                // 说明已经存在该命令了，就不需要在添加了
                return;
        }
        macroList.add(name, index);
    }

    public void initKeyboardFrame() {
        pan = new Panel();
        runMacroButton = new Button("Run Macro");
        runMacroButton.addActionListener(this);
        addButton = new Button("Add");
        addButton.addActionListener(this);
        removeButton = new Button("Remove");
        removeButton.addActionListener(this);
        modifyButton = new Button("Modify");
        modifyButton.addActionListener(this);
        importButton = new Button("Import");
        importButton.addActionListener(this);
        exportButton = new Button("Export");
        exportButton.addActionListener(this);
        closeButton = new Button("Close");
        closeButton.addActionListener(this);

        macroList = new List(10);
        macroList.addActionListener(this);
        macroList.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // 直接单击的时候，如果没有选择的item，默认选择第一条item
                if (macroList.getItemCount() > 0 && macroList.getSelectedIndex() < 0)
                    macroList.select(0);
                onButtonIsEnabled();
            }
        });
        // Rows start in the order of KeyMacro.sortMacroNameList.
        for (String name : KeyMacro.sortMacroNameList) {
            macroList.add(name);
        }

        pan.setLayout(new GridBagLayout());
        c = new GridBagConstraints();

        // The list spans seven rows of column 0, beside the seven buttons stacked in column 1, and
        // the label goes in row 7 under it.
        c.insets = new Insets(0, 2, 2, 0);
        c.gridwidth = 1;
        c.gridheight = 7;
        c.fill = GridBagConstraints.BOTH;
        GridBag(macroList, 0, 0);
        c.gridheight = 1;
        GridBag(runMacroButton, 1, 0);
        GridBag(addButton, 1, 1);
        GridBag(removeButton, 1, 2);
        GridBag(modifyButton, 1, 3);
        GridBag(importButton, 1, 4);
        GridBag(exportButton, 1, 5);
        GridBag(closeButton, 1, 6);
        GridBag(new Label("Select a macro from the above list."), 0, 7);
        // Nothing is selected yet, so the three selection buttons start disabled.
        onButtonIsEnabled();
        setName("Keyboard Macros");
        setBackground(Color.LIGHT_GRAY);
        setBounds(200, 180, 316, 260);
        add(pan);
        setVisible(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                onClose();
            }
        });
        // Registered last, so the walk reaches every component already added.
        registerHotKeyListener(this);
    }

    /**
     * Key events go to the focused component, so the listener is added to comp and recursively to
     * each child; components added later get none.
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
                registerHotKeyListener(container.getComponent(i));
            }
        }
    }

    public void dispatchHotKey(KeyEvent e) {
        // VK_ENTER and VK_ESCAPE equal the newline and escape characters, so they can be matched
        // against the key char.
        switch (e.getKeyChar()) {
            case KeyEvent.VK_ENTER:// 回车
                // Enter triggers the focused button as a click would. Elsewhere it disposes only
                // this dialog, leaving the modify dialog alone.
                if (runMacroButton.isFocusOwner())
                    onRunMacro();
                else if (addButton.isFocusOwner())
                    modifyDlg.addMacro();
                else if (removeButton.isFocusOwner())
                    onRemove();
                else if (modifyButton.isFocusOwner())
                    modifyDlg.modifyMacro(macroList.getSelectedItem());
                else if (importButton.isFocusOwner())
                    onImport();
                else if (exportButton.isFocusOwner())
                    KeyMacro.exportFile();
                else if (closeButton.isFocusOwner())
                    onClose();
                else
                    // 没有按钮获得焦点时，与ESC相同，关闭对话框
                    dispose();
                break;
            case KeyEvent.VK_ESCAPE:
                dispose();
                break;
        }
    }

    /**
     * Uses the shared constraints, so the width, height and fill set before the call apply.
     */
    private void GridBag(Component co, int x, int y) {
        c.gridx = x;
        c.gridy = y;
        pan.add(co, c);
    }

    public void onButtonIsEnabled() {
        if (macroList.getSelectedIndex() >= 0) {
            runMacroButton.setEnabled(true);
            removeButton.setEnabled(true);
            modifyButton.setEnabled(true);
        } else {
            runMacroButton.setEnabled(false);
            removeButton.setEnabled(false);
            modifyButton.setEnabled(false);
        }
    }

    /**
     * Acts only if the selected name is a map key. The sequence is emptied before removal, so any
     * other reference to that same list sees it empty.
     */
    void removeOperate() {
        String name = macroList.getSelectedItem();
        if (KeyMacro.macroMap.containsKey(name)) {
            KeyMacro.macroMap.get(name).clear();
            KeyMacro.onRemoveMacroName(name);
            KeyMacro.macroMap.remove(name);
            macroList.remove(macroList.getSelectedIndex());
        }
    }

    void onRunMacro() {
        // Events go out in stored order, each with this dialog as source.
        ArrayList<MacroKeyEvent> keyseq = KeyMacro.macroMap.get(macroList.getSelectedItem());
        for (MacroKeyEvent event : keyseq) {
            KeyMacro.sendKey(this, viewer.rfb, event);
        }
    }

    /**
     * With rows a, b, c and c selected, removal leaves 2 rows, which equals the old index 2, so
     * row 1 (b) is selected. With a selected, index 0 stays selected and now holds b.
     */
    void onRemove() {
        if (macroList.getItemCount() > 0) {
            int oldindex = macroList.getSelectedIndex();
            int[] oldindexes = macroList.getSelectedIndexes();
            removeOperate();
            if (oldindex == macroList.getItemCount())// 如果要删除的item是最后一个，就先将选择的移动到删除之前的下标；否则保持原位
                macroList.select(oldindex - 1);
            else
                macroList.select(oldindex);
            // 如果选择的item改变的话，就应该刷新下按钮状态
            if (oldindex == oldindexes[0]) {
                onButtonIsEnabled();
            }
        }
    }

    void onImport() {
        KeyMacro.importFile();
        // Refilled from the map's key set, so row order follows map iteration, not the sorted
        // list; the selection is lost, hence the refresh.
        macroList.removeAll();
        for (String name : KeyMacro.macroMap.keySet()) {
            macroList.add(name);
        }
        onButtonIsEnabled();
    }

    void onClose() {
        // Also disposes the modify dialog, so neither window stays open.
        modifyDlg.dispose();
        dispose();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == runMacroButton) {
            onRunMacro();
        } else if (e.getSource() == addButton) {
            modifyDlg.addMacro();
        } else if (e.getSource() == modifyButton) {
            modifyDlg.modifyMacro(macroList.getSelectedItem());
        } else if (e.getSource() == removeButton) {
            onRemove();
        } else if (e.getSource() == importButton) {
            onImport();
        } else if (e.getSource() == exportButton) {
            KeyMacro.exportFile();
        } else if (e.getSource() == closeButton) {
            onClose();
        }
    }

}
