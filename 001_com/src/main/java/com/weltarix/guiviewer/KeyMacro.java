/*
 * Keeps named keyboard macros in memory, each a list of press or release events, plus a
 * case-insensitively sorted list of their names. The static initializer loads them from
 * keymacro.txt in the user home. importFile and exportFile read and write other text files through
 * a file dialog. Every parsed or added macro goes through addKey, which keeps the sorted list in
 * step via onAddMacroName; code that removes a map entry must call onRemoveMacroName itself.
 * sendKey turns one stored event into an AWT KeyEvent written to the remote connection.
 */
package com.weltarix.guiviewer;

import com.weltarix.guilib.RfbProto;
import com.weltarix.guilib.util.Utility;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class KeyMacro {
    public static HashMap<String, ArrayList<MacroKeyEvent>> macroMap;// 存放所有的热键宏
    public static ArrayList<String> sortMacroNameList;// 为了方便将macroMap中key通过字典序列化，所以规定这样一个List
    private static Comparator<String> comparator;// 用于排序的比较器，按照字典序

    static {
        // Runs once at class load, so the home macro file is read before any field is used.
        initialize();
    }

    /**
     * Replaces the map and name list with empty ones before reloading, so anything not yet saved
     * is dropped.
     */
    static void initialize() {
        macroMap = new HashMap<String, ArrayList<MacroKeyEvent>>();
        sortMacroNameList = new ArrayList<String>();
        comparator = new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        };
        readMacro(Utility.getUserHome() + "keymacro.txt");
    }

    /**
     * The first line must be exactly the header. A missing or empty file returns false with no
     * dialog, and any other header shows an error dialog. Example: 'copy: p-A, r-A' splits on
     * colon and comma into 'copy', ' p-A' and ' r-A', and each trimmed part splits on '-' into an
     * event letter and a key name.
     */
    private static boolean readMacro(String macrofile) {
        boolean isSuccess = true;
        BufferedReader br = null;
        try {
            File file = new File(macrofile);
            if (!file.exists())
                return false;
            br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            if (line == null)
                return false;
            if (line.equals("KeyboardMacro, 1.0")) {
                while ((line = br.readLine()) != null) {
                    if (line.trim().length() == 0)
                        continue;
                    String[] strs = line.split(":|,");
                    // A name already in the map is skipped whole, so on import the existing macros
                    // win over same-named ones in the file.
                    if (macroMap.containsKey(strs[0]))
                        continue;
                    for (int i = 1; i < strs.length; i++) {
                        String[] substrs = strs[i].trim().split("-");
                        // Parts without a dash, or whose letter is neither p nor r, are ignored.
                        if (substrs.length < 2)
                            continue;
                        int event = -1;
                        if (substrs[0].equals("p"))
                            event = KeyEvent.KEY_PRESSED;
                        else if (substrs[0].equals("r"))
                            event = KeyEvent.KEY_RELEASED;
                        else {
                            continue;
                        }
                        MacroKey key = MacroKeyMap.keyMap.get(substrs[1]);
                        // Unknown key names are dropped silently, so a line with no known keys
                        // adds no macro.
                        if (key != null) {
                            KeyMacro.addKey(strs[0], new MacroKeyEvent(key, event));
                        }
                    }
                }
                isSuccess = true;
            } else {
                JOptionPane.showMessageDialog(null, "Wrong file format, please check it!");
                isSuccess = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public static void writeMacro() {
        writeMacro(Utility.getUserHome() + "keymacro.txt");
    }

    private static void writeMacro(String macrofile) {
        // With no macros only the header line is written, so removed macros stay removed.
        if (macroMap == null)
            return;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(macrofile));
            // The header must match what readMacro checks, or the file is rejected on load.
            bw.write("KeyboardMacro, 1.0");
            bw.newLine();
            StringBuffer line;
            String str;
            // Lines follow the map's iteration order, not the sorted name list.
            for (String key : macroMap.keySet()) {
                line = new StringBuffer();
                line.append(key).append(": ");
                for (MacroKeyEvent event : macroMap.get(key)) {
                    line.append((event.event == KeyEvent.KEY_PRESSED) ? 'p' : 'r').append("-")
                            .append(event.key.keyname).append(", ");
                }
                str = line.toString();
                // Drops the trailing comma: 'a: p-A, ' trims to 'a: p-A,' of length 7, and its
                // first 6 characters give 'a: p-A'.
                bw.write(str.substring(0, str.trim().length() - 1));
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Failed to save the macros: " + e.getMessage());
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FileDialog is modal, so setVisible blocks until the user chooses, and the temporary owner
     * Frame is disposed right after. On cancel getFile is null and nothing is read.
     */
    public static void importFile() {
        FileDialog fileDialog = new FileDialog(new Frame(), "Open File", FileDialog.LOAD);
        fileDialog.setVisible(true);
        fileDialog.getOwner().dispose();
        String file = fileDialog.getFile();
        if (file != null) {
            String f = fileDialog.getDirectory() + file;
            // A typed name that names no file and lacks the .txt ending gets ".txt" appended.
            if (!f.endsWith(".txt") && !new File(f).exists()) {
                f += ".txt";
            }
            // Imported macros merge into the current map and are not saved to disk here.
            if (KeyMacro.readMacro(f)) {
                JOptionPane.showMessageDialog(null, "Import OK!");
            }
        }
    }

    public static void exportFile() {
        FileDialog fileDialog = new FileDialog(new Frame(), "Save File", FileDialog.SAVE);
        fileDialog.setFilenameFilter(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".txt")) {
                    return true;
                }
                return false;
            }
        });
        fileDialog.setFile("*.txt");
        fileDialog.setVisible(true);
        fileDialog.getOwner().dispose();
        String filename = fileDialog.getFile();
        if (filename != null) {
            String f = fileDialog.getDirectory() + filename;
            // For example, 'macros' becomes 'macros.txt', while 'macros.txt' is kept as is.
            if (!f.endsWith(".txt")) {
                f += ".txt";
            }

            KeyMacro.writeMacro(f);
        }
    }

    /**
     * Appends to the named sequence, creating it and registering the name on first use; a call
     * with no events still creates an empty macro.
     */
    static void addKey(String name, MacroKeyEvent... events) {
        ArrayList<MacroKeyEvent> keyseq;
        if (macroMap.containsKey(name))
            keyseq = macroMap.get(name);
        else {
            keyseq = new ArrayList<MacroKeyEvent>();
            macroMap.put(name, keyseq);
            KeyMacro.onAddMacroName(name);
        }
        for (MacroKeyEvent e : events) {
            keyseq.add(e);
        }
    }

    /**
     * The event has time 0, no modifiers and the stored key location, and its key code is set
     * afterwards. The char comes from MacroKeyMap.charMap or stays CHAR_UNDEFINED. Exceptions are
     * printed and swallowed, so one failed event does not stop a caller's loop.
     */
    static void sendKey(Component component, RfbProto rfb, MacroKeyEvent event) {
        try {
            char keychar = KeyEvent.CHAR_UNDEFINED;
            if (MacroKeyMap.charMap.containsKey(event.key.keyname)) {
                keychar = MacroKeyMap.charMap.get(event.key.keyname).charValue();
            }
            KeyEvent keyEvent = new KeyEvent(component, event.event, 0L, 0, 0, keychar, event.key.location);
            keyEvent.setKeyCode(event.key.keycode);
            rfb.writeKeyEvent(keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts at the case-insensitive sorted position. When the name is absent, binarySearch
     * returns -(insertion point)-1: with 'a','c' and 'b' it returns -2, giving index 1. A name
     * equal except for case is found, and the new one goes just after it.
     */
    static void onAddMacroName(String name) {
        // 更新有顺序的所有热键宏名列表
        if (!sortMacroNameList.contains(name)) {
            int i = Collections.binarySearch(sortMacroNameList, name, comparator);
            if (i >= 0) {
                sortMacroNameList.add(i + 1, name);
            } else {
                sortMacroNameList.add(-i - 1, name);
            }
        }
    }

    /**
     * Removes the exact match; an unknown name is ignored.
     */
    static void onRemoveMacroName(String name) {
        int i = sortMacroNameList.indexOf(name);
        if (i >= 0) {
            sortMacroNameList.remove(i);
        }
    }
}
