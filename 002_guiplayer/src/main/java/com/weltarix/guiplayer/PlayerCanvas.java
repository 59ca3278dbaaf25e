package com.weltarix.guiplayer;

import com.weltarix.guilib.SRfbCanvas;
import com.weltarix.guilib.SRfbProto;
import com.weltarix.guilib.SessionInfo;
import com.weltarix.guilib.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Playback canvas. Every framebuffer size it reports is taller by sinfoAreaHeight, which leaves a
 * strip at the bottom for the session info drawn by capture().
 */
class PlayerCanvas extends SRfbCanvas {

    GuiPlayer player;
    /**
     * Set only while processNormalProtocol runs, so pointer events read inside a server message
     * can be told apart from recorded user input.
     */
    boolean isProcessingServerMessage; // For determining if the current message is from server or user

    public PlayerCanvas(GuiPlayer player, int width, int height) throws IOException {
        super(player.rfb, width, height);
        
        this.player = player;

        setScalingFactor(player.options.scalingFactor);
        setScaleCursor(player.options.scaleCursor);
        setIgnoreCursorUpdates(player.options.ignoreCursorUpdates);
        setDeferScreenUpdates(player.deferScreenUpdates);
        setDeferCursorUpdates(player.deferCursorUpdates);
    }

    public PlayerCanvas(GuiPlayer player) throws IOException {
        this(player, 0, 0);
    }

    @Override
    public void reset() throws Exception {
        // The server answers Reset by seeking the recording back to just after its file header.
        // The session info, version message and server init must then be read again, in this
        // order, before the base class resets.
        player.rfb.cmd_channel().writeByte(PlayerProto.Player_Cmd_Reset);
        
        getRfb().readSessionInfo(player.sinfo);
        getRfb().readVersionMsg();
        getRfb().readServerInit();
        
        super.reset();
    }

    @Override
    public synchronized void paint(Graphics g) {
        super.paint(g);
    }

    @Override
    protected void updateSize() {
        // player is assigned only after the superclass constructor returns, so a call made during
        // that constructor sees null.
        if (player == null)
            return; // We're still initialising
 
        if (player.desktopScrollPane != null) {
            if (player.isInSeparateFrame()) {
                resizeDesktopFrame();
            } else {
                resizeApplet();
            }           
        }
        player.moveFocusToDesktop();        
    }
    
    /**
     * Called when this Canvas is inside an applet. Sizes the canvas by the
     * scaling factor and asks the page to resize the applet to fit it.
     */
    void resizeApplet() {
        
        // A detached applet shows the canvas in vncFrame, so it is sized as a frame instead.
        if (player.detached()) {
            resizeDesktopFrame(player.vncFrame);
            return;
        }
        
        setSize(getScaledWidth(), getScaledHeight());

        // Find out how much of the viewport will be taken up by scrollbars.
        Insets sbInsets = player.desktopScrollPane.getInsets();
        // Scaled size plus twice the smaller inset on each axis. For example, 800 px wide with
        // left/right insets 2 and 16 gives 804.
        Integer extraSpaceX = getScaledWidth() + 2*Math.min(sbInsets.left, sbInsets.right);
        Integer extraSpaceY = getScaledHeight() + 2*Math.min(sbInsets.top, sbInsets.bottom);
        
        // Adjust to the height of extra panels
        if (player.subtitlePanel != null && player.subtitlePanel.isVisible()) {
            // Visible subtitle and control panels sit under the desktop, so the applet must be
            // taller by their heights.
            extraSpaceY += player.subtitlePanel.getHeight();
        }
        if (player.ctrlPanel != null && player.ctrlPanel.isVisible()) {
            extraSpaceY += player.ctrlPanel.getHeight();
        }
        
        // Now set the size of the applet itself.
        Utility.callJavaScript("setSize", new Object[] { extraSpaceX, extraSpaceY }, player);
    }

    /**
     * Called when this Canvas is being moved back to an independent window.  This
     * will fit the window to the canvas, limited to the size of the screen.
     */
    void resizeDesktopFrame() {
        resizeDesktopFrame(player.vncFrame);
    }
    void resizeDesktopFrame(Frame frame) {
        
        setSize(getScaledWidth(), getScaledHeight());

        // Don't resize if we are switching to fullscreen
        if (player.isFullscreen()) {
            return;
        }
        
        if (player.ctrlPanel != null)
            player.ctrlPanel.hideToolTip();

        // Find out how much of the viewport will be taken up by scrollbars.
        Insets sbInsets = player.desktopScrollPane.getInsets();
        // Sizes the scroll pane to the canvas plus border, so that pack() fits the frame to it.
        player.desktopScrollPane.setSize(getScaledWidth() + 2*Math.min(sbInsets.left, sbInsets.right), 
                                        getScaledHeight() + 2*Math.min(sbInsets.top, sbInsets.bottom));
        
        frame.pack();

        // If necessary, reduce the window's size so that it fits on the screen
        
        Dimension screenSize = frame.getToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // Same object as frameSize, so the clamping below changes both.
        Dimension newFrameSize = frameSize;

        // Allow for some window manager peculiarities...
        //
        Insets sInsets = frame.getToolkit().getScreenInsets(frame.
                                                            getGraphicsConfiguration());
        // The usable screen area excludes the insets, or a fixed 30 px margin on each axis when no
        // insets are given.
        if (sInsets != null) {
            screenSize.height -= sInsets.top + sInsets.bottom;
            screenSize.width -= sInsets.left + sInsets.right;
        } else {
            screenSize.height -= 30;
            screenSize.width -= 30;
        }

        boolean frameSizeChanged = false;

        if (frameSize.height > screenSize.height) {
            newFrameSize.height = screenSize.height;
            frameSizeChanged = true;
        }

        if (frameSize.width > screenSize.width) {
            newFrameSize.width = screenSize.width;
            frameSizeChanged = true;
        }

        if (frameSizeChanged) {
            frame.setSize(newFrameSize);
        }

        frame.doLayout();
        player.desktopScrollPane.doLayout();
        player.setCanvasLoactionCenter();
    }

    @Override
    protected void processNormalProtocol(int msgType) throws Exception {
        // Cleared only when the base class returns normally.
        isProcessingServerMessage = true;
        
        super.processNormalProtocol(msgType);
        isProcessingServerMessage = false;
    }

    @Override
    protected void onReadPointerEvent(SRfbProto rfb) {
        // Echo and subtitle panels are fed only while the controller status is 2.
        if (player.controller.getStatus() == Controller.ST_PLAY) {
            
            // Only move the soft cursor for pointer events outside server messages
            if (!isProcessingServerMessage) {
                // Pointer events read during a server message do not move the soft cursor; only
                // recorded user pointer events do.
                softCursorMove(rfb.getX_position(), rfb.getY_position());
            }
            
            if (player.echoTip != null) {
                player.echoTip.pushPointer(getRfb().getPacketStamp(), rfb.getButton_mask());
            }
            if (player.subtitlePanel != null) {
                player.subtitlePanel.pushPointer(getRfb().getPacketStamp(), rfb.getButton_mask());
            }
        }
    }
    
    @Override
    protected void onReadKeyEvent(SRfbProto rfb) {
        if (player.controller.getStatus() == Controller.ST_PLAY) {
            if (player.echoTip != null) {
                player.echoTip.pushKey(getRfb().getPacketStamp(), rfb.getKey_down_flag(), rfb.getKey_code());
            }
            if (player.subtitlePanel != null) {
                player.subtitlePanel.pushKey(getRfb().getPacketStamp(), rfb.getKey_down_flag(), rfb.getKey_code());
            }
        }
    }
    
    private final boolean useMemImage = true;
    private int sinfoFontHeight = 0;
    private int sinfoAreaHeight = 0;
    private Image capture_image = null;
    private Graphics capture_graphics = null;
    
    /**
     * Draws the info strip into the memory image itself and returns that image, not a separate
     * copy.
     */
    public Image capture(SessionInfo sinfo, long skewedMs) {
        paintSessionInfo(getMemGraphics(), getMemImage(), sinfo, skewedMs);
        return getMemImage();
    }

    /**
     * Paints the bottom sinfoAreaHeight rows of the image. The clip is widened to the whole image
     * for this and restored afterwards.
     */
    private void paintSessionInfo(Graphics g, Image image, SessionInfo sinfo, long skewedMs) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        int x = 0;
        int y = height - sinfoAreaHeight;
        
        Shape clip = g.getClip();
        g.setClip(0, 0, width, height);
        
        g.setColor(Color.black);
        g.fillRect(x, y, width, sinfoAreaHeight);
        
        try (InputStream in = this.getClass().getResourceAsStream("logo.png")) {
            if (in != null) {
                Image logo = ImageIO.read(in);
                // Centres the logo vertically, with at least 4 px on each side horizontally. For
                // example, a 40 px strip and a 24 px logo give pad 8, and the text starts at 8 +
                // logo width + 8.
                int pad = (sinfoAreaHeight - logo.getHeight(null)) / 2;
                int logoX = x + (pad < 4 ? 4 : pad);
                g.drawImage(logo, logoX, y + pad, null);
                x = logoX + logo.getWidth(null) + (pad < 4 ? 4 : pad);
            } else {
                // Without a logo, the text starts 4 px in. After a read error it stays at 0.
                x += 4;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Shown time is the recording start plus the current playback offset.
        Date now = new Date(sinfo.getStartTime() + skewedMs);
        SimpleDateFormat dateFmt = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
        String info1 = String.format("%s, user: %s, account: %s\n", 
                dateFmt.format(now), sinfo.getUserName(), sinfo.getAccountName());
        String info2 = String.format("proto: %s, from: %s, to: %s (%s)\n",
                sinfo.getProto(), sinfo.getUserAddress(), sinfo.getDeviceName(), sinfo.getDeviceAddress());
        
        g.setColor(Color.white);
        // Rows are placed by baseline at one and two font heights below the strip top; the
        // trailing newline does not move them.
        g.drawString(info1, x, y + sinfoFontHeight);
        g.drawString(info2, x, y + sinfoFontHeight * 2);
        
        g.setClip(clip);
        
    }

    /**
     * Fill an area with gradient color, drawn as vertical lines from left to right
     * 
     * @param g The graphic context
     * @param x X position
     * @param y Y position
     * @param h Number of lines to draw
     * @param w Length of each line
     * @param from The color of the first line
     * @param to   The color the gradient moves towards
     */
    void gradientFill(Graphics g, int x, int y, int h, int w, Color from, Color to) {
        // Store the start RGB values
        int s_red = from.getRed();
        int s_grn = from.getGreen();
        int s_blu = from.getBlue();

        // Change of each color component per line
        double grad_red = (double) (to.getRed() - s_red) / h;
        // Per-line step. From 0 to 255 over h = 4 this gives 63.75, so lines are 0, 63, 127 and
        // 191; the to colour itself is never drawn.
        double grad_grn = (double) (to.getGreen() - s_grn) / h;
        double grad_blu = (double) (to.getBlue() - s_blu) / h;

        // With h of 0 or less, nothing is drawn.
        for (int i = 0; i < h; i++) {
            int current_red = (int) (s_red + grad_red * i);
            int current_grn = (int) (s_grn + grad_grn * i);
            int current_blu = (int) (s_blu + grad_blu * i);
            
            // Make sure colours are within limits (0-255). If not, set
            // them to those bounds.
            if (current_red < 0) current_red = 0;
            if (current_red > 255) current_red = 255;
            
            if (current_grn < 0) current_grn = 0;
            if (current_grn > 255) current_grn = 255;
            
            if (current_blu < 0) current_blu = 0;
            if (current_blu > 255) current_blu = 255;
            
            // Set the colours to what they should be
            g.setColor(new Color(current_red, current_grn, current_blu));
            
            // Draw the line
            g.drawLine(x, y, x++, y + w);
        }
    }

    @Override
    protected void onUpdateFramebufferSize(int width, int height) {
        // Font height is measured once, on the first call that has a memory image. The strip is
        // 2.5 lines tall, e.g. 16 → 40 px. Before that, the strip height is 0.
        if (getMemImage() != null && sinfoFontHeight == 0) {
            sinfoFontHeight = getMemGraphics().getFontMetrics().getHeight();
            sinfoAreaHeight = (int) (sinfoFontHeight * 2.5);
        }
        super.onUpdateFramebufferSize(width, height + sinfoAreaHeight);
    }

    @Override
    public BufferedImage resize(BufferedImage original, int width, int height) {
        // Adds the strip at the current scale. For example, 40 px at 75 % adds 30 px, with integer
        // division.
        return super.resize(original, width, height + sinfoAreaHeight * getScalingFactor() / 100);
    }

    @Override
    public void paintScaledFrameBuffer(Graphics g) {
        // Below 100 % the image is pre-scaled for quality. Otherwise the whole framebuffer is
        // stretched in one drawImage call.
        if (getScalingFactor() < 100) {
            // favor best quality when reducing remote desktop size
            g.drawImage(resize((BufferedImage)getMemImage(), getScaledWidth(), getScaledHeight()), 
                    0, 0, getScaledWidth(), getScaledHeight(), 
                    0, 0, getScaledWidth(), getScaledHeight(), null);
        } else {
            // favor best performance when enlarging remote desktop size
            g.drawImage(getMemImage(), 
                    0, 0, getScaledWidth(), getScaledHeight(), 
                    0, 0, getRfb().getFramebufferWidth(), getRfb().getFramebufferHeight(), null);
        }
    }

}
