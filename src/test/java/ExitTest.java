/*
 * Fires Exit from the main menu and checks that the emulator no longer runs Booklet's MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone.mainMenu();
        Phone.command("Exit");
        // The emulator puts its launcher in place of an ended MIDlet.
        assertNotSame(Booklet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
