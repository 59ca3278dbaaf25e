/*
 * Loads a native keyboard hook library on Windows and forwards the key events it reports to a
 * GuiViewer's remote session. startKbdHook extracts and loads the library once, reads the hook
 * thread id and starts the hook; stopKbdHook passes that same id back. processKey converts a Win32
 * virtual key code to an AWT KeyEvent, writes it through viewer.rfb and tracks Ctrl, Alt and Shift
 * in modifier, while isWindowActive reports whether the viewer has focus. printProperties, run by
 * main, prints JVM system properties, and doTest is a standalone frame harness for the hook.
 */
package com.weltarix.guiviewer;

import com.weltarix.guilib.util.KeyConverter;
import com.weltarix.guilib.util.Utility;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

public class KeyboardHook {
	
	private static final int BUFFER = 2048;
	/**
	 * Resource name that startKbdHook extracts and loads; doTest strips the extension to get the
	 * name for System.loadLibrary.
	 */
	private static final String LIBRARY = "KeyboardHook.dll";
	
	EventQueue eq;
	
	GuiViewer viewer;
	
	/**
	 * Set only after a successful load; it gates the native calls in startKbdHook, stopKbdHook and
	 * isWindowActive.
	 */
	boolean loaded = false;
	boolean stopped = false;
	/**
	 * Read from the native side before startHook and handed back to stopHook.
	 */
	long hook_thread_id = 0;
	
	/* Current modifier state */
	int modifier;
	
    /**
     * Bound from the loaded library; calling any of these before the library loads throws
     * UnsatisfiedLinkError.
     */
    protected native long getHookThreadId();
    protected native void startHook();
    protected native void enableHook(boolean enabled);
    protected native void stopHook(long threadId);
    protected native boolean isForegroundWindow();
    
    /* Disables the input method editor */
    protected native void immDisableIME(long threadId);
    
	/**
	 * Failures are printed rather than thrown; the viewer is stored even when loading fails, and a
	 * later call retries the load while loaded is false.
	 */
	public void startKbdHook(GuiViewer viewer) {
		if (!Utility.isOSNamed("Windows")) {
			System.err.println("faild to start hook: not windows os");
			return ;
		} else if (viewer == null) {
			System.err.println("faild to start hook: invalid parameter");
			return ;
		}
		
		this.viewer = viewer;
		
		if (!loaded) {
			try {
		        // System.load needs a file path, so the library is first extracted from the
		        // class's resources.
		        System.load(Utility.extractResourceFile(this.getClass(), LIBRARY, LIBRARY));
				loaded = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		if (loaded) {
			try {
				hook_thread_id = getHookThreadId();
				startHook();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void enableKbdHook(boolean enabled) {
	}
	
	public void stopKbdHook() {
		if (loaded)
			stopHook(hook_thread_id);
		// Marked stopped even when no library was loaded and nothing was stopped.
		stopped = true;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public int getModifier() {
		return modifier;
	}
	
	public void setModifier(int modifier) {
		this.modifier = modifier;
	}
	
	/**
	 * Drops the key when there is no viewer or canvas or the session is view-only. The event is
	 * sent with modifiers 0, and held modifiers are tracked apart in modifier.
	 */
	public synchronized void processKey(int keycode, int when, boolean released, boolean control, boolean extended) {
		int id, key, modifiers, location;
		
		if (viewer == null || viewer.vc == null
				|| (viewer.options != null && viewer.options.viewOnly)) {
			return;
		}
		
		id = released ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED;
		modifiers = 0;
		key = KeyConverter.getKeyCodeFromWin32VKey(keycode);
		// The extended flag picks the location, for example right Ctrl or a numeric keypad key.
		location = getKeyLocation(key, extended);
		try {
			viewer.rfb.writeKeyEvent(new KeyEvent(viewer.vc, id, when, modifiers, key, KeyEvent.CHAR_UNDEFINED, location));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Updated after sending, and also when the send failed: pressing VK_CONTROL sets
		// CTRL_DOWN_MASK in modifier, and releasing it clears that bit.
		if (key == KeyEvent.VK_CONTROL) {
			if (released)
				modifier &= ~KeyEvent.CTRL_DOWN_MASK;
			else
				modifier |= KeyEvent.CTRL_DOWN_MASK;
		} else if (key == KeyEvent.VK_ALT) {
			if (released)
				modifier &= ~KeyEvent.ALT_DOWN_MASK;
			else
				modifier |= KeyEvent.ALT_DOWN_MASK;
		} else if (key == KeyEvent.VK_SHIFT) {
			if (released)
				modifier &= ~KeyEvent.SHIFT_DOWN_MASK;
			else
				modifier |= KeyEvent.SHIFT_DOWN_MASK;
		}
	}
	
	/**
	 * False without a viewer or canvas, in view-only mode or when disconnected; then the focus
	 * check depends on whether wm exists, and the native foreground check runs only once the
	 * library is loaded.
	 */
	public synchronized boolean isWindowActive() {
		if (viewer == null || viewer.vc == null
				|| (viewer.options != null && viewer.options.viewOnly)
				|| viewer.isDisconnected()) {
			return false;
		}
		
		if (viewer.wm == null) {
			if (!viewer.isViewerActive || !viewer.vc.isFocusOwner()) {
				return false;
			}
		} else {
			if (!viewer.wm.isFocusOwner()) {
				return false;
			}
		}
		
		if (loaded && !this.isForegroundWindow())
			return false;
		
		return true;
	}
	
	/**
	 * Modifier keys map extended to RIGHT and plain to LEFT; others map extended to NUMPAD and
	 * plain to STANDARD, so an extended VK_ENTER reports NUMPAD.
	 */
	protected int getKeyLocation(int key, boolean extended)
	{
		switch(key)
		{
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL: 
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_WINDOWS:
			return extended ? KeyEvent.KEY_LOCATION_RIGHT : 
				KeyEvent.KEY_LOCATION_LEFT;
		default:
			return extended ? KeyEvent.KEY_LOCATION_NUMPAD : 
				KeyEvent.KEY_LOCATION_STANDARD;
		}
	}
	
	/**
	 * Each value is printed after a label; a property that isn't set prints as "null" through
	 * string concatenation.
	 */
	public static void printProperties()
	{
		Properties props  = System.getProperties();
		System.out.println("Java的运行环境版本："+props.getProperty("java.version"));
		System.out.println("Java的运行环境供应商："+props.getProperty("java.vendor"));
		System.out.println("Java供应商的URL："+props.getProperty("java.vendor.url"));
		System.out.println("Java的安装路径："+props.getProperty("java.home"));
		System.out.println("Java的虚拟机规范版本："+props.getProperty("java.vm.specification.version"));
		System.out.println("Java的虚拟机规范供应商："+props.getProperty("java.vm.specification.vendor"));
		System.out.println("Java的虚拟机规范名称："+props.getProperty("java.vm.specification.name"));
		System.out.println("Java的虚拟机实现版本："+props.getProperty("java.vm.version"));
		System.out.println("Java的虚拟机实现供应商："+props.getProperty("java.vm.vendor"));
		System.out.println("Java的虚拟机实现名称："+props.getProperty("java.vm.name"));
		System.out.println("Java运行时环境规范版本："+props.getProperty("java.specification.version"));
		System.out.println("Java运行时环境规范供应商："+props.getProperty("java.specification.vendor"));
		System.out.println("Java运行时环境规范名称："+props.getProperty("java.specification.name"));
		System.out.println("Java的类格式版本号："+props.getProperty("java.class.version"));
		System.out.println("Java的类路径："+props.getProperty("java.class.path"));
		System.out.println("加载库时搜索的路径列表："+props.getProperty("java.library.path"));
		System.out.println("默认的临时文件路径："+props.getProperty("java.io.tmpdir"));
		System.out.println("一个或多个扩展目录的路径："+props.getProperty("java.ext.dirs"));
		System.out.println("操作系统的名称："+props.getProperty("os.name"));
		System.out.println("操作系统的构架："+props.getProperty("os.arch"));
		System.out.println("操作系统的版本："+props.getProperty("os.version"));
		System.out.println("操作系统的patch版本："+props.getProperty("sun.os.patch.level"));
		System.out.println("文件分隔符："+props.getProperty("file.separator"));
		System.out.println("路径分隔符："+props.getProperty("path.separator"));
		System.out.println("行分隔符："+props.getProperty("line.separator"));
		System.out.println("用户的账户名称："+props.getProperty("user.name"));
		System.out.println("用户的主目录："+props.getProperty("user.home"));
		System.out.println("用户的当前工作目录："+props.getProperty("user.dir"));
	}
	
	/**
	 * Loads the library from the library search path rather than extracting it, and overrides
	 * processKey to show each key code in a text field.
	 */
	private static void doTest() {
		System.loadLibrary(LIBRARY.substring(0, LIBRARY.indexOf('.')));
		
		Frame frame = new Frame();
		frame.setSize(200, 200);
		final TextField txt = new TextField();
		frame.add(txt);
		txt.setLocation(100, 100);
		frame.setVisible(true);
		
		final KeyboardHook kbhook = new KeyboardHook() {
			public synchronized void processKey(int keycode, int when, boolean released, boolean control, boolean extended) {
				txt.setText(keycode+"");
				System.err.println("key:" + keycode);
			}
			
			public boolean isWindowActive() {
				return frame.isActive() || frame.isFocusOwner() || txt.isFocusOwner();
			}
		};
		
		txt.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				System.err.println("txt key pressed:" + e.getKeyCode());
			}
		});
		
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Passes the id of the thread that handles the close event.
				kbhook.stopHook(Thread.currentThread().getId());
				System.err.println("Keyboard Hook Stopped");
				
				frame.dispose();
				System.exit(0);
			}
		});
		kbhook.startHook();
	}
	
	/**
	 * Only prints the properties; the hook is not started.
	 */
	public static void main(String[] cmds) {
		KeyboardHook.printProperties();
		return;
	}
}
