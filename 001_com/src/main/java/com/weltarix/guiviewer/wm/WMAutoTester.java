/*
 * Stress-drives a window manager by resizing and then moving every frame in its window table to
 * random sizes and positions, in small animated steps on a background thread. start waits five
 * seconds on the caller's thread before launching the loop. stop takes effect only when the loop
 * next checks the flag, so the current pass over all windows finishes first.
 */
package com.weltarix.guiviewer.wm;

import com.weltarix.guilib.util.Pair;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Random;

public class WMAutoTester implements Runnable{
    WndManager wm;
    Random random;
    Dimension screen;
    /**
     * Volatile so the worker thread sees a stop() made on another thread. It starts true, meaning
     * not running.
     */
    volatile boolean _stop;
    
    public WMAutoTester(WndManager wm) {
        this.wm = wm;
        random = new Random();
        screen = Toolkit.getDefaultToolkit().getScreenSize();
        _stop = true;
        
        random.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Returns at once if already running. The five-second delay blocks the calling thread.
     */
    public void start() {
        if(!_stop) return;
        
        sleep(5000);
        _stop = false;
        new Thread(this).start();
    }
    
    public void stop() {
        _stop = true;
    }
    
    public void run() {
        while(!_stop) {
            // Re-reads the table on each pass and takes the frame from the second element of each
            // pair.
            for(Pair pair : wm.wndTable.values()) {
                WMFrame f = (WMFrame)pair.getSecond();
                
                Dimension dim = getRandomSize();
                animateResize(f, dim.width, dim.height);
                sleep(2);
                
                Point p = getRandomPos();
                animateMove(f, p.x, p.y);
                sleep(2);
            }
            sleep(2);
        }
    }
    
    /**
     * x is in [0, width-100), keeping the top-left corner at least 100 pixels from the right and
     * bottom edges. nextInt throws if the screen is 100 pixels or smaller.
     */
    Point getRandomPos() {
        int x = random.nextInt(screen.width-100);
        int y = random.nextInt(screen.height-100);
        
        return new Point(x, y);
    }
    
    /**
     * For example, a 1920-pixel-wide screen gives widths from 100 to 959.
     */
    Dimension getRandomSize() {
        int width = random.nextInt(screen.width/2-100) +100;
        int height = random.nextInt(screen.height/2-100) +100;
        
        return new Dimension(width, height);
    }
    
    boolean getRandomFocus() {
        return random.nextBoolean();
    }
    
    /**
     * Takes ten steps of about 1 ms each, each computed from the start point rather than the last
     * step. For example, going from 0 to 25 visits 2, 5, 7, 10 and so on up to 25.
     */
    void animateMove(WMFrame f, int destX, int destY) {
        int stepNo = 10;
        int srcX = f.getX();
        int srcY = f.getY();
        
        double stepX = (destX - srcX) * 1.0 / stepNo;
        double stepY = (destY - srcY) * 1.0 / stepNo;
        
        for(int i = 1; i <= stepNo; ++i) {
            f.setLocation(srcX + (int)(stepX * i), srcY + (int)(stepY * i));
            sleep(1);
        }
    }
    
    void animateResize(WMFrame f, int destWidth, int destHeight) {
        int stepNo = 10;
        int srcWidth = f.getWidth();
        int srcHeight = f.getHeight();
        
        double stepWidth = (destWidth - srcWidth) * 1.0 / stepNo;
        double stepHeight = (destHeight - srcHeight) * 1.0 / stepNo;
        
        for(int i = 1; i <= stepNo; ++i) {
            f.setSize(srcWidth + (int)(stepWidth * i), srcHeight + (int)(stepHeight * i));
            sleep(1);
        }
    }
    
    /**
     * An interruption is printed and the sleep is cut short, but the loop keeps going.
     */
    void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
