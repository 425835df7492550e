/*
 * Runs Booklet in the emulator's headless host and works it as a user's keys would, by calling
 * ScreenNavigator.instance directly and reading Displayable's command list through reflection.
 * Screen changes land on the emulator's thread, so each action polls Booklet.display until the
 * current screen changes and returns what it shows then. State is shared by all tests in one JVM:
 * the started flag and the main menu List found at first launch. Each test calls mainMenu first,
 * which either starts the MIDlet or backs out of whatever an earlier test left open.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Booklet in the emulator as the host does, and works its screens as a user
 * would. Booklet.display is static, so the MIDlet starts once per test JVM.
 */
final class Phone
{
    /**
     * Set once the host has been launched and never reset, since the MIDlet runs once per JVM.
     */
    private static boolean started;

    /**
     * The List first shown after the splash; mainMenu backs out until this screen is current.
     */
    private static List mainMenu;

    /**
     * Synchronized and flagged so that StartTest and mainMenu, in either order, launch the host
     * only once.
     */
    static synchronized void start()
    {
        if (!started)
        {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "Booklet"});
        }
    }

    /**
     * Starts the MIDlet if need be and dismisses the splash with a key, or backs out of what an
     * earlier test left open; returns the main menu.
     */
    static List mainMenu() throws Exception
    {
        if (!started)
        {
            start();
            // A key press on the splash leads to the main menu, which is recorded as the screen to
            // return to.
            waitFor(SplashCanvas.class).keyPressed(Canvas.KEY_NUM5);
            mainMenu = waitFor(List.class);
        }
        // Each pass backs out one screen, trying Cancel, then Back, then Pop; from a search result
        // Cancel goes straight to the menu, where Pop would only reach the form.
        while (Booklet.display.getCurrent() != mainMenu)
        {
            String commands = commands(Booklet.display.getCurrent());
            command(commands.contains("Cancel") ? "Cancel" : commands.contains("Back") ? "Back" : "Pop");
        }
        return mainMenu;
    }

    /** Chooses entry index of the current list, and returns the screen that it shows. */
    static Displayable select(int index) throws InterruptedException
    {
        List list = (List) Booklet.display.getCurrent();
        // Setting the selection alone does nothing; firing SELECT_COMMAND afterwards makes the
        // MIDlet act on it, as the select key would.
        list.setSelectedIndex(index, true);
        return fire(List.SELECT_COMMAND, list);
    }

    /** Fires the command with this label on the current screen, as its soft key would. */
    static Displayable command(String label) throws Exception
    {
        Displayable screen = Booklet.display.getCurrent();
        // Finds commands by label and takes the first match; a label that is absent fails the test
        // and names the screen's title.
        for (Object command : commandList(screen))
        {
            if (((Command) command).getLabel().equals(label))
            {
                return fire((Command) command, screen);
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    // Display.setCurrent takes effect later, on the emulator's thread; an ended MIDlet shows nothing.
    private static Displayable fire(Command command, Displayable screen) throws InterruptedException
    {
        // Calls the navigator on the test thread, bypassing the emulator's key handling.
        ScreenNavigator.instance.commandAction(command, screen);
        // Polls for up to 5 seconds (500 times 10 ms) until another screen is current or the
        // MIDlet has ended, as after Exit; a command that keeps the same screen returns it after
        // the full wait.
        for (int i = 0; i < 500 && Booklet.display.getCurrent() == screen
                        && MIDletBridge.getCurrentMIDlet() == Booklet.midlet; i++)
        {
            Thread.sleep(10);
        }
        return Booklet.display.getCurrent();
    }

    /** Waits until the current screen is of the given type, and returns it. */
    static <T> T waitFor(Class<T> type) throws InterruptedException
    {
        // Polls for up to 10 seconds; while display is still null, that counts as no match.
        for (int i = 0; i < 1000; i++)
        {
            Displayable current = Booklet.display == null ? null : Booklet.display.getCurrent();
            if (type.isInstance(current))
            {
                return type.cast(current);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but "
                                 + (Booklet.display == null ? null : Booklet.display.getCurrent()));
    }

    /** The labels of the commands on a screen, in the order the emulator keeps them (by priority). */
    static String commands(Displayable screen) throws Exception
    {
        StringBuilder labels = new StringBuilder();
        for (Object command : commandList(screen))
        {
            labels.append(labels.length() == 0 ? "" : ",").append(((Command) command).getLabel());
        }
        return labels.toString();
    }

    private static Vector<?> commandList(Displayable screen) throws Exception
    {
        // MIDP's Displayable has no public getter for its commands, so the emulator's private
        // getCommands is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<?>) getCommands.invoke(screen);
    }

    static String strings(List list)
    {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
        {
            // Joins entries with |, so entries a, b and c give a|b|c.
            entries.append(i == 0 ? "" : "|").append(list.getString(i));
        }
        return entries.toString();
    }

    /** The items of a form as label=value, with an image as its size. */
    static String items(Displayable screen)
    {
        Form form = (Form) screen;
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            // An item with no label appends the text null, which is why unlabelled items read as
            // null=... in the tests.
            items.append(i == 0 ? "" : "|").append(item.getLabel()).append('=');
            if (item instanceof StringItem)
            {
                items.append(((StringItem) item).getText());
            }
            else if (item instanceof TextField)
            {
                items.append(((TextField) item).getString());
            }
            else if (((ImageItem) item).getImage() != null)
            {
                items.append(((ImageItem) item).getImage().getWidth()).append('x')
                     .append(((ImageItem) item).getImage().getHeight());
            }
        }
        return items.toString();
    }
}
