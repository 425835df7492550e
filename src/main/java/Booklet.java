import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Booklet - MIDlet that shows menus, lists, records and search forms read
 * from the bundled data resources.
 */
public class Booklet
    extends MIDlet
    implements Runnable
{
    /** Reference to the MIDlet instance. */
    public static MIDlet midlet;

    /** MIDP display controller. */
    public static Display display = null;

    /**
     * The splash screen, or null if none.
     */
    private SplashCanvas splash = null;

    // -------------------------------------------------------------------------
    //  MIDlet lifecycle
    // -------------------------------------------------------------------------

    public void startApp()
    {
        // startApp runs again after each resume from pauseApp, so the null display check limits
        // setup to the first call.
        if (display == null)
        {
            midlet = this;
            display = Display.getDisplay(this);
            DataBundle dataBundle = new DataBundle();

            // readHeader leaves the data stream open just past the header, and run() goes on
            // reading from there through loadTables().
            final int splashResource = dataBundle.readHeader();
            // Resource shown on the splash screen, if any
            String splashImagePath = null;
            // A value of 0 or less, including the -1 from a read error, means there is no resource
            // for the splash screen.
            if (splashResource > 0)
            {
                splashImagePath = DataBundle.resourcePath(splashResource);
            }

            if (dataBundle.showSplash)
            {
                splash = new SplashCanvas(splashImagePath, true);
                display.setCurrent(splash);
            }
            else if (splashResource > 0)
            {

                splash = new SplashCanvas(splashImagePath, false);
                display.setCurrent(splash);
            }

            // The tables load on a separate thread so startApp can return and the splash can be
            // painted in the meantime.
            Thread initThread = new Thread(this);
            initThread.start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Background: loads the field types, groups, menus, lists, forms, strings
     * and commands from the data resource. Then dismisses the splash screen
     * and shows the main menu.
     */
    public void run()
    {
        long startTime = System.currentTimeMillis();

        // This must be created before loadTables(), which reaches it through
        // ScreenNavigator.instance.
        ScreenNavigator navigator = new ScreenNavigator();
        DataBundle.instance.loadTables();

        // Dismiss the splash screen
        if (splash != null)
        {
            // Hold the splash for at most 3 seconds, or until it is
            // dismissed.
            while (!splash.isDismissed())
            {
                // The 3000 ms limit counts from the start of run(), so loading time is included: a
                // 2500 ms load leaves about 500 ms of splash.
                if (System.currentTimeMillis() - startTime > 3000)
                {
                    break;
                }
                try
                {
                    Thread.sleep(200L);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            splash = null;
        }
        // Show the first menu
        navigator.showMainMenu();
    }

}
