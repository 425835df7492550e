/*
 * Drives Booklet's screens through Phone and checks titles, list entries, form items and command
 * labels as joined strings. Each test starts from the main menu. Record lists show four records a
 * page, with [Prev] and [Next] entries at the page edges; selecting an edge entry or firing the
 * matching command turns the page. Record views step through all eleven records across page
 * boundaries, and Back returns to the list page that holds the last viewed record. Search results
 * are stepped one match at a time with Results, and Pop returns to the form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Sub-menus, record lists, record views, text and image pages and search, each from the main menu
 * and back to it.
 */
public class JobsTest
{
    /**
     * Checks the title, the entries joined with |, and the command labels joined with commas; the
     * cast fails if screen is not a List.
     */
    private static void assertList(String title, String entries, String commands, Displayable screen)
        throws Exception
    {
        assertEquals(title, screen.getTitle());
        assertEquals(entries, Phone.strings((List) screen));
        assertEquals(commands, Phone.commands(screen));
    }

    @Test
    public void subMenuAndBack() throws Exception
    {
        List menu = Phone.mainMenu();
        // Entry 1 of the main menu opens a sub-menu whose only command is Back.
        assertList("More", "Feeding tips|Nest box", "Back", Phone.select(1));
        assertSame(menu, Phone.command("Back"));
    }

    @Test
    public void recordListPages() throws Exception
    {
        List menu = Phone.mainMenu();
        String first = "Blackbird|Blue Tit|Bullfinch|Chaffinch|[Next]";
        String middle = "[Prev]|Coal Tit|Goldfinch|Great Tit|House Sparrow|[Next]";
        assertList("Birds A-Z", first, "Next,Back", Phone.select(0));
        // Entry 4 of the first page is [Next], so selecting it turns to the second page, which
        // gains a leading [Prev] entry and a Prev command.
        assertList("Birds A-Z", middle, "Next,Prev,Back", Phone.select(4));
        // The last page holds the remaining three of the eleven records and drops Next.
        assertList("Birds A-Z", "[Prev]|Robin|Song Thrush|Wren", "Prev,Back", Phone.command("Next"));
        assertList("Birds A-Z", middle, "Next,Prev,Back", Phone.command("Prev"));
        // Entry 0 of the middle page is [Prev], so this returns to the first page.
        assertList("Birds A-Z", first, "Next,Back", Phone.select(0));
        assertSame(menu, Phone.command("Back"));
    }

    @Test
    public void recordView() throws Exception
    {
        List menu = Phone.mainMenu();
        Phone.select(0);
        // Entry 2 of the first page is Bullfinch, the third record overall.
        Displayable view = Phone.select(2);
        // Name is a header item; the missing note is skipped and the reference is hidden.
        assertEquals("[3/11] Bullfinch", view.getTitle());
        // The image item has no label, so it reads as null and its size.
        assertEquals("Name=Bullfinch|Length (cm)=16|Family=Finches|null=48x48", Phone.items(view));
        assertEquals("Next,Prev,Back", Phone.commands(view));
        view = Phone.command("Next");
        assertEquals("[4/11] Chaffinch", view.getTitle());
        assertEquals("Name=Chaffinch|Length (cm)=15|Family=Finches|null=48x48"
                     + "|Note=Song ends in a flourish \u2013 listen in spring", Phone.items(view));
        // Coal Tit is the fifth record and sits on the second page, so Next from a view crosses a
        // page boundary.
        assertEquals("[5/11] Coal Tit", Phone.command("Next").getTitle());
        assertEquals("[4/11] Chaffinch", Phone.command("Prev").getTitle());
        assertEquals("[5/11] Coal Tit", Phone.command("Next").getTitle());
        // Back shows the page that holds Coal Tit, the last viewed record, and selects it at index
        // 1, just after [Prev].
        List list = (List) Phone.command("Back");
        assertEquals("[Prev]|Coal Tit|Goldfinch|Great Tit|House Sparrow|[Next]", Phone.strings(list));
        assertEquals(1, list.getSelectedIndex());
        Phone.command("Next");
        // Entry 3 of the last page is Wren, the last record, so its view has no Next.
        assertEquals("Prev,Back", Phone.commands(Phone.select(3)));
        Phone.command("Back");
        // Two [Prev] entries lead back to the first page, where entry 0 is Blackbird, the first
        // record, whose view has no Prev.
        Phone.select(0);
        Phone.select(0);
        assertEquals("Next,Back", Phone.commands(Phone.select(0)));
        Phone.command("Back");
        assertSame(menu, Phone.command("Back"));
    }

    @Test
    public void textAndImagePages() throws Exception
    {
        List menu = Phone.mainMenu();
        // Entry 2 of the main menu shows a form with one unlabelled text item.
        Displayable about = Phone.select(2);
        assertEquals("About", about.getTitle());
        assertEquals("null=A small booklet of common garden birds, with their size, family and a note"
                     + " on each.", Phone.items(about));
        assertSame(menu, Phone.command("Back"));
        // The map page is a form holding one unlabelled 120x90 image.
        Displayable map = Phone.select(3);
        assertEquals("Garden map", map.getTitle());
        assertEquals("null=120x90", Phone.items(map));
        assertEquals("Back", Phone.commands(map));
        assertSame(menu, Phone.command("Back"));
    }

    /**
     * Fills the form's first two items, the Name and Family text fields, and returns the screen
     * that Submit leads to.
     */
    private static Displayable submit(Form form, String name, String family) throws Exception
    {
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(family);
        return Phone.command("Submit");
    }

    @Test
    public void search() throws Exception
    {
        List menu = Phone.mainMenu();
        Form form = (Form) Phone.select(4);
        assertEquals("Search birds", form.getTitle());
        assertEquals("Name=|Family=", Phone.items(form));
        assertEquals("Submit,Back", Phone.commands(form));

        // Name tit and family tits give Blue Tit, Coal Tit and Great Tit in list order, one per
        // Results step; after the last match, Results shows No records found.
        Displayable result = submit(form, "tit", "tits");
        assertEquals("Search results: Blue Tit", result.getTitle());
        assertEquals("Results,Pop,Cancel", Phone.commands(result));
        assertEquals("Search results: Coal Tit", Phone.command("Results").getTitle());
        assertEquals("Search results: Great Tit", Phone.command("Results").getTitle());
        assertEquals("null=No records found", Phone.items(Phone.command("Results")));
        // Pop returns the same form object, so later submits reuse its fields.
        assertSame(form, Phone.command("Pop"));

        // The only match is on the search cursor's second page.
        assertEquals("Search results: Wren", submit(form, "wren", "").getTitle());
        assertEquals("null=No records found", Phone.items(Phone.command("Results")));
        Phone.command("Pop");
        // A query with no match shows No records found at once.
        assertEquals("null=No records found", Phone.items(submit(form, "owl", "")));
        Phone.command("Pop");
        // Empty fields match every record, starting with Blackbird.
        assertEquals("Search results: Blackbird", submit(form, "", "").getTitle());
        assertEquals("Search results: Blue Tit", Phone.command("Results").getTitle());
        // From a result screen, Cancel goes straight to the main menu.
        assertSame(menu, Phone.command("Cancel"));
    }
}
