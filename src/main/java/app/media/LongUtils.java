/*
 * Provides a helper that compares two long values by plain equality.
 */
package app.media;

public abstract class LongUtils {

    public static final boolean areEqual(long first, long second) {
        return first == second;
    }
}
