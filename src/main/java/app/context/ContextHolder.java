/*
 * Holds one Android Context in a public mutable field that callers read and set directly.
 */
package app.context;

import android.content.Context;

public final class ContextHolder {

    public Context context;
}
