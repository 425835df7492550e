/*
 * Starts the MIDlet without pressing a key and checks three things: how the splash paints, that
 * the main menu follows by itself within 4.5 seconds, and the menu's entries and its Exit command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashWithTrialBannerThenMainMenu() throws Exception
    {
        Phone.start();
        SplashCanvas splash = Phone.waitFor(SplashCanvas.class);
        // The splash image shows around the trial banner's box, drawn over the image's centre.
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(screen.getGraphics());
        int[] pixels = new int[2];
        // Samples one pixel left of centre into pixels[0] and one just above centre into
        // pixels[1].
        screen.getRGB(pixels, 0, 1, splash.getWidth() / 2 - 70, splash.getHeight() / 2, 1, 1);
        screen.getRGB(pixels, 1, 1, splash.getWidth() / 2 - 10, splash.getHeight() / 2 - 3, 1, 1);
        // Masking drops the alpha byte so that only RGB is compared.
        assertEquals(0x226e3c, pixels[0] & 0xffffff);
        assertEquals(0xffffff, pixels[1] & 0xffffff);

        long shown = System.currentTimeMillis();
        List menu = Phone.waitFor(List.class);
        assertTrue(System.currentTimeMillis() - shown <= 4500);
        assertEquals("Garden Birds", menu.getTitle());
        assertEquals("Birds A-Z|More|About|Garden map|Search", Phone.strings(menu));
        assertEquals("Exit", Phone.commands(menu));
    }
}
