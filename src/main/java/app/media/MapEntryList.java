/*
 * List view over an ImmutableMapEntrySet that builds each entry on demand from the set's flat
 * key-value table, sized by the set.
 */
package app.media;

import java.util.AbstractMap;
import java.util.Objects;

public final class MapEntryList extends ImmutableListBase {
    public final ImmutableMapEntrySet map;

    public MapEntryList(ImmutableMapEntrySet map) {
        super();
        this.map = map;
    }

    @Override
    public final Object get(int index) {
        ImmutableMapEntrySet entrySet = this.map;
        IndexChecks.checkElementIndex(index, entrySet.size);
        // keys and values alternate in the table
        int keyIndex = index + index;
        Object[] table = entrySet.table;
        Object key = table[keyIndex];
        Objects.requireNonNull(key);
        // Entry 3 reads its key from slot 6 and its value from slot 7; a null in either slot
        // throws.
        int valueIndex = keyIndex + 1;
        Object value = table[valueIndex];
        Objects.requireNonNull(value);
        // A new entry object is made on every call, so repeated get calls return equal but
        // distinct entries.
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public final int size() {
        return this.map.size;
    }
}
