/*
 * Exercises PageReader, either through the cursor that DataBundle.instance creates once the MIDlet
 * runs or through one built by hand. Opened with (9, 4), a cursor yields pages of four records.
 * next and previous move one record and may cross pages, nextPage jumps a page, and getValueAt
 * reads a field of the current record. The tests check position and edge-flag bits at each step
 * and each field kind. They also check that resource streams returning one byte at a time give the
 * same walk as normal reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The cursor rules that the record list, the record view and the search rest on. */
public class PageReaderTest
{
    @Test
    public void edgeFlagsAndStepsAcrossPages() throws Exception
    {
        // Runs the MIDlet to its main menu before DataBundle.instance is read.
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
            // Index 0 gives 21 = 16 first page + 4 first overall + 1 first on page; index 10 gives
            // 42 = 32 last page + 8 last overall + 2 last on page.
            flags[i] = cursor.getEdgeFlags();
            forward[i] = cursor.getValueAt(0);
            assertEquals(i, cursor.getPosition());
        }
        // Pages of 4, 4 and 3: 1/2 first/last on page, 4/8 first/last overall, 16/32 first/last page.
        assertArrayEquals(new int[] {21, 16, 16, 18, 1, 0, 0, 2, 33, 32, 42}, flags);
        // Stepping back into an earlier page reopens the index.
        for (int i = 10; i >= 0; i--)
        {
            // Reads before stepping, so backward[i] holds the record at position i, just as
            // forward[i] does.
            backward[i] = cursor.getValueAt(0);
            if (i > 0)
            {
                cursor.previous();
            }
        }
        assertArrayEquals(forward, backward);
        // Positions 8, 9 and 10 are the last page: Robin, Song Thrush and Wren.
        assertEquals("Song Thrush", forward[9]);
    }

    @Test
    public void fieldKinds() throws Exception
    {
        Phone.mainMenu();
        PageReader cursor = DataBundle.instance.createCursor(9, 4);
        // Two nextPage calls reach the third page, whose first record is Robin.
        cursor.nextPage();
        cursor.nextPage();
        // All fields read as text: name, length, family, the image field as the fixed text
        // [Image], and a note with a non-ASCII character.
        assertEquals("Robin|14|Chats|[Image]|Sings all winter, even at the caf\u00e9",
                     cursor.getValueAt(0) + "|" + cursor.getValueAt(1) + "|" + cursor.getValueAt(2)
                     + "|" + cursor.getValueAt(3) + "|" + cursor.getValueAt(4));
        // Song Thrush has no note: a missing field reads as "".
        cursor.next();
        assertTrue(cursor.isMissing(4));
        assertEquals("", cursor.getValueAt(4));
    }

    /** Walks the record list forward over all pages and back, naming each record. */
    public static class Walk implements Callable<String>
    {
        public String call()
        {
            // Builds its own cursor rather than taking DataBundle.instance, so a copy of this
            // class defined by another loader can run it alone.
            PageReader cursor = new PageReader(new int[] {2, 1, 4, 8, 2, 1});
            cursor.open(9, 4);
            String names = cursor.getValueAt(0);
            // Ten steps forward from position 0 reach Wren at position 10, and ten steps back
            // return to Blackbird, giving 21 names.
            for (int i = 0; i < 20; i++)
            {
                if (i < 10)
                {
                    cursor.next();
                }
                else
                {
                    cursor.previous();
                }
                names += "," + cursor.getValueAt(0);
            }
            return names;
        }
    }

    @Test
    public void resourceStreamsThatReadAndSkipOneByteAtATime() throws Exception
    {
        final ClassLoader parent = PageReaderTest.class.getClassLoader();
        // Loads PageReader (and Walk) itself, so that PageReader's resources come from here.
        ClassLoader shortReads = new ClassLoader(parent)
        {
            // Defines PageReader and Walk from their class files in this loader instead of
            // delegating, so their resource lookups reach the override below; every other class
            // still comes from the parent.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!name.equals("PageReader") && !name.equals("PageReaderTest$Walk"))
                {
                    return super.loadClass(name, resolve);
                }
                try
                {
                    byte[] code =
                        Files.readAllBytes(Paths.get(parent.getResource(name + ".class").toURI()));
                    return defineClass(name, code, 0, code.length);
                }
                catch (Exception e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name)
            {
                // Wraps each parent stream so that a read returns at most one byte and a skip
                // passes over at most one; the walk matches only if PageReader keeps reading and
                // skipping until it has all it asked for.
                return new FilterInputStream(parent.getResourceAsStream(name))
                {
                    public int read(byte[] bytes, int offset, int length) throws IOException
                    {
                        return super.read(bytes, offset, Math.min(length, 1));
                    }

                    public long skip(long count) throws IOException
                    {
                        return super.skip(Math.min(count, 1));
                    }
                };
            }
        };
        // The cast works because Callable comes from the parent loader; this Walk uses the
        // redefined PageReader, and its names must equal those of the normally loaded copy.
        Callable<?> walk = (Callable<?>) shortReads.loadClass("PageReaderTest$Walk").newInstance();
        assertEquals(new Walk().call(), walk.call());
    }
}
