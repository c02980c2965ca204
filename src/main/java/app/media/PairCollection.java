/*
 * Collection type that also exposes a set of keys for its contents.
 */
package app.media;

import java.util.Collection;
import java.util.Set;

public interface PairCollection extends Collection {
    Set keySet();
}
