import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts Booklet in the emulator as the host does, and works its screens as a user
 * would. Booklet.display is static, so the MIDlet starts once per test JVM.
 */
final class Phone
{
    private static boolean started;

    static synchronized void start()
    {
        if (!started)
        {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "Booklet"});
        }
    }

    /** Waits until the current screen is of the given type, and returns it. */
    static <T> T waitFor(Class<T> type) throws InterruptedException
    {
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

    /** The labels of the commands on a screen, in the order they were added. */
    static String commands(Displayable screen) throws Exception
    {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        for (Object command : (Vector<?>) getCommands.invoke(screen))
        {
            labels.append(labels.length() == 0 ? "" : ",").append(((Command) command).getLabel());
        }
        return labels.toString();
    }

    static String strings(List list)
    {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
        {
            entries.append(i == 0 ? "" : "|").append(list.getString(i));
        }
        return entries.toString();
    }
}
