/*
 * Stateless ClientOptions marker: every instance equals every other, and the hash comes from the
 * class object alone.
 */
package auth.data;

import java.util.Arrays;

import options.ClientOptions;

public final class EmptyOptions implements ClientOptions {
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof EmptyOptions;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{EmptyOptions.class});
    }
}
