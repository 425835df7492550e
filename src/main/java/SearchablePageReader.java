/**
 * Searches the items of resource 9 for one whose fields contain the given query strings. setQuery
 * opens the resource with pages of 10 and stores the field indexes and queries, then nextMatch
 * tests the current item first and afterwards steps with next until an item matches or the last
 * item (edge flag 8) is reached. matchesQuery upper-cases each field value, skips field index 255
 * and null queries, and requires every remaining query to occur as a substring. An item with no
 * query actually checked does not match. setQuery must be called before nextMatch.
 */
public final class SearchablePageReader
extends PageReader {
    private int[] fieldIndexes;
    private String[] queries;
    private int fieldCount;
    private boolean pending;

    public SearchablePageReader(int reserved, int[] fieldTypes) {
        super(fieldTypes);
    }

    public final void setQuery(int fieldCount, int[] fieldIndexes, String[] queries) {
        this.open(9, 10);
        this.fieldIndexes = fieldIndexes;
        this.queries = queries;
        this.fieldCount = fieldCount;
        this.pending = true;
    }

    public final boolean nextMatch() {
        if (this.pending) {
            this.pending = false;
            if (this.getCount() <= 0) {
                return false;
            }
            boolean matches = this.matchesQuery();
            if ((super.getEdgeFlags() & 8) != 0) {
                return matches;
            }
            if (matches) {
                return true;
            }
        }
        do {
            // Flag 8: current item is the last one
            if ((super.getEdgeFlags() & 8) != 0) {
                return false;
            }
            super.next();
        } while (!this.matchesQuery());
        return true;
    }

    private boolean matchesQuery() {
        boolean matched = false;
        int i = 0;
        while (i < this.fieldCount) {
            int field = this.fieldIndexes[i];
            if (field != 255) {
                String value = this.getValueAt(field).toUpperCase();
                if (this.queries[i] != null) {
                    if (value.indexOf(this.queries[i]) < 0) {
                        return false;
                    }
                    matched = true;
                }
            }
            ++i;
        }
        return matched;
    }

    @Override
    public final int getEdgeFlags() {
        return super.getEdgeFlags();
    }

}
