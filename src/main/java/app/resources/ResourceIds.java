/*
 * Holds a fixed table of integer resource identifiers in one public static array.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int[] resourceIds = {16843071, 16843072, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655,
            2130968656, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707};
}
