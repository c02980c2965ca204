/*
 * A live Set view over a CompactHashMap: its entry set when kind is 0, its key set otherwise. Each
 * operation first asks the map for a delegate Map and, if there is one, forwards to that map's
 * entrySet or keySet. Otherwise it works on the compact arrays through indexOf, removeKey,
 * removeEntry and MapIterator. Changes made through the view change the map. clear and size behave
 * the same for both kinds.
 */
package app.media;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MapView extends AbstractSet {
  // 0 views the map's entries, any other value its keys.
  public final int kind;
  public final CompactHashMap map;

  public MapView(CompactHashMap map, int id) {
    this.kind = id;
    this.map = map;
  }

  @Override
  public final void clear() {
    switch (this.kind) {
    default:
      this.map.clear();
      break;
    case 0:
      this.map.clear();
      break;
    }
  }

  @Override
  public final boolean contains(Object element) {
    switch (this.kind) {
    default:
      return this.map.containsKey(element);
    case 0:
      CompactHashMap h = this.map;
      Map<?, ?> d = h.delegate();
      boolean result;
      if (d != null) {
        result = d.entrySet().contains(element);
      } else {
        // Non-entries are never contained. An entry matches only when its key is present and the
        // stored value equals its value, so a key mapped to null matches an entry whose value is
        // null.
        if (element instanceof Map.Entry) {
          Map.Entry m = (Map.Entry) element;
          int searchIndex = h.indexOf(m.getKey());
          if (searchIndex != -1) {
            if (Equality.equal(h.values()[searchIndex], m.getValue())) {
              result = true;
            } else {
              result = false;
            }
            return result;
          }
        }
        result = false;
      }
      return result;
    }
  }

  @Override
  public final Iterator iterator() {
    Iterator result;
    Map delegate;
    switch (this.kind) {
    default:
      CompactHashMap owner = this.map;
      delegate = owner.delegate();
      if (delegate != null) {
        result = delegate.keySet().iterator();
      } else {
        // The key view passes mode 0 to MapIterator, and the entry view below passes mode 1.
        result = new MapIterator(owner, 0);
      }
      break;
    case 0:
      CompactHashMap c = this.map;
      delegate = c.delegate();
      if (delegate != null) {
        result = delegate.entrySet().iterator();
      } else {
        result = new MapIterator(c, 1);
      }
      break;
    }

    return result;
  }

  @Override
  public final boolean remove(Object element) {
    switch (this.kind) {
    default: {
      CompactHashMap m = this.map;
      Map<?, ?> d = m.delegate();
      boolean result;
      if (d != null) {
        result = d.keySet().remove(element);
      } else if (m.removeKey(element) != CompactHashMap.NOT_FOUND) {
        result = true;
      } else {
        result = false;
      }

      return result;
    }
    case 0: {
      CompactHashMap h = this.map;
      Map<?, ?> d0 = h.delegate();
      boolean result0;
      if (d0 != null) {
        result0 = d0.entrySet().remove(element);
      } else {
        if (!(element instanceof Map.Entry)) {
          result0 = false;
        } else {
          Map.Entry m = (Map.Entry) element;
          // Without a table, the entry is reported absent without any search.
          if (h.hasTable()) {
            int hash = h.getHash();
            Object k = m.getKey();
            Object v = m.getValue();
            Object t = h.table;
            Objects.requireNonNull(t);
            // find is given both the key and the value, so the slot is removed only when both
            // match.
            int sIndex = HashTableUtil.find(k, v, hash, t, h.hashes(), h.keys(), h.values());
            if (sIndex != -1) {
              int i = sIndex;
              h.removeEntry(i, hash);
              // The view updates the map's size and modCount itself after removeEntry; leaving
              // this out would leave size reporting the removed entry.
              h.size = h.size - 1;
              h.modCount += 32;
              return true;
            }
            result0 = false;
          } else {
            result0 = false;
          }
        }
      }

      return result0;
    }
    }
  }

  @Override
  public final int size() {
    switch (this.kind) {
    default:
      return this.map.size();
    case 0:
      return this.map.size();
    }
  }
}
