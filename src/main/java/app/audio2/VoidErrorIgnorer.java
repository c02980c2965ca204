/*
 * BiFunction completion handler whose only case returns null for every result and error, so the
 * handled stage completes normally with null.
 */
package app.audio2;

import java.util.function.BiFunction;

public final class VoidErrorIgnorer implements BiFunction {
    public final int variant;

    public VoidErrorIgnorer(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
            default:
                return null;
        }
    }
}
