import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * ScreenNavigator - builds the screens (menu lists, paged record lists,
 * record views, text and image pages, search forms) and handles their
 * commands, keeping a stack of shown screens for backward navigation.
 */
public final class ScreenNavigator
    implements
    CommandListener
{
    /** Singleton instance. */
    public static ScreenNavigator instance;

    /**
     * Screen history stack for backward navigation. Max depth = 8 layers.
     */
    private int stackTop = -1;

    /**
     * Screens, their kinds and their arguments are parallel arrays indexed by stackTop. The stack
     * holds at most 8 entries, with the first menu shown at index 0.
     */
    private Displayable[] screens = new Displayable[8];

    private int[] screenKinds = new int[8];

    private int[] screenArgs = new int[8];

    /** Constants for screen modes. */
    private static final int SCREEN_VIEWING = 0;

    private static final int SCREEN_LISTING = 1;

    private static final int SCREEN_MENU = 2;

    private static final int SCREEN_INFO = 3;

    private static final int SCREEN_IMAGE = 4;

    private static final int SCREEN_FORM = 5;

    // -------------------------------------------------------------------------
    // Commands — loaded from the data resource
    // -------------------------------------------------------------------------
    private Command exitCommand;

    private Command backCommand;

    private Command nextCommand;

    private Command prevCommand;

    private Command nextItemCommand;

    private Command prevItemCommand;

    private Command submitCommand;

    private Command cancelCommand;

    private Command resultsCommand;

    private Command popCommand;
    // "Next" / "Prev" text used in paging list items
    private String nextLabel;

    private String prevLabel;

    private PageReader cursor = null;

    private int groupCount;

    private int[] groupStart;

    private int[] groupLength;

    private int[] itemKind;

    private int[] itemLabelIndex;

    private int[] itemFlags;

    private Form form = null;

    private Form spareForm = null;

    /**
     * This is one byte shared by all menus, and it is passed as the page size of every list
     * cursor.
     */
    private int pageSize;

    private int menuCount;

    private int[] menuTitleIndex;

    private int[] menuSource;

    private int[] menuResource;

    private int[] fieldTypes;

    private int listCount;

    private int[] listTitleIndex;

    private int[] listFirst;

    private int[] listLength;

    private int[] rowTextIndex;

    private int[] rowAction;

    private int[] rowArg;

    private int[] fieldKinds;

    private int[] fieldLabelIndex;

    private int formCount;

    private int[] formTitleIndex;

    private int[] searchTypes = new int[4];

    private String[] searchValues = new String[4];

    private int searchValueCount;

    public ScreenNavigator()
    {
        instance = this;
    }

    // -------------------------------------------------------------------------
    // Screen history stack
    // -------------------------------------------------------------------------
    /**
     * Push a screen onto the navigation stack.
     */
    private void pushScreen(Displayable disp, int mode, int arg)
    {
        // The new screen becomes current immediately, and its kind and argument decide how
        // commandAction treats it.
        stackTop++;
        screens[stackTop] = disp;
        screenKinds[stackTop] = mode;
        screenArgs[stackTop] = arg;
        Booklet.display.setCurrent(disp);
    }

    /**
     * Replace the current screen (same back target).
     */
    private void replaceScreen(Displayable disp, int mode, int arg)
    {
        // This overwrites the top entry without changing the depth, so Back still leads to the
        // screen beneath.
        screens[stackTop] = disp;
        screenKinds[stackTop] = mode;
        screenArgs[stackTop] = arg;
        Booklet.display.setCurrent(disp);
    }

    /**
     * Pop the top screen. If only the main menu remains, exit the MIDlet.
     */
    private void popScreen()
    {
        // Index 0 is the first menu shown, and popping it ends the MIDlet instead.
        if (stackTop > 0)
        {
            Booklet.display.setCurrent(screens[stackTop - 1]);
            // The slot is cleared so the stack no longer references the popped screen.
            screens[stackTop--] = null;
        }
        else
        {
            Booklet.midlet.notifyDestroyed();
        }
    }

    // =========================================================================
    // Tables — loaded during initialization
    // =========================================================================
    /**
     * Load the record item groups.
     * Format: groupCount(1) + per group: start(2) + length(2), then
     * itemCount(2) + per item: kind(1) + labelIndex(2) + flags(4).
     */
    public final void loadGroups(DataInputStream input)
    {
        try
        {
            // Groups are indexed by record type: group i covers items groupStart[i] through
            // groupStart[i] + groupLength[i] - 1 of the flat item arrays.
            groupCount = input.readByte() & 0xFF;
            groupStart = new int[groupCount];
            groupLength = new int[groupCount];
            for (int i = 0; i < groupCount; i++)
            {
                groupStart[i] = input.readUnsignedShort();
                groupLength[i] = input.readUnsignedShort();
            }
            int totalItems = input.readUnsignedShort();
            itemKind = new int[totalItems];
            itemLabelIndex = new int[totalItems];
            itemFlags = new int[totalItems];
            for (int i = 0; i < totalItems; i++)
            {
                itemKind[i] = input.readByte() & 0xFF;
                // Label indices are read as signed shorts, unlike the unsigned starts and lengths
                // above.
                itemLabelIndex[i] = input.readShort();
                itemFlags[i] = input.readInt();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes the spare form, empties it and removes its commands, then swaps
     * it with the current form.
     */
    private Form clearForm()
    {
        // Two Form objects alternate, so the result is never the form returned by the previous
        // call and a rebuilt view can replace the one on screen.
        Form f = spareForm;
        if (f == null)
        {
            f = new Form("");
        }
        int count = f.size();
        // Items are deleted from the end so the remaining indices stay valid.
        for (int i = count - 1; i >= 0; i--)
        {
            f.delete(i);
        }
        // Every command that the record and message builders add is removed here; MIDP ignores
        // removing a command that is not present.
        f.removeCommand(backCommand);
        f.removeCommand(nextCommand);
        f.removeCommand(prevCommand);
        f.removeCommand(popCommand);
        f.removeCommand(cancelCommand);
        f.removeCommand(resultsCommand);

        spareForm = form;
        form = f;
        return f;
    }

    /**
     * Builds the view of the current record, either as a normal record view
     * (title shows the position) or as a search result.
     * <p>
     * Items flagged 32 also append their value to the title, items flagged
     * 16 are not shown, and items with flags 2 are skipped when their value
     * is missing.
     * </p>
     */
    private Displayable buildRecordForm(boolean results)
    {
        String title;
        if (results)
        {
            title = "Search results: ";
        }
        else
        {
            // position / count
            title = "[" + (cursor.getPosition() + 1) + "/" + cursor.getCount() + "] ";
        }
        Form tb = clearForm();
        int recordType = cursor.getType();
        // For example, groupStart 10 with groupLength 3 shows items 10, 11 and 12 for this record
        // type.
        int itemPtr = groupStart[recordType];
        for (int r = 0; r < groupLength[recordType]; r++)
        {
            int field = itemKind[itemPtr];
            String label = DataBundle.instance.getString(itemLabelIndex[itemPtr]);
            // An empty label becomes null so the item shows no label line.
            if ("".equals(label))
            {
                label = null;
            }
            int flags = itemFlags[itemPtr];
            // This is the field's type byte: 8 marks an image field, and any other value a text
            // field.
            int fieldType = fieldTypes[field];
            String fieldText = null;
            Image fieldImage = null;
            // Header items: value is also appended to the title
            if ((flags & 32) != 0)
            {
                title += cursor.getValueAt(field);
            }
            // Hidden items
            if ((flags & 16) != 0)
            {
                itemPtr++;
                continue;
            }
            // A missing value is skipped only when the flags equal exactly 2. Otherwise the item
            // is still appended with a null text or image.
            if (cursor.isMissing(field))
            {
                if (flags == 2)
                {
                    itemPtr++;
                    continue;  // skip item without a value
                }
            }
            else if (fieldType == 8)
            {
                // image field
                fieldImage = cursor.getImage(field);
            }
            else
            {
                fieldText = cursor.getValueAt(field);
            }
            if (fieldType == 8)
            {
                tb.append(new ImageItem(label, fieldImage,
                                        ImageItem.LAYOUT_CENTER,
                                        null));
            }
            else
            {
                tb.append(new StringItem(label, fieldText));
            }
            itemPtr++;
        }
        // Add commands after items:
        if (results)
        {
            tb.addCommand(resultsCommand);
            tb.addCommand(popCommand);
            tb.addCommand(cancelCommand);
        }
        else
        {
            // Next is offered only while bit 8 is clear, and Prev only while bit 4 is clear.
            int edgeFlags = cursor.getEdgeFlags();
            if ((edgeFlags & 8) == 0)
            {
                tb.addCommand(nextCommand);
            }
            if ((edgeFlags & 4) == 0)
            {
                tb.addCommand(prevCommand);
            }
            tb.addCommand(backCommand);
        }
        tb.setCommandListener(this);
        // The title is set last because header items extend it inside the loop.
        tb.setTitle(title);
        return tb;
    }

    /**
     * Load the menu definitions.
     * Format: pageSize(1) + menuCount(2) + per menu: titleIndex(2) +
     * source(1) + resource(2).
     */
    public final void loadMenus(DataInputStream input)
    {
        try
        {
            // pageSize comes before the menu count in the stream.
            pageSize = input.readByte() & 0xFF;
            menuCount = input.readUnsignedShort();
            menuTitleIndex = new int[menuCount];
            menuSource = new int[menuCount];
            menuResource = new int[menuCount];
            for (int i = 0; i < menuCount; i++)
            {
                menuTitleIndex[i] = input.readShort();
                menuSource[i] = input.readByte() & 0xFF;
                menuResource[i] = input.readUnsignedShort();
            }
        }
        catch (IOException e)
        {
            // ignored
        }
    }

    /**
     * Builds the paged list of records for a menu, with "[Prev]" and "[Next]"
     * entries when there are more pages.
     */
    private Displayable buildListForm(int menu)
    {
        String menuTitle = DataBundle.instance.getString(menuTitleIndex[menu]);
        List list = new List(menuTitle, List.IMPLICIT);
        int edgeFlags = cursor.getEdgeFlags();
        int selectedIndex = cursor.getItemInPage();
        // When bit 0x10 is clear, a Prev entry takes index 0 and the selection shifts by one, so
        // item 2 of the page becomes list index 3.
        if ((edgeFlags & 0x10) == 0)
        {
            list.append(prevLabel, null);
            list.addCommand(prevItemCommand);
            selectedIndex++;
        }
        String[] items = cursor.getAllValues(menuSource[menu]);
        for (int k = 0; k < items.length; k++)
        {
            list.append(items[k], null);
        }
        // The Next entry is appended last, and only while bit 0x20 is clear; commandAction relies
        // on it being the final index.
        if ((edgeFlags & 0x20) == 0)
        {
            list.append(nextLabel, null);
            list.addCommand(nextItemCommand);
        }
        list.addCommand(backCommand);
        list.setCommandListener(this);
        list.setSelectedIndex(selectedIndex, true);
        return list;
    }

    /**
     * Receive field type flags from DataBundle for field type identification.
     */
    public final void setFieldTypes(int[] types)
    {
        // The array is stored by reference, so it is the same one DataBundle keeps.
        fieldTypes = types;
    }

    /**
     * Load the list definitions.
     * Format: listCount(1) + per list: titleIndex(2) + first(2) + length(1),
     * followed by: rowCount(2) + per row: textIndex(2) + action(1) + arg(2).
     */
    public final void loadLists(DataInputStream input) throws IOException
    {
        // List i shows rows listFirst[i] through listFirst[i] + listLength[i] - 1 of the flat row
        // arrays, with at most 255 rows per list.
        listCount = input.readByte() & 0xFF;
        listTitleIndex = new int[listCount];
        listFirst = new int[listCount];
        listLength = new int[listCount];
        for (int i = 0; i < listCount; i++)
        {
            listTitleIndex[i] = input.readUnsignedShort();
            listFirst[i] = input.readUnsignedShort();
            listLength[i] = input.readUnsignedByte();
        }
        short totalRows = input.readShort();
        rowTextIndex = new int[totalRows];
        rowAction = new int[totalRows];
        rowArg = new int[totalRows];
        for (int i = 0; i < totalRows; i++)
        {
            rowTextIndex[i] = input.readUnsignedShort();
            rowAction[i] = input.readByte() & 0xFF;
            rowArg[i] = input.readUnsignedShort();
        }
    }

    public final void loadCommands(DataInputStream input) throws IOException
    {
        DataBundle dataBundle = DataBundle.instance;
        // The read order fixes the resource layout: the exit, back, next, prev, next-item,
        // prev-item, submit, cancel, results and pop labels, each an index into the string table.
        exitCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.EXIT, 9);
        backCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.BACK, 9);
        nextCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.SCREEN, 1);
        prevCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.SCREEN, 2);
        nextLabel = dataBundle.getString(input.readUnsignedShort());
        // The item commands use the bare label and the list entries a bracketed one, so "More"
        // becomes "[More]".
        nextItemCommand = new Command(nextLabel, Command.SCREEN, 1);
        nextLabel = "[" + nextLabel + "]";
        prevLabel = dataBundle.getString(input.readUnsignedShort());
        prevItemCommand = new Command(prevLabel, Command.SCREEN, 2);
        prevLabel = "[" + prevLabel + "]";
        submitCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.SCREEN, 1);
        cancelCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.BACK, 9);
        resultsCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.SCREEN, 9);
        popCommand = new Command(dataBundle.getString(input.readUnsignedShort()), Command.SCREEN, 9);
    }

    /**
     * Load the search form definitions. Format: formCount(2) + titleIndex(2)
     * per form, then 4 field kinds(1) per form, then 4 field label
     * indices(2) per form.
     */
    public final void loadForms(DataInputStream input) throws IOException
    {
        formCount = input.readUnsignedShort();
        formTitleIndex = new int[formCount];
        // Each form has exactly 4 field slots; form 2 uses slots 8 to 11.
        fieldLabelIndex = new int[formCount << 2];
        fieldKinds = new int[formCount << 2];
        int totalFields = formCount << 2;
        for (int i = 0; i < formCount; i++)
        {
            formTitleIndex[i] = input.readUnsignedShort();
        }
        for (int i = 0; i < totalFields; i++)
        {
            // All field kinds of every form come before any field label in the stream.
            fieldKinds[i] = input.readUnsignedByte();
        }
        // field label indices
        for (int i = 0; i < totalFields; i++)
        {
            fieldLabelIndex[i] = input.readUnsignedShort();
        }
    }

    // =========================================================================
    // Screens
    // =========================================================================
    // Shows a menu list; list 0 is the main menu and gets the exit command.
    private void showList(int index)
    {
        String title = DataBundle.instance.getString(listTitleIndex[index]);
        List entries = new List(title, List.IMPLICIT);
        int rangeStart = listFirst[index];
        int rangeEnd = rangeStart + listLength[index] - 1;
        for (int k = rangeStart; k <= rangeEnd; k++)
        {
            String label = DataBundle.instance.getString(rowTextIndex[k]);
            entries.append(label, null);
        }
        // Only list 0 gets Exit; every other list gets Back.
        if (index == 0)
        {
            entries.addCommand(exitCommand);
        }
        else
        {
            entries.addCommand(backCommand);
        }
        entries.setCommandListener(this);
        // The list index is stored as the stack argument so commandAction can map a selection to
        // its rows.
        pushScreen(entries, SCREEN_MENU, index);
    }

    /**
     * Shows the main menu (list index 0). Called by Booklet after
     * loadTables() has run.
     */
    public final void showMainMenu()
    {
        showList(0);
    }

    // Shows a search form with up to 4 text fields; a field kind of 255
    // ends the field list.
    private void showForm(int index)
    {
        String title = DataBundle.instance.getString(formTitleIndex[index]);
        Form tb = new Form(title);
        // base is index * 4, the first of this form's four slots.
        int base = index << 2;
        // Populate search arrays from form definition
        for (int k = 0; k < 4; k++)
        {
            // All four kinds are copied, terminator included, and the values are reset to "" so
            // any slot after a 255 stays empty.
            searchTypes[k] = fieldKinds[base + k];
            searchValues[k] = "";
        }
        searchValueCount = 0;
        for (int k = base; k < base + 4; k++)
        {
            int fieldType = fieldKinds[k];
            // Kind 255 ends the field list, and the slots after it are not shown.
            if (fieldType == 255)
            {
                break;
            }
            String fieldLabel = DataBundle.instance.getString(fieldLabelIndex[k]);
            // Each field accepts at most 34 characters.
            tb.append(new TextField(fieldLabel, "", 34, TextField.ANY));
        }
        tb.addCommand(backCommand);
        tb.addCommand(submitCommand);
        tb.setCommandListener(this);
        pushScreen(tb, SCREEN_FORM, 0);
    }

    // Reads the upper-cased text of up to 4 text fields of the current form.
    private void readSearchInput()
    {
        // Only the search form carries Submit, so the top of the stack is that form when this
        // runs.
        Form tb = (Form) screens[stackTop];
        int count = tb.size();
        int valueCount = 0;
        for (int i = 0; i < count; i++)
        {
            Item item = tb.get(i);
            if (item instanceof TextField)
            {
                // Input is upper-cased before searching, and at most 4 values are stored.
                searchValues[valueCount++] = ((TextField) item).getString().toUpperCase();
                if (valueCount >= 4)
                {
                    break;
                }
            }
        }
        // This equals the number of text fields read; the remaining slots keep the "" set by
        // showForm.
        searchValueCount = valueCount;
    }

    private Displayable buildMessageForm(String message)
    {
        Form tb = clearForm();
        tb.append(message);
        tb.addCommand(popCommand);
        tb.addCommand(cancelCommand);
        tb.setCommandListener(this);
        tb.setTitle("");
        return tb;
    }

    // =========================================================================
    // CommandListener
    // =========================================================================
    /**
     * Handles menu selections, list paging, record navigation, searching,
     * back, cancel and exit.
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        // Validate: disp being processed must be the current form on the stack
        if (disp != screens[stackTop])
        {
            // A command from a screen that is no longer on top is ignored, and the top screen is
            // shown again.
            Booklet.display.setCurrent(screens[stackTop]);
            return;
        }
        int mode = screenKinds[stackTop];
        int ref = screenArgs[stackTop];
        // Menu list: run the selected row's action
        if (mode == SCREEN_MENU)
        {
            if (cmd == List.SELECT_COMMAND)
            {
                List list = (List) disp;
                int sel = list.getSelectedIndex();
                if (sel >= 0)
                {
                    // This gives the row index in the flat arrays: with listFirst 5, selection 2
                    // is row 7.
                    int flatIdx = sel + listFirst[ref];
                    int action = rowAction[flatIdx];
                    switch (action)
                    {
                    case 1:
                        // open a paged record list
                        int menu = rowArg[flatIdx];
                        // The previous cursor is closed before a new one replaces it.
                        if (cursor != null)
                        {
                            cursor.closeStream();
                        }
                        cursor = DataBundle.instance.createCursor(menuResource[menu], pageSize);
                        // The menu index is stored so that paging, and Back from a record, can
                        // rebuild this list.
                        pushScreen(buildListForm(menu), SCREEN_LISTING, menu);
                        break;
                    case 2:
                        // sub menu
                        showList(rowArg[flatIdx]);
                        break;
                    case 3:
                        // text page
                        String infoTitle = DataBundle.instance.getString(rowTextIndex[flatIdx]);
                        // For text pages rowArg is a string index; for image pages it is a
                        // resource number.
                        String infoData = DataBundle.instance.getString(rowArg[flatIdx]);
                        Form info = new Form(infoTitle);
                        info.append(infoData);
                        info.addCommand(backCommand);
                        info.setCommandListener(this);
                        pushScreen(info, SCREEN_INFO, 0);
                        break;
                    case 4:
                        // image page
                        String imgTitle = DataBundle.instance.getString(rowTextIndex[flatIdx]);
                        int imgId = rowArg[flatIdx];
                        Form imgForm = new Form(imgTitle);
                        try
                        {
                            // If the image cannot be read, the page keeps only its title and Back.
                            imgForm.append(Image.createImage(DataBundle.resourcePath(imgId)));
                        }
                        catch (IOException x)
                        {
                            // shown without the image
                        }
                        imgForm.addCommand(backCommand);
                        imgForm.setCommandListener(this);
                        pushScreen(imgForm, SCREEN_IMAGE, 0);
                        break;
                    case 5:
                        // search form
                        showForm(rowArg[flatIdx]);
                        break;
                    }
                }
                // Only a selection returns here. Other commands on a menu list, such as Back and
                // Exit, fall through to the checks below.
                return;
            }
        }
        // Paged record list
        if (mode == SCREEN_LISTING)
        {
            if (cmd == nextItemCommand)
            {
                cursor.nextPage();
                replaceScreen(buildListForm(ref), SCREEN_LISTING, ref);
            }
            if (cmd == prevItemCommand)
            {
                cursor.previousPage();
                replaceScreen(buildListForm(ref), SCREEN_LISTING, ref);
            }
            if (cmd == List.SELECT_COMMAND)
            {
                List list = (List) disp;
                int sel = list.getSelectedIndex();
                int edgeFlags = cursor.getEdgeFlags();
                // Index 0 is the Prev entry only while bit 0x10 is clear, and the last index is
                // Next only while bit 0x20 is clear.
                if (sel == 0 && (edgeFlags & 0x10) == 0)
                {
                    // Prev selected — load previous page
                    cursor.previousPage();
                    replaceScreen(buildListForm(ref), SCREEN_LISTING, ref);
                }
                else if (sel == list.size() - 1 && (edgeFlags & 0x20) == 0)
                {
                    // Next selected — load next page
                    cursor.nextPage();
                    replaceScreen(buildListForm(ref), SCREEN_LISTING, ref);
                }
                else
                {
                    // Adjust for Prev item that was added above
                    if ((edgeFlags & 0x10) == 0)
                    {
                        // This turns the list index into a page item: with a Prev entry, selection
                        // 3 is item 2.
                        sel--;
                    }
                    if (sel >= 0)
                    {
                        cursor.setItem(sel);
                        // The record view is pushed above its list so Back can return to the list.
                        pushScreen(buildRecordForm(false),
                                   SCREEN_VIEWING, 0);
                    }
                }
            }
        }
        // Record navigation
        if (cmd == nextCommand)
        {
            // The view is replaced rather than pushed, so stepping through records stays one level
            // above the list.
            cursor.next();
            replaceScreen(buildRecordForm(false), SCREEN_VIEWING, 0);
        }
        if (cmd == prevCommand)
        {
            cursor.previous();
            replaceScreen(buildRecordForm(false), SCREEN_VIEWING, 0);
        }
        // Start a search
        if (cmd == submitCommand)
        {
            readSearchInput();
            if (cursor != null)
            {
                cursor.closeStream();
            }
            // The search cursor replaces any list cursor, which is closed first.
            cursor = DataBundle.instance.createSearchCursor(
                searchValueCount, searchTypes, searchValues);
            // The first match decides between a result view and the no-records message, and either
            // one is pushed above the search form.
            if (((SearchablePageReader) cursor).nextMatch())
            {
                pushScreen(buildRecordForm(true), SCREEN_VIEWING, 0);
            }
            else
            {
                pushScreen(buildMessageForm(
                               "No records found"),
                           SCREEN_VIEWING, 0);
            }
        }
        if (cmd == cancelCommand)
        {
            // Cancel drops both the result screen and the search form and shows the screen
            // beneath: with menu, form and result at 0–2, it shows screen 0 and leaves stackTop at
            // 0.
            if (stackTop > 1)
            {
                // pop result screen
                screens[stackTop--] = null;
                Booklet.display.setCurrent(screens[stackTop - 1]);
                // pop search form
                screens[stackTop--] = null;
            }
        }
        if (cmd == popCommand)
        {
            popScreen();
        }
        // Next search result
        if (cmd == resultsCommand)
        {
            // Results is added only to search result views, so the cursor here is the search
            // cursor.
            if (((SearchablePageReader) cursor).nextMatch())
            {
                replaceScreen(buildRecordForm(true), SCREEN_VIEWING, 0);
            }
            else
            {
                replaceScreen(buildMessageForm(
                                  "No records found"),
                              SCREEN_VIEWING, 0);
            }
        }
        if (cmd == backCommand)
        {
            // Back from a record rebuilds the list so its page and selection follow the cursor
            // after Next and Prev. Result views carry no Back.
            if (mode == SCREEN_VIEWING)
            {
                // Pop current form, rebuild list
                screens[stackTop--] = null;
                // The list entry stores its menu index as its argument.
                int listIdx = screenArgs[stackTop];
                replaceScreen(buildListForm(listIdx),
                              SCREEN_LISTING, listIdx);
            }
            else
            {
                popScreen();
            }
        }
        if (cmd == exitCommand)
        {
            // Exit ends the MIDlet directly, whatever the stack depth.
            Booklet.midlet.notifyDestroyed();
        }
    }

}
