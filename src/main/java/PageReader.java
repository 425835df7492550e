/*
 * Reads items in fixed-size pages from bundled resources through an index resource, and returns
 * typed field values of one current item. loadPage reads up to pageSize int locators from the
 * index stream, and loadPages then reads each item's length-prefixed bytes into the pageData slots
 * in page order. setItem picks one slot as currentData, and getValueAt, getImage, isMissing and
 * getType read from that record, with findEntry using the types table to step between fields. The
 * index stream stays open while paging forward and is reopened when paging backward. open must run
 * before any navigation or field access.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PageReader {

    /**
     * Replaced by open, which also sizes pageData to match.
     */
    private int pageSize = 10;
    /**
     * itemInPage is the slot within the current page, index is the absolute item position, and
     * count is the item total read from the index header.
     */
    private int itemInPage;
    private int index;
    private int count;

    /**
     * Number of locators actually read for this page, so it is smaller than pageSize on a short
     * last page.
     */
    private int pageItemCount;
    private int pageCount;
    /**
     * Maps a field id to its type code; findEntry and getValueAt handle codes 1, 2, 4 and 8, and
     * treat any other code as unreadable.
     */
    private int[] types;
    private byte[][] pageData;
    private byte[] currentData;

    private String resourcePath = null;
    private DataInputStream stream = null;
    /**
     * Bytes already consumed from the index stream, used to work out how far loadPage must skip.
     */
    private int streamOffset;
    private int page;

    public PageReader(int[] fieldTypes) {
        types = fieldTypes;
    }

    public final void open(int resNumber, int pageSize) {
        this.pageSize = pageSize;
        pageData = new byte[pageSize][];
        resourcePath = DataBundle.resourcePath(resNumber);
        // A null stream makes loadPage reopen the index and reread the item count.
        stream = null;
        loadPage(0);
        setItem(0);
    }

    public final int getPosition() {
        return this.page * this.pageSize + this.itemInPage;
    }

    public final int getItemInPage() {
        return this.itemInPage;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Bits are 1 first in page, 2 last in page, 4 first item, 8 last item, 16 first page and 32
     * last page; with count 25 and pageSize 10, item 24 is page 2, slot 4 of 5, giving 2|8|32 =
     * 42.
     */
    public int getEdgeFlags() {
        int flags = 0;
        if (this.itemInPage == 0) {
            flags = 1;
        }
        if (this.itemInPage == this.pageItemCount - 1) {
            flags |= 2;
        }
        if (this.index == 0) {
            flags |= 4;
        }
        if (this.index == this.count - 1) {
            flags |= 8;
        }
        if (this.page == 0) {
            flags |= 16;
        }
        if (this.page == this.pageCount - 1) {
            flags |= 32;
        }
        return flags;
    }

    public final void nextPage() {
        this.loadPage(this.page + 1);
        this.setItem(0);
    }

    public final void previousPage() {
        this.loadPage(this.page - 1);
        // Backing up lands on the last item of the earlier page.
        this.setItem(this.pageItemCount - 1);
    }

    public final void next() {
        ++this.itemInPage;
        ++this.index;
        // Stepping past the last slot loads the next page, which already selects slot 0; the
        // setItem below then reselects that same slot.
        if (this.itemInPage >= this.pageItemCount) {
            this.nextPage();
        }
        this.setItem(this.itemInPage);
    }

    public final void previous() {
        --this.itemInPage;
        --this.index;
        if (this.itemInPage < 0) {
            previousPage();
        }
        this.setItem(this.itemInPage);
    }

    public final void setItem(int item) {
        this.itemInPage = item;
        this.currentData = this.pageData[this.itemInPage];
        // index is recomputed from page and slot so it stays consistent after page changes.
        this.index = this.page * this.pageSize + this.itemInPage;
    }

    // Walks the field records after the item's type byte until the given field id is found.
    private int findEntry(byte[] data, int field) {
        // Byte 0 is the item type, so field entries start at 1; each entry begins with its field
        // id.
        int length = data.length;
        int pos = 1;
        while (pos < length) {
            int id = data[pos] & 255;
            if (id == field) {
                return pos;
            }
            // Entry sizes: type 1 is the id plus 4 bytes, type 2 is the id plus a 2-byte length
            // plus that many bytes, and types 4 and 8 are the id plus 2 bytes. For example, a type
            // 2 entry with length 5 advances pos by 8.
            switch (this.types[id]) {
                case 1: {
                    pos += 5;
                    break;
                }
                case 2: {
                    pos += 3 + (data[pos + 1] & 255) * 256 + (data[pos + 2] & 255);
                    break;
                }
                case 4: 
                case 8: {
                    pos += 3;
                    break;
                }
                default: {
                    // An unknown type leaves no way to find the next entry, so the search gives
                    // up.
                    return -1;
                }
            }
        }
        return -1;
    }

    private static int readShort(byte[] data, int offset) {
        // Big-endian unsigned 16-bit value, for example bytes 0x01 0x02 give 258.
        return (data[offset] & 255) * 256 + (data[offset + 1] & 255);
    }

    public final String getValueAt(int field) {
        int pos;
        // An absent field, or a field of an unhandled type, yields the empty string.
        if ((pos = findEntry(this.currentData, field)) >= 0) {
            switch (this.types[field]) {
                case 1: {
                    byte[] data = this.currentData;
                    int start = pos + 1;
                    // Big-endian 32-bit value; the int product wraps, so a first byte of 128 or
                    // more gives the same negative number as a signed read.
                    return String.valueOf((data[start] & 255) * 16777216 + (data[start + 1] & 255) * 65536 + (data[start + 2] & 255) * 256 + (data[start + 3] & 255));
                }
                case 2: {
                    // Length-prefixed modified UTF-8 text; decoding stops at the first malformed sequence
                    byte[] bytes = this.currentData;
                    int start = pos + 1;
                    // The stored length counts bytes, and each char takes at least one byte, so
                    // the array is large enough; out counts the chars actually decoded.
                    char[] chars = new char[PageReader.readShort(bytes, start)];
                    int p = start + 2;
                    int out = 0;
                    int end = p + chars.length;
                    while (p < end) {
                        int ch;
                        // The high nibble sets the sequence length: 0 to 7 is one byte, 12 and 13
                        // are two, 14 is three; 8 to 11 and 15 fall through and end decoding.
                        switch ((ch = bytes[p] & 255) >> 4) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: {
                                chars[out++] = (char) ch;
                                ++p;
                                continue;
                            }
                            case 12: 
                            case 13: {
                                // p moves past the whole sequence before the check, so a sequence
                                // running past end returns the text decoded so far.
                                if ((p += 2) <= end) {
                                    int b1 = bytes[p - 1];
                                    if ((b1 & 192) == 128) {
                                        // For example, bytes 0xC3 0xA9 give (3 << 6) | 0x29 = 233.
                                        chars[out++] = (char) ((ch & 31) << 6 | b1 & 63);
                                        continue;
                                    }
                                }
                                return new String(chars, 0, out);
                            }
                            case 14: {
                                if ((p += 3) > end) return new String(chars, 0, out);
                                int b1 = bytes[p - 2];
                                int b2 = bytes[p - 1];
                                if ((b1 & 192) != 128 || (b2 & 192) != 128) return new String(chars, 0, out);
                                chars[out++] = (char) ((ch & 15) << 12 | (b1 & 63) << 6 | b2 & 63);
                                continue;
                            }
                        }
                        return new String(chars, 0, out);
                    }
                    return new String(chars, 0, out);
                }
                case 4: {
                    return DataBundle.instance.getString(PageReader.readShort(this.currentData, pos + 1));
                }
                case 8: {
                    // Type 8 fields have no text form; getImage loads the picture itself.
                    return "[Image]";
                }
            }
        }
        return "";
    }

    public final Image getImage(int field) {
        int pos;
        // Returns null when the field is absent, is not type 8, or the image fails to load.
        if ((pos = this.findEntry(this.currentData, field)) >= 0 && this.types[field] == 8) {
            int resource = PageReader.readShort(this.currentData, pos + 1);
            try {
                return Image.createImage(DataBundle.resourcePath(resource));
            } catch (IOException e) {
                System.out.println(resource);
                e.printStackTrace();
            }
        }
        return null;
    }

    public final boolean isMissing(int field) {
        return this.findEntry(this.currentData, field) < 0;
    }

    public final int getType() {
        return this.currentData[0] & 255;
    }

    public final String[] getAllValues(int field) {
        // setItem changes itemInPage, index and currentData, so the saved slot is restored at the
        // end.
        int saved = this.itemInPage;
        String[] values = new String[this.pageItemCount];
        int i = 0;
        while (i < this.pageItemCount) {
            this.setItem(i);
            values[i] = this.getValueAt(field);
            ++i;
        }
        this.setItem(saved);
        return values;
    }

    // Each locator holds the resource number in the high 16 bits and the offset in the low 16 bits.
    // Locators are sorted so each resource is read front to back once.
    private void loadPages(int[] locators, int itemCount) {
        for (int k = 0; k < itemCount; k++) {
            pageData[k] = null;
        }

        int[] order = new int[itemCount];

        for (int k = 0; k < order.length; ++k) {
            order[k] = k;
        }

        // An exchange sort on the caller's array; order moves with each locator so every item
        // still lands in its original page slot.
        for (int i = 0; i < itemCount - 1; i++) {
            for (int j = i + 1; j < itemCount; j++) {
                if (locators[i] > locators[j]) {
                    int tmpLocator = locators[i];
                    locators[i] = locators[j];
                    locators[j] = tmpLocator;
                    int tmpOrder = order[i];
                    order[i] = order[j];
                    order[j] = tmpOrder;
                }
            }
        }
        InputStream in = null;
        int currentResource = -1;
        int streamPos = 0;
        for (int k = 0; k < itemCount; k++) {
            // For example, locator 0x00030010 means resource 3, offset 16.
            int resIndex = locators[k] >> 16;
            int itemOffset = locators[k] & 65535;
            if (resIndex != currentResource) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                currentResource = resIndex;
                in = this.getClass().getResourceAsStream(DataBundle.resourcePath(currentResource));
                // A new resource stream starts at offset 0.
                streamPos = 0;
            }
            try {
                // The skip is relative to the last read position, which relies on the ascending
                // order from the sort.
                new DataInputStream(in).skipBytes(itemOffset - streamPos);
                int slot = order[k];
                int high = in.read();
                int low = in.read();
                // Only when both length bytes are -1 is this treated as end of stream.
                if (high == -1 && low == -1) {
                    throw new EOFException();
                }
                byte[] bytes = new byte[(high & 255) * 256 + (low & 255)];
                this.pageData[slot] = bytes;
                new DataInputStream(in).readFully(bytes);
                // The position moves past the 2-byte length and the body.
                streamPos = itemOffset + (bytes.length + 2);
            } catch (IOException e) {
                // A read that fails before the body leaves that slot null; a body cut short leaves
                // it zero-filled.
                e.printStackTrace();
            }
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Index resource: an int, the unsigned short item count, then one int locator per item.
    private void loadPage(int pageNumber) {
        // The stream can only skip forward, so going to an earlier page, or loading for the first
        // time, starts again from the header.
        if (pageNumber < this.page || this.stream == null) {
            closeStream();
            this.stream = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
            try {
                this.stream.readInt();
                this.count = this.stream.readUnsignedShort();
                // Ceiling division, for example count 25 with pageSize 10 gives 3 pages.
                this.pageCount = this.count / this.pageSize + (this.count % this.pageSize != 0? 1:0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 6 is the int plus the short already read from the header.
            this.streamOffset = 6;
        }
        try {
            // Each locator is 4 bytes, so page n starts at 6 + n * pageSize * 4; page 2 with
            // pageSize 10 starts at byte 86.
            this.stream.skipBytes(6 + (pageNumber * this.pageSize << 2) - this.streamOffset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.streamOffset = 6 + (pageNumber * this.pageSize << 2);
        this.page = pageNumber;
        this.pageItemCount = 0;
        int[] locators = new int[this.pageSize];
        int n = 0;
        // Reading stops at the first failed readInt, which is how a short last page is detected.
        while (n < this.pageSize) {
            try {
                locators[n] = this.stream.readInt();
                ++this.pageItemCount;
                ++n;
            } catch (IOException e) {
                break;
            }
        }
        this.streamOffset += this.pageItemCount << 2;
        this.loadPages(locators, this.pageItemCount);
    }

    /**
     * stream is set to null only when close succeeds or there is nothing to close.
     */
    public final void closeStream() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
            this.stream = null;
        } catch (IOException e) {
            return;
        }
    }
}
