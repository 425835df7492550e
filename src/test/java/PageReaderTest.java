import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cursor rules that the record list, the record view and the search rest on. */
public class PageReaderTest
{
    @Test
    public void edgeFlagsAndStepsAcrossPages() throws Exception
    {
        Phone.mainMenu();
        PageReader cursor = DataBundle.instance.createCursor(9, 4);
        int[] flags = new int[11];
        String[] forward = new String[11];
        String[] backward = new String[11];
        for (int i = 0; i < 11; i++)
        {
            if (i > 0)
            {
                cursor.next();
            }
            flags[i] = cursor.getEdgeFlags();
            forward[i] = cursor.getValueAt(0);
            assertEquals(i, cursor.getPosition());
        }
        // Pages of 4, 4 and 3: 1/2 first/last on page, 4/8 first/last overall, 16/32 first/last page.
        assertArrayEquals(new int[] {21, 16, 16, 18, 1, 0, 0, 2, 33, 32, 42}, flags);
        // Stepping back into an earlier page reopens the index.
        for (int i = 10; i >= 0; i--)
        {
            backward[i] = cursor.getValueAt(0);
            if (i > 0)
            {
                cursor.previous();
            }
        }
        assertArrayEquals(forward, backward);
        assertEquals("Song Thrush", forward[9]);
    }

    @Test
    public void fieldKinds() throws Exception
    {
        Phone.mainMenu();
        PageReader cursor = DataBundle.instance.createCursor(9, 4);
        cursor.nextPage();
        cursor.nextPage();
        assertEquals("Robin|14|Chats|[Image]|Sings all winter, even at the caf\u00e9",
                     cursor.getValueAt(0) + "|" + cursor.getValueAt(1) + "|" + cursor.getValueAt(2)
                     + "|" + cursor.getValueAt(3) + "|" + cursor.getValueAt(4));
        // Song Thrush has no note: a missing field reads as "".
        cursor.next();
        assertTrue(cursor.isMissing(4));
        assertEquals("", cursor.getValueAt(4));
    }
}
