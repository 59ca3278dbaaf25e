/*
 * Shows one managed window by copying that window's rectangle out of the window manager's shared
 * screen image, then drawing the soft cursor over it. Key and focus events pass unchanged to the
 * repeaters held by the manager. Mouse events are first converted from canvas coordinates to
 * screen coordinates. When a repeater is null, its events are dropped.
 */
package com.weltarix.guiviewer.wm;

import com.weltarix.guilib.util.InvisibleCursor;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class WMCanvas extends Canvas 
implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, FocusListener 
{
    WndManager wm;
    /**
     * Key used to look up this window's source rectangle in the manager.
     */
    int wndId;
    
    public WMCanvas(WndManager wm, int wndId) {
        super();
        this.wm = wm;
        this.wndId = wndId;
        
        // The system cursor is hidden because paint draws the soft cursor instead.
        setCursor(InvisibleCursor.getCursor());
        
        addKeyListener(this);
        
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        
        addFocusListener(this);
    }
    
    /**
     * Skips the background clear that AWT's default update does before painting, so repaints draw
     * straight over the old frame.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }
    
    @Override
    public void paint(Graphics g) {
        if(null == wm) {
            g.drawString("the source image is not avaliable.", 0, 0);
            return;
        }
        
        // A window with no known rectangle paints nothing.
        Rectangle wndRect =  wm.getPaintSourceArea(wndId);
        if(null == wndRect) {
            return;
        }

        if(null != wm.memImage) {
            // Holds the image's monitor during the copy, so other code that synchronizes on
            // memImage can't run during it.
            synchronized (wm.memImage) {
                // Copies the source rectangle to the canvas origin at the same size. For example,
                // the rectangle (200,150,640,480) copies screen pixels 200..840 by 150..630 into
                // canvas pixels 0..640 by 0..480.
                g.drawImage(wm.memImage, 0, 0, wndRect.width, wndRect.height, wndRect.x, wndRect.y, wndRect.x+wndRect.width, wndRect.y+wndRect.height, null);
            }
        }
        
        if(null != wm.softCursor) {
            // Negative cursor coordinates mean no cursor is drawn.
            if(wm.cursorX >= 0 && wm.cursorY >= 0) {
                // Subtracts the hotspot and the window origin. For example, a cursor at (250,170)
                // with hotspot (1,1) and origin (200,150) is drawn at (49,19).
                int cursorX = wm.cursorX - wm.hotX - wndRect.x;
                int cursorY = wm.cursorY - wm.hotY - wndRect.y;

                Rectangle curRect = new Rectangle(cursorX, cursorY, wm.cursorWidth, wm.cursorHeight);
                // Draws only when the cursor overlaps the area being repainted.
                if(curRect.intersects(g.getClipBounds())) {
                    g.drawImage(wm.softCursor, cursorX, cursorY, null);
                }
            }
        }
    }
    
    /**
     * The inverse of the paint mapping: adds the window origin to a canvas point. Returns null
     * when the window is unknown.
     */
    protected Point getScreenPoint(int x, int y) {
        Rectangle wndRect =  wm.getPaintSourceArea(wndId);
        if(null == wndRect) return null;
        
        return new Point(wndRect.x+x, wndRect.y+y);
    }
    
    /**
     * Rebuilds the event with every field unchanged except x and y, which become screen
     * coordinates. The canvas stays the source component.
     */
    protected MouseEvent getScreenMouseEvent(MouseEvent e) {
        Point p = getScreenPoint(e.getX(), e.getY());
        return new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), 
                e.getModifiers(), p.x, p.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
    }
    
    protected MouseWheelEvent getScreenMouseWheelEvent(MouseWheelEvent e) {
        Point p = getScreenPoint(e.getX(), e.getY());
        return new MouseWheelEvent(e.getComponent(), e.getID(), e.getWhen(), 
                e.getModifiers(), p.x, p.y, e.getClickCount(), e.isPopupTrigger(), 
                e.getScrollType(), e.getScrollAmount(), e.getWheelRotation());
    }
    
    /**
     * Key events carry no coordinates, so they are passed on unchanged.
     */
    public void keyPressed(KeyEvent e) {
        if(null != wm.keyRepeater) wm.keyRepeater.keyPressed(e);
    }
    
    public void keyReleased(KeyEvent e) {
        if(null != wm.keyRepeater) wm.keyRepeater.keyReleased(e);
    }
    
    public void keyTyped(KeyEvent e) {
        if(null != wm.keyRepeater) wm.keyRepeater.keyTyped(e);
    }
    
    public void mouseClicked(MouseEvent e) {
        if(null != wm.mouseRepeater) wm.mouseRepeater.mouseClicked(getScreenMouseEvent(e));
    }
    
    public void mouseEntered(MouseEvent e) {
        if(null != wm.mouseRepeater) wm.mouseRepeater.mouseEntered(getScreenMouseEvent(e));
    }
    
    public void mouseExited(MouseEvent e) {
        if(null != wm.mouseRepeater) wm.mouseRepeater.mouseExited(getScreenMouseEvent(e));
    }
    
    public void mousePressed(MouseEvent e) {
        if(null != wm.mouseRepeater) wm.mouseRepeater.mousePressed(getScreenMouseEvent(e));
    }
    
    public void mouseReleased(MouseEvent e) {
        if(null != wm.mouseRepeater) wm.mouseRepeater.mouseReleased(getScreenMouseEvent(e));
    }
    
    public void mouseDragged(MouseEvent e) {
        if(null != wm.mouseMotionRepeater) wm.mouseMotionRepeater.mouseDragged(getScreenMouseEvent(e));
    }
    
    public void mouseMoved(MouseEvent e) {
        if(null != wm.mouseMotionRepeater) wm.mouseMotionRepeater.mouseMoved(getScreenMouseEvent(e));
    }
    
    public void mouseWheelMoved(MouseWheelEvent e) {
        if(null != wm.mouseWheelRepeater) wm.mouseWheelRepeater.mouseWheelMoved(getScreenMouseWheelEvent(e));
    }

    /**
     * Focus events are passed on unchanged.
     */
    public void focusGained(FocusEvent e) {
        if(null != wm.focusRepeater) wm.focusRepeater.focusGained(e);
    }

    public void focusLost(FocusEvent e) {
        if(null != wm.focusRepeater) wm.focusRepeater.focusLost(e);
    }
}
