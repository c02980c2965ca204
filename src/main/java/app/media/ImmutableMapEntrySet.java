/*
 * Read-only entry-set view over a map whose keys and values sit alternately in a flat table, with
 * lookups delegated to a LookupMap. Iteration and bulk copying go through a MapEntryList that is
 * created on first use and cached in listView, and which turns table pairs into immutable entries.
 */
package app.media;

import java.util.Iterator;
import java.util.Map;

public final class ImmutableMapEntrySet extends ImmutableSetBase {
    public final transient LookupMap keyIndex;
    public final transient int size;
    /**
     * Pair i sits at indices 2i and 2i+1, which is how MapEntryList reads it.
     */
    public final transient Object[] table;

    public ImmutableMapEntrySet(LookupMap keyIndex, Object[] table) {
        this.keyIndex = keyIndex;
        this.table = table;
        // One entry for each key of the map.
        this.size = keyIndex.size();
    }

    @Override
    public final int copyInto(int offset, Object[] destination) {
        // the list view is created on first use
        ImmutableListBase list = this.listView;
        if (list == null) {
            list = new MapEntryList(this);
            this.listView = list;
        }
        return list.copyInto(offset, destination);
    }

    @Override
    public final boolean contains(Object object) {
        if (object instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) object;
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Null values never match; otherwise an entry counts as a member only if the index
            // maps its key to an equal value.
            if (value != null && value.equals(this.keyIndex.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        ImmutableListBase list = this.listView;
        if (list == null) {
            list = new MapEntryList(this);
            this.listView = list;
        }
        return list.listIterator(0);
    }

    @Override
    public final int size() {
        return this.size;
    }
}
