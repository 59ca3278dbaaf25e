/*
 * Draws a one-row event bar: boxes for left, middle and right mouse buttons, boxes for Ctrl, Shift
 * and Alt, and a strip of key names that drifts left over time. The constructor computes section
 * offsets and labels, adds an inner canvas, starts a background thread that shifts the strip one
 * pixel per tick, and listens for resizes. onResized builds memImage at the canvas size, and every
 * drawing method paints into it; the canvas only copies that image. pushPointer and pushKey feed
 * the shared parser and light sections or add key text. The canvas object is the lock shared by
 * the roll thread, the push methods, clear and resizing.
 */
package com.weltarix.guiplayer;

import com.weltarix.guilib.KeyMouseEventParser;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

public class KeyMouseEventSubtitlePanel extends Panel {
	/**
	 * Section indices into sec_off_len and sec_label.
	 */
	static final int SEC_LBUTTON = 0;
	static final int SEC_MBUTTON = 1;
	static final int SEC_RBUTTON = 2;
	static final int SEC_CTRL = 3;
	static final int SEC_SHIFT = 4;
	static final int SEC_ALT = 5;
	static final int SEC_KEY = 6;

	static final int SEC_WIDTH_NORMAL = 20;
	static final int SEC_WIDTH_MBUTTON = 20;
	/**
	 * Marks a width that getSecLength computes from the current canvas width.
	 */
	static final int SEC_WIDTH_REMAIN = -1;
	static final int PANEL_PADDING = 4;
	static final int SEC_GAP = 4;
	static final int SEC_GROUP_GAP = 8;
	static final int KEY_GAP = 8;

	Canvas subtitleCanvas;
	Graphics memGraphics;
	KeyMouseEventParser parser;
	Image memImage = null;
	/**
	 * Volatile so the roll thread sees changes made from other threads.
	 */
	volatile boolean stop, pause;
	/**
	 * Divisor applied to each delay in sleepx; higher values make rolling and pauses faster.
	 */
	double rollSpeed;
	/**
	 * Each row holds {x offset, width} for one section, in pixels.
	 */
	int sec_off_len[][];
	String sec_label[];
	
	public KeyMouseEventSubtitlePanel(){
		parser = new KeyMouseEventParser();
		stop = false;
		pause = false;
		rollSpeed = 1;
		setSize(200, 24);
		
		createSecOffLenPairs();
		initSecLabels();
		createCanvas();
		// The thread starts before any image exists; until onResized runs, memGraphics is null and
		// the drawing methods return at once.
		startSubtitle();
		
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				onResized();
			}
		});
	}
	
	void createSecOffLenPairs(){
		// With the constants, the offsets work out to L 4, M 28, R 52, Ctrl 80, Shift 104, Alt 128
		// and key strip 156, each box 20 wide.
		sec_off_len = new int[7][2];
		sec_off_len[SEC_LBUTTON][0] = PANEL_PADDING;
		sec_off_len[SEC_LBUTTON][1] = SEC_WIDTH_MBUTTON;
		sec_off_len[SEC_MBUTTON][0] = sec_off_len[SEC_LBUTTON][0] + sec_off_len[SEC_LBUTTON][1] + SEC_GAP;
		sec_off_len[SEC_MBUTTON][1] = SEC_WIDTH_MBUTTON;
		sec_off_len[SEC_RBUTTON][0] = sec_off_len[SEC_MBUTTON][0] + sec_off_len[SEC_MBUTTON][1] + SEC_GAP;
		sec_off_len[SEC_RBUTTON][1] = SEC_WIDTH_NORMAL;
		sec_off_len[SEC_CTRL][0] = sec_off_len[SEC_RBUTTON][0] + sec_off_len[SEC_RBUTTON][1] + SEC_GROUP_GAP;
		sec_off_len[SEC_CTRL][1] = SEC_WIDTH_NORMAL;
		sec_off_len[SEC_SHIFT][0] = sec_off_len[SEC_CTRL][0] + sec_off_len[SEC_CTRL][1] + SEC_GAP;
		sec_off_len[SEC_SHIFT][1] = SEC_WIDTH_NORMAL;
		sec_off_len[SEC_ALT][0] = sec_off_len[SEC_SHIFT][0] + sec_off_len[SEC_SHIFT][1] + SEC_GAP;
		sec_off_len[SEC_ALT][1] = SEC_WIDTH_NORMAL;
		sec_off_len[SEC_KEY][0] = sec_off_len[SEC_ALT][0] + sec_off_len[SEC_ALT][1] + SEC_GROUP_GAP;
		sec_off_len[SEC_KEY][1] = SEC_WIDTH_REMAIN;
	}
	
	void initSecLabels(){
		sec_label = new String[7];
		sec_label[SEC_LBUTTON] = "L";
		sec_label[SEC_MBUTTON] = "M";
		sec_label[SEC_RBUTTON] = "R";
		sec_label[SEC_CTRL] = "Ctrl";
		sec_label[SEC_SHIFT] = "Shift";
		sec_label[SEC_ALT] = "Alt";
		// The key strip has an empty label, so drawSecLabel draws no text there.
		sec_label[SEC_KEY] = "";
	}
	
	void createCanvas(){
		subtitleCanvas = new Canvas(){
			public void paint(Graphics g){
				if (memImage != null)
					g.drawImage(memImage, 0, 0, null);
			}
			
			public void update(Graphics g){
				paint(g);
			}
		};
		subtitleCanvas.setPreferredSize(new java.awt.Dimension(400, 20));
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		// The canvas fills the panel in both directions, leaving 1 pixel above and below.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.bottom = gbc.insets.top = 1;
		add(subtitleCanvas, gbc);
	}
	
	void startSubtitle(){
		new Thread(){
			public void run(){
				for (;;){
					// Sleeping comes before the stop check, so stop takes effect after at most one
					// more delay.
					sleepx(100, rollSpeed);
					if (stop) return;
					if (pause) continue;
					rollKeySubtitle();
				}
			}
		}.start();
	}
	
	public void stop(){
		stop = true;
	}
	
	public void setPause(boolean bPause){
		pause = bPause;
	}
	
	public void setRollSpeed(double fSpeed){
		rollSpeed = fSpeed;
	}
	
	/**
	 * Repaints the background, then the section outlines in light gray with their labels.
	 */
	public void clear(){
		synchronized(subtitleCanvas){
			fillBackground(getBackground());
			drawSection(Color.lightGray);
		}
	}
	
	public void pushPointer(int offset, int buttonMask){
		synchronized(subtitleCanvas){
			parser.pushMouseMask(buttonMask);
			drawMouseButton(buttonMask);
		}
	}

	public void pushKey(int offset, int down, int keysym){
		synchronized(subtitleCanvas){
			parser.pushKey(keysym);
			// Modifier keys light their section on press and clear it on release; other keys only
			// add text on press.
			if (parser.isModifyKey())
				drawModifyKey(down, keysym);
			else if (down!=0)
				drawNormalKey(parser.getKeyString());
		}
	}
	
	void sleepx(int ms, double speed){
		// For example, ms 100 at speed 2 gives 50, speed 0 or below keeps 100, and speed 500 gives
		// 0.2, raised to 1.
		double real_ms = (speed>0)? ms/speed : ms;
		if (real_ms<1) real_ms = 1;
		
		try {
			Thread.sleep((int)real_ms);
		} catch (InterruptedException e) {
			// An interrupt only prints the trace and ends the delay early.
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the image at the new canvas size and clears it, then copies the old content in two
	 * parts. The part left of the key strip is stretched to the new height. The key strip is
	 * copied right-aligned; for example, 50 pixels wider starts the copy 50 pixels further right,
	 * and 50 narrower skips the old strip's leftmost 50 pixels, so the newest keys stay visible.
	 */
	void onResized(){
		synchronized(subtitleCanvas){
			Image oldImage = memImage;
			memImage = new BufferedImage(subtitleCanvas.getWidth(), subtitleCanvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			memGraphics = memImage.getGraphics();
			// Reentering the canvas lock here is allowed because Java monitors are reentrant.
			clear();
			
			if (oldImage!=null){
				int oldWidth = oldImage.getWidth(null);
				int oldHeight = oldImage.getHeight(null);
				int newWidth = memImage.getWidth(null);
				int diffWidth = newWidth - oldWidth;
				
				int halfSrcWidth = sec_off_len[SEC_KEY][0];
				int halfSrcHeight = oldHeight;
				int halfDstWidth = halfSrcWidth;
				int halfDstHeight = memImage.getHeight(null);
				
				// Draw left half region
				memGraphics.drawImage(oldImage, 0, 0, halfDstWidth, halfDstHeight, 0, 0, halfSrcWidth, halfSrcHeight, null);
				// Draw right half region
				int dstVirPad = (diffWidth>0) ? diffWidth : 0;
				int srcVirPad = (diffWidth<0) ? -diffWidth : 0;
				memGraphics.drawImage(oldImage, halfDstWidth+KEY_GAP+dstVirPad, 0, memImage.getWidth(null)-1, memImage.getHeight(null)-1,
						halfSrcWidth+KEY_GAP+srcVirPad, 0, oldWidth-1, oldHeight-1, null);
			}
		}
	}
	
	void drawMouseButton(int buttonMask){
		// Nothing is drawn unless the parser reports a button change; a press fills the box in
		// color and a release restores the background.
		if (parser.hasButtonEvent() == false) return;
		
		if (parser.hasLeftButtonDownEvent())
			fillSec(SEC_LBUTTON, Color.red);
		else if (parser.hasLeftButtonUpEvent())
			fillSec(SEC_LBUTTON, getBackground());
		
		if (parser.hasMiddleButtonDownEvent())
			fillSec(SEC_MBUTTON, Color.green);
		else if (parser.hasMiddleButtonUpEvent())
			fillSec(SEC_MBUTTON, getBackground());

		if (parser.hasRightButtonDownEvent())
			fillSec(SEC_RBUTTON, Color.blue);
		else if (parser.hasRightButtonUpEvent())
			fillSec(SEC_RBUTTON, getBackground());
		
		subtitleCanvas.repaint();
		// This runs inside the canvas lock taken by pushPointer, so the pause also holds back the
		// roll thread and other pushes.
		sleepx(100, rollSpeed);
	}
	
	void drawModifyKey(int down, int keysym){
		// Unlisted keysyms fill no section but still repaint and pause.
		switch(keysym){
		case 0xFFE1:
		case 0xFFE2:
			fillSec(SEC_SHIFT, (down==0) ? getBackground() : Color.green);
			break;
		case 0xFFE3:
		case 0xFFE4:
			fillSec(SEC_CTRL, (down==0) ? getBackground() : Color.red);
			break;
		case 0xFFE7:
		case 0xFFE8:
		case 0xFFE9:
		case 0xFFEA:
			fillSec(SEC_ALT, (down==0) ? getBackground() : Color.blue);
			break;
		}
		
		subtitleCanvas.repaint();
		sleepx(100, rollSpeed);
	}
	
	void drawNormalKey(String key_str){
		if (memGraphics==null) return;
		
		int width = memGraphics.getFontMetrics().stringWidth(key_str);
		int margin = 8;
		// Makes room equal to the text width plus an 8-pixel margin at the right end of the strip.
		shiftSubtitleLeft(width+margin);
		
		// Right-aligns the text in the freed space; for example, canvas width 400 gives strip
		// length 240, and text 30 wide starts at 156+240-38 = 358.
		int x = sec_off_len[SEC_KEY][0] + getSecLength(SEC_KEY) - (width + margin);
		// The baseline sits 4 pixels above the bottom edge.
		int y = subtitleCanvas.getHeight() - 4;
		memGraphics.drawString(key_str, x, y);
		subtitleCanvas.repaint();
	}
	
	void fillBackground(Color c){
		if (memGraphics==null) return;
		
		memGraphics.setColor(c);
		memGraphics.fillRect(0, 0, subtitleCanvas.getWidth(), subtitleCanvas.getHeight());
	}
	
	void drawSection(Color c){
		if (memGraphics==null) return;
		
		memGraphics.setColor(c);
		
		for (int i=0; i<sec_off_len.length; i++){
			int x = sec_off_len[i][0];
			int len = getSecLength(i);

			if (i==SEC_KEY)
				memGraphics.drawLine(x, subtitleCanvas.getHeight()-1, x+len, subtitleCanvas.getHeight()-1);
			else
				memGraphics.drawRect(x, 0, len, subtitleCanvas.getHeight()-1);
		}
		
		for (int i=0; i<sec_label.length; i++)
			drawSecLabel(i, Color.gray);
	}
	
	/**
	 * Moves the strip's content left by offset pixels, starting 2 pixels inside its left edge,
	 * then fills the freed columns at the right with the background. For example, offset 1 with
	 * strip length 240 copies 236 pixels from x=159 and fills 2 pixels at x=394. Callers already
	 * hold the canvas lock.
	 */
	synchronized void shiftSubtitleLeft(int offset){
		if (memGraphics == null) return;
		
		int x = sec_off_len[SEC_KEY][0];
		int y = 1;
		int w = getSecLength(SEC_KEY) - 1;
		int h = subtitleCanvas.getHeight()-1;
		memGraphics.copyArea(x+2+offset, y, w-2-offset, h, -offset, 0);
		memGraphics.setColor(getBackground());
		int nx = x + getSecLength(SEC_KEY) - offset - 1;
		int ny = 1;
		int nw = offset + 1;
		int nh = h - 1; 
		memGraphics.fillRect(nx, ny, nw, nh);
		// Leaves the foreground color set, which drawNormalKey then uses for its text.
		memGraphics.setColor(getForeground());
	}
	
	void rollKeySubtitle(){
		synchronized(subtitleCanvas){
			shiftSubtitleLeft(1);
			subtitleCanvas.repaint();
		}
	}
	
	/**
	 * For example, canvas width 400 makes the key strip 400-156-4 = 240 pixels long.
	 */
	int getSecLength(int sec){
		int x = sec_off_len[sec][0];
		int w = sec_off_len[sec][1];
		if (w == SEC_WIDTH_REMAIN)
			return subtitleCanvas.getWidth() - x - PANEL_PADDING;
		else
			return w;
	}
	
	void fillSec(int sec, Color c){
		// Insets the fill by one pixel on the left so the outline's left edge stays visible.
		fillSec(sec, sec_off_len[sec][0]+1, sec_off_len[sec][1]-1, c);
	}

	void fillSec(int sec, int x, int w, Color c){
		if (memGraphics == null) return;
		
		Color oldColor = memGraphics.getColor();
		memGraphics.setColor(c);
		memGraphics.fillRect(x, 1, w, subtitleCanvas.getHeight()-2);
		memGraphics.setColor(oldColor);
		
		drawSecLabel(sec, Color.gray);
	}
	
	void drawSecLabel(int sec, Color c){
		if (memGraphics == null) return;
		
		Font oldFont = memGraphics.getFont();
		Color oldColor = memGraphics.getColor();

		// Labels use a 9-point font of the current family and style; the old font and color are
		// restored afterwards.
		Font newFont = new Font(oldFont.getFamily(), oldFont.getStyle(), 9);
		memGraphics.setFont(newFont);
		memGraphics.setColor(c);
		
		FontMetrics fm = memGraphics.getFontMetrics();
		int label_width = fm.stringWidth(sec_label[sec]);		
		int label_height = fm.getHeight();
		// Centers the label horizontally in its box, with a baseline near the vertical middle.
		int x = sec_off_len[sec][0] + (sec_off_len[sec][1]-label_width)/2;
		int y = (subtitleCanvas.getHeight() + label_height)/2;
		memGraphics.drawString(sec_label[sec], x, y);
		
		memGraphics.setFont(oldFont);
		memGraphics.setColor(oldColor);
	}
}
