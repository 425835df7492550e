import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashCanvas — simple canvas used as a splash screen (shows an image if provided
 * and optionally a small text/banner).
 */
public final class SplashCanvas extends Canvas {

    /** Loaded image (may be null if resource not found / creation failed). */
    private Image img;

    /** Whether the user dismissed the splash. */
    private boolean dismissed = false;

    /** Font used for the small banner text. */
    private Font smallFont;

    /** Whether to draw the small banner text. */
    private boolean trial;

    /**
     * The banner is drawn centered over the image's center.
     */
    private static final String[] bannerLines = {"Made by", " SampleWorks", "Trial Version"};

    /**
     * Creates the splash canvas.
     *
     * @param fname path to the image resource (resource path inside JAR)
     * @param trial whether to draw the small trial text
     */
    public SplashCanvas(String fname, boolean trial) {
        this.trial = trial;

        try {
            // Try to load the image. On error we keep img == null and mark dismissed.
            img = (fname!=null)?Image.createImage(fname):null;
        } catch (java.io.IOException e) {
            img = null;
            // Marking the splash dismissed on failure lets the caller go on without waiting for a
            // key. A null fname leaves img null without setting dismissed.
            dismissed = true;
        }
        // The font exists only when trial is set, and paint reads it only under the same flag.
        if (trial)
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Paint method called by the system.
     * Draws a black background, the image centered (if present) and optionally a
     * small banner with default lines of text.
     *
     * @param g graphics context
     */
    protected void paint(Graphics g) {
        // Clear background
        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw image centered (if available)
        if (img != null)
            g.drawImage(img, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        // If trial is enabled, draw a small banner with lines of text
        if (trial) {
            int textY, lineHeight, textXStart, lines, heightSum;
            lineHeight = smallFont.getHeight();
            lines = bannerLines.length;
            heightSum = lineHeight * lines;

            // Measure maximum width among the text lines to compute banner size
            int x, width;
            x = 0;
            for (int i = 0; i < lines; i++) {
                if ((width = smallFont.stringWidth(bannerLines[i])) > x) {
                    x = width;
                }
            }

            // Compute centered start coordinates for the banner
            textXStart = (getWidth() - x) / 2;
            textY = (getHeight() - heightSum) / 2;

            // Draw a light rectangle as badge background (with small padding)
            g.setColor(0x00ffffff);
            // The box is the widest line plus 3 pixels on each side. Three lines of 12 pixels make
            // it 42 pixels tall.
            g.fillRect(textXStart - 3, textY - 3, x + 6, heightSum + 6);

            // Draw the text lines centered at the screen center
            g.setFont(smallFont);
            g.setColor(0x00000000);
            for (int i = 0; i < lines; i++) {
                // Lines are centered on the screen rather than on textXStart, which only places
                // the box. The two agree because the box is centered too.
                g.drawString(bannerLines[i], getWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
                textY += lineHeight;
            }
        }
    }

    /**
     * Mark the splash as dismissed when the user presses any key.
     */
    protected void keyPressed(int i) {
        // Any key counts. paint never reads this flag, so the caller has to poll isDismissed.
        dismissed = true;
    }

    /**
     * Indicates whether the splash was dismissed (e.g. by key press or failed load).
     */
    public boolean isDismissed() {
        return dismissed;
    }
}
