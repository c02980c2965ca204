/*
 * Stateless ClientOptions marker: every instance equals every other, and the hash comes from the
 * class object alone.
 */
package auth.data;

import java.util.Arrays;

import options.ClientOptions;

public final class DefaultOptions implements ClientOptions {
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof DefaultOptions;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{DefaultOptions.class});
    }
}
