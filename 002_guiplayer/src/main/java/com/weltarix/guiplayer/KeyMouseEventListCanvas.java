/*
 * Shows a scrolling, timestamped log of key and mouse events by drawing each new line into an
 * off-screen image and copying that image to the screen on paint. pushKey and pushPointer check
 * the echo bit mask, feed the shared KeyMouseEventParser and pass the parsed text to enqueue.
 * enqueue stamps the text with startTime plus the event offset, appends it to echoBuf and calls
 * updateEcho. updateEcho draws only the newest entry, scrolling the image up one 14-pixel row once
 * lines start being dropped or the image is full. echoBuf is the lock for the buffer, the image
 * and current_height.
 */
package com.weltarix.guiplayer;

import com.weltarix.guilib.KeyMouseEventParser;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class KeyMouseEventListCanvas extends Canvas {
	public static final int DOCK_TOP = 1;
	public static final int DOCK_LEFT = 2;
	public static final int DOCK_BOTTOM = 3;
	public static final int DOCK_RIGHT = 4;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_MIDDLE = 2;
	public static final int ALIGN_RIGHT = 3;
	public static final int LENGTH_AUTO = 1;
	public static final int LENGTH_FULL = 2;
	public static final int LENGTH_USER = 3;
	public static final int MODE_TEXT = 1;
	public static final int MODE_VISUAL = 2;
	public static final int LINE_ROLL = 1;
	public static final int LINE_FLOW = 2;
	/**
	 * Echo flags are single bits, so they combine with OR; ECHO_ALL is 7.
	 */
	public static final int ECHO_MODIFIER = 1 << 0;
	public static final int ECHO_MOUSE = 1 << 1;
	public static final int ECHO_KEY = 1 << 2;
	public static final int ECHO_ALL = ECHO_MODIFIER | ECHO_MOUSE | ECHO_KEY;

	int dock = DOCK_BOTTOM;
	int align = ALIGN_RIGHT;
	int length = LENGTH_FULL;
	int mode = MODE_VISUAL;
	int line = LINE_ROLL;
	int echo = ECHO_ALL;
	
	KeyMouseEventParser parser;
	Graphics memGraphics;
	Image memImage;
	/**
	 * Upper limit on lines kept in echoBuf; enqueue drops the oldest entry once the buffer reaches
	 * it.
	 */
	int bufsize = 100;
	/**
	 * Base time in milliseconds; getTimeString adds each event offset to it.
	 */
	long startTime = 0;
	protected Component owner;
	ArrayList<String> echoBuf = new ArrayList<String>(bufsize);
	Container container;
	/**
	 * Stays true once a line has been dropped, so every later line scrolls the image instead of
	 * moving the baseline down.
	 */
	boolean need_copy;
	/**
	 * Baseline y for the next line; 0 means nothing has been drawn yet.
	 */
	int current_height;
	
	public KeyMouseEventListCanvas(long _startTime, Container _container){
		parser = new KeyMouseEventParser();
		container = _container;
		startTime = _startTime;
		// The backing image takes this fixed 300x1600 size once, and later size changes of the
		// canvas do not recreate it.
		setSize(300, 1600);
		memImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		memGraphics = memImage.getGraphics();
		need_copy = false;
		current_height = 0;
	}
	
	public void setDock(int _dock){
		dock = _dock;
	}
	
	public int getDock(){
		return dock;
	}
	
	public void setAlign(int _align){
		align = _align;
	}
	
	public int getAlign(){
		return align;
	}
	
	public void setLength(int _length){
		length = _length;
	}
	
	public int getLength(){
		return length;
	}
	
	public void setMode(int _mode){
		mode = _mode;
	}
	
	public int getMode(){
		return mode;
	}

	/**
	 * True when none of the three echo bits is set, whatever other bits hold.
	 */
	public boolean echoClosed(){
		return ((echo & ECHO_ALL) == 0);
	}
	
	public void closeEcho(){
		echo = ((echo & ~ECHO_ALL));
	}
	
	/**
	 * Adds bits without touching the others; for example, closeEcho followed by
	 * enableEcho(ECHO_KEY) leaves echo at 4.
	 */
	public void enableEcho(int _echo){
		echo = (echo | _echo);
	}

	public void disableEcho(int _echo){
		echo = (echo & (~_echo));
	}
	
	public void setBufferSize(int _bufsize){
		synchronized(echoBuf){
			bufsize = _bufsize;
			
			// drop the oldest entries until the buffer fits
			while (echoBuf.size() > Math.max(_bufsize, 0))
				echoBuf.remove(0);
		}
	}
	
	public int getBufferSize(){
		return bufsize;
	}
	
	public void clear(){
		synchronized(echoBuf){
			echoBuf.clear();
			parser.reset();
			// Only rows drawn so far, from 0 down to the current baseline, need clearing.
			memGraphics.clearRect(0, 0, getWidth(), current_height);
			need_copy = false;
			current_height = 0;
			
			repaint();
		}
	}
	
	/**
	 * A null string is ignored, so no line is added or drawn for it.
	 */
	private void enqueue(int offset, String s){
		if (s==null) return;
		
		synchronized(echoBuf){
			// When the buffer is full, the oldest line is dropped and need_copy makes updateEcho
			// scroll the image up instead of drawing further down. A size of zero or less keeps the
			// newest line alone.
			if (echoBuf.size() >= bufsize && !echoBuf.isEmpty()){
				echoBuf.remove(0);
				need_copy = true;
			}
			// The line is the formatted date and time, a colon separator, then the event text.
			String line = String.format("%s :  %s", getTimeString(offset), s);
			echoBuf.add(line);
		}
		
		updateEcho();
	}
	
	public void pushPointer(int offset, int buttonMask){
		if ((echo & ECHO_MOUSE) == 0) return;
		
		parser.pushMouseMask(buttonMask);
		// One pointer push can add up to two lines, first the button text and then the wheel text.
		enqueue(offset, parser.getButtonEventString());
		enqueue(offset, parser.getWheelEventString());
	}

	public void pushKey(int offset, int down, int keysym){
		if ((echo & ECHO_KEY) == 0) return;
		
		parser.pushKey(keysym);
		// A down value of 0 marks a key release; any other value marks a press.
		String prefix = ((down==0) ? "key-up-" : "key-down-"); 
		enqueue(offset, prefix+parser.getKeyString());
	}

	private void updateEcho(){
		synchronized(echoBuf){
			// The first line's baseline is y=10.
			if (current_height == 0)
				current_height = 10;
			
			// Shifts everything below y=14 up one line and pulls the baseline back, so the new
			// line lands in the freed row. For example, 52 becomes 38, the line is drawn there,
			// and it returns to 52. A line that would fall below the image scrolls it the same way.
			if (need_copy || current_height >= memImage.getHeight(null)){
				memGraphics.copyArea(0, 14, getWidth(), current_height, 0, -14);
				current_height-=14;
			}

			// Only the last entry is drawn; earlier lines are already in the image from earlier
			// calls.
			int i = echoBuf.size() - 1;
			memGraphics.drawString(echoBuf.get(i), 5, current_height);
			current_height+=14;
		}
		
		repaint();
	}
	
	/**
	 * Skips the default background clear so the image is drawn straight over the old frame.
	 */
	public void update(Graphics g){ 
		paint(g);
	} 

	public void paint(Graphics g){
		g.drawImage(memImage, 0, 0, null);
	}

	/**
	 * Converts a millisecond offset to wall-clock text; for example, offset 1500 gives startTime
	 * plus 1.5 seconds, shown to the second.
	 */
	String getTimeString(int offset){
		Date date = new Date(startTime + offset);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		return sdf.format(date);
	}
}
