/*
 * Two-way mapping between datatransport Priority constants and small integers: DEFAULT is 0,
 * VERY_LOW is 1 and HIGHEST is 2. A static block fills the HashMap first and then builds the
 * SparseArray inverse from it, so the two directions agree. Looking up an unmapped value in either
 * direction throws rather than returning a default.
 */
package app.scheduling2;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Set;

public abstract class PriorityMapping {

    public static final SparseArray valueToPriority = new SparseArray();

    public static final HashMap priorityToValue = new HashMap();

    static {
        priorityToValue.put(Priority.DEFAULT, Integer.valueOf(0));
        priorityToValue.put(Priority.VERY_LOW, Integer.valueOf(1));
        priorityToValue.put(Priority.HIGHEST, Integer.valueOf(2));
        // HashMap iteration order is unspecified, but SparseArray.append falls back to a sorted
        // put when keys arrive out of order, so the inverse stays correctly indexed.
        for (Priority priority : (Set<Priority>) priorityToValue.keySet()) {
            valueToPriority.append(((Integer) priorityToValue.get(priority)).intValue(), priority);
        }
    }

    /**
     * Throws IllegalStateException for any Priority that is not one of the three mapped constants.
     */
    public static int toValue(Priority priority) {
        Integer num = (Integer) priorityToValue.get(priority);
        if (num != null) {
            return num.intValue();
        }
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    /**
     * For example, toPriority(2) returns HIGHEST, while toPriority(3) throws
     * IllegalArgumentException.
     */
    public static Priority toPriority(int i) {
        Priority priority = (Priority) valueToPriority.get(i);
        if (priority != null) {
            return priority;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Unknown Priority for value ");
        sb.append(i);
        throw new IllegalArgumentException(sb.toString());
    }
}
