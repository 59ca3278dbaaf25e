/*
 * Shows one of three images, normal, hover or pressed, stretched over the whole AWT button, and
 * switches between them on mouse events. The images are loaded from classpath resources. When no
 * normal image is set, the button falls back to its text label.
 */
package com.weltarix.guiplayer;

import com.weltarix.guilib.util.MouseAdapterForJre5As6;
import com.weltarix.guilib.util.ToolTip;

import java.awt.Button;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

// specialized image button
public class ImageButton extends Button{
	
	Image img_normal = null;
	Image img_on = null;
	Image img_press = null;
	Image img_current = null;
	ToolTip tool_tip = null;
	
	public ImageButton(String nor, String on, String press, String label){
		super();
		// This placeholder label stays unless setImage finds no normal image and replaces it with
		// the given label.
		setLabel("   ");
		setImage(nor, on, press, label);
		
		addListeners();
	}
				
	/**
	 * When no current image exists, this override draws nothing.
	 */
	public void paint(Graphics g){
		if(img_current != null){
			g.drawImage(img_current, 0, 0, getWidth(), getHeight(), null);
		}
	}
	
	public void setCurrentImage(Image img){
		img_current = img;
		repaint();
	}
	
	/**
	 * Keys other than the four listed return null.
	 */
	public Image getImage(String state){
		if("current".equals(state)) 	return img_current;
		if("normal".equals(state))	return img_normal;
		if("on".equals(state))		return img_on;
		if("press".equals(state))	return img_press;
		
		return null;
	}
	
	/**
	 * Showing starts again from the normal image, and the label is used only when that image is
	 * null.
	 */
	public void setImage(Image img_n, Image img_o, Image img_p, String label){
		img_normal = img_n;
		img_on = img_o;
		img_press = img_p;
		img_current = img_normal;
		if(img_current == null){
			setLabel(label);
		}
		repaint();
	}
	
	public void setImage(String nor, String on, String press, String label){
		try{
			// A null path leaves that image as it is. A missing resource or a read error clears
			// it. Reading from the URL closes the stream it opens.
			if(nor != null){
				URL res = getClass().getResource(nor);
				
				if(res != null){
					img_current=img_normal = javax.imageio.ImageIO.read(res);
				} else {
					img_current=img_normal=null;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			img_current=img_normal=null;
		}
		try{
			if(on!=null){
				URL res = getClass().getResource(on);

				if(res != null){
					img_on = javax.imageio.ImageIO.read(res);
				} else {
					img_on=null;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			img_on=null;
		}
		try{
			if(press!=null){
				URL res = getClass().getResource(press);

				if(res != null){
					img_press = javax.imageio.ImageIO.read(res);
				} else {
					img_press=null;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			img_press=null;
		}
		// The label check uses img_current, which follows img_normal only when a normal path was
		// given.
		if(img_current == null){
			setLabel(label);
		}
		repaint();
	}
	
	/**
	 * A null text is ignored. The tooltip is created once and its text is then updated in place.
	 */
	public void setToolTip(String str){
		if(str == null) return;
		if(tool_tip == null){
			tool_tip = new ToolTip(str, this);
		} else {
			tool_tip.setTip(str);
		}
	}
	public void hideToolTip(){
		if(tool_tip != null){
			tool_tip.removeToolTip();
		}
	}
	
	/**
	 * Registered as both mouse and motion listener so that movement re-selects the hover image. A
	 * left press shows the pressed image when there is one. A release returns to hover only if the
	 * pressed image was showing and a hover image exists, and otherwise to normal.
	 */
	private void addListeners(){
		MouseAdapterForJre5As6 ma = new MouseAdapterForJre5As6(){
			@Override
			public void mouseEntered(MouseEvent e) {
				
				if(img_on == null) return;
				img_current = img_on;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
			
				img_current = img_normal;
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {

				if(e.getButton() != MouseEvent.BUTTON1) return;
				if(img_press == null) return;
				img_current = img_press;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if(img_on != null && img_current == img_press)
					img_current = img_on;
				else
					img_current = img_normal;
				repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {

				if(img_on == null) return;
				img_current = img_on;
				repaint();
			}
			
			
		};
		
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}
	
}
