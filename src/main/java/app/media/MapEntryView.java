/*
 * An entry over one key of a CompactHashMap that stays usable after the map changes. It stores the
 * key and its last known slot. Reads and writes go straight to the map's delegate when one exists;
 * otherwise refreshIndex re-finds the slot before the values array is touched.
 */
package app.media;

import java.util.Map;

public final class MapEntryView extends AbstractMapEntry {
  public final CompactHashMap map;
  public final Object key;
  /**
   * Slot of the key in the map's arrays, or -1 when the last lookup did not find it.
   */
  public int index;

  public MapEntryView(CompactHashMap source, int idx) {
    super(0);
    this.map = source;
    Object nf = CompactHashMap.NOT_FOUND;
    key = source.keys()[idx];
    index = idx;
  }

  // Re-locates the key when the map has changed since this entry was created.
  public final void refreshIndex() {
    int currentIndex = index;
    Object unchecked = key;
    CompactHashMap m = map;
    // The cached slot is kept only if it is in range and still holds an equal key. Otherwise it is
    // looked up again, which may give -1.
    if (currentIndex == -1 || currentIndex >= m.size() || !Equality.equal(unchecked, m.keys()[index])) {
      Object nf = CompactHashMap.NOT_FOUND;
      index = m.indexOf(unchecked);
    }
  }

  @Override
  public final Object getKey() {
    return key;
  }

  @Override
  public final Object getValue() {
    CompactHashMap map = this.map;
    Map<Object, Object> d = map.delegate();
    Object keyObj = key;
    if (d != null) {
      return d.get(keyObj);
    }
    refreshIndex();
    int idx = index;
    // A key that is no longer in the map reads as null.
    return (idx == -1) ? null : map.values()[idx];
  }

  @Override
  public final Object setValue(Object value) {
    CompactHashMap m = map;
    Map<Object, Object> d = m.delegate();
    Object k = key;
    if (d != null) {
      return d.put(k, value);
    }
    refreshIndex();
    int ctr = index;
    // If the key was removed, setting a value puts it back and reports no previous value.
    if (ctr == -1) {
      m.put(k, value);
      return null;
    }
    Object old = m.values()[ctr];
    m.values()[index] = value;
    return old;
  }
}
