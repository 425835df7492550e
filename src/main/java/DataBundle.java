import java.io.DataInputStream;
import java.io.IOException;

/**
 * DataBundle - reads the header and the metadata tables from resource "/0",
 * holds the field types and the string table, and creates the cursors used
 * to read records.
 */
public final class DataBundle
{

    /** Singleton instance for static access. */
    public static DataBundle instance;

    /** String table read from the data resource. */
    private String[] strings;

    /** Number of field type descriptors. */
    private int fields;

    /** Field type flags array (field index → type byte). */
    private int[] types;

    /** Whether to display the splash screen on startup. */
    public boolean showSplash;

    /** Stream of the data resource, open between readHeader() and loadTables(). */
    private DataInputStream stream = null;

    // -------------------------------------------------------------------------
    // Constructor (singleton)
    // -------------------------------------------------------------------------
    public DataBundle()
    {
        // Each construction replaces the static instance, and ScreenNavigator and Booklet reach
        // the bundle only through it.
        instance = this;
    }

    /**
     * Returns the resource path for a resource number. The format is "/N"
     * where N is the decimal number.
     */
    public static final String resourcePath(int record)
    {
        // Resource 0 holds the tables; for example, record 12 maps to "/12".
        return "/" + String.valueOf(record);
    }

    /**
     * Create a PageReader opened with the given arguments.
     */
    public final PageReader createCursor(int resource, int pageSize)
    {
        PageReader cursor = new PageReader(types);
        cursor.open(resource, pageSize);
        return cursor;
    }

    /**
     * Creates a search cursor for the given search field types and values.
     */
    public final SearchablePageReader createSearchCursor(int txtCount,
            int[] keyTypes,
            String[] keyValues)
    {
        SearchablePageReader cursor = new SearchablePageReader(fields, types);
        cursor.setQuery(txtCount, keyTypes, keyValues);
        return cursor;
    }

    /**
     * Get a string from the string table.
     */
    public final String getString(int id)
    {
        return strings[id];
    }

    // -------------------------------------------------------------------------
    // Initialization — call once on startup
    // -------------------------------------------------------------------------
    /**
     * Opens the data resource and reads its header: magic(4), a resource
     * number(2) and the splash flag(1). Ends the MIDlet if the magic does not match.
     *
     * @return the resource number, or -1 if reading failed
     */
    public final int readHeader()
    {
        // This stays -1 when a read fails, and callers treat that as no resource.
        int splashResource = -1;
        stream = new DataInputStream(
            getClass().getResourceAsStream(resourcePath(0))
        );
        try
        {
            int magic = stream.readInt();
            if (magic != 0x01234567)
            {
                // Any other magic value ends the MIDlet.
                Booklet.midlet.notifyDestroyed();
            }
            // This is read as a signed short, so stored values above 32767 come back negative and
            // count as no resource.
            splashResource = stream.readShort();
            // Splash screen flag
            showSplash = stream.readByte() != 0;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return splashResource;
    }

    /**
     * Reads the rest of the data resource: field types, groups, menus,
     * lists, two skipped shorts, forms, the string table and the commands.
     * Ends the MIDlet on a read error.
     */
    public final void loadTables()
    {
        try
        {
            // The count is masked to 0–255, and each following byte is the type of one field
            // index.
            fields = stream.readByte() & 0xFF;
            types = new int[fields];
            for (int fieldIndex = 0; fieldIndex < fields; fieldIndex++)
            {
                types[fieldIndex] = stream.readByte() & 0xFF;
            }
            // The calls below must keep this order, because each one consumes the next section of
            // the same stream.
            ScreenNavigator.instance.setFieldTypes(types);
            ScreenNavigator.instance.loadGroups(stream);
            ScreenNavigator.instance.loadMenus(stream);
            ScreenNavigator.instance.loadLists(stream);
            // two unused shorts
            stream.readShort();
            stream.readShort();
            ScreenNavigator.instance.loadForms(stream);
            // strings
            int strCount = stream.readShort();
            strings = new String[strCount];
            for (int i = 0; i < strCount; i++)
            {
                strings[i] = stream.readUTF();
            }
            // Command definitions
            ScreenNavigator.instance.loadCommands(stream);
            // done
            stream.close();
            // The stream is closed and cleared, so loadTables() can run only once per
            // readHeader().
            stream = null;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            // A read error at any point ends the MIDlet.
            Booklet.midlet.notifyDestroyed();
        }
    }
}
