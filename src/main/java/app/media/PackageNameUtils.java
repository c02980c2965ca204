/*
 * Builds a fixed 24-character string from the app's package name padded with zeros, read from a
 * shared context holder.
 */
package app.media;

import app.context.ContextHolder;

public abstract class PackageNameUtils {

    // package name padded with zeros and cut to 24 characters
    public static String getPaddedPackageName() {
        String packageName;
        final String str = "0000000000000000000000000000";
        try {
            packageName = ContextHolder.context.getApplicationContext().getPackageName();
        } catch (Throwable th) {
            Logger2.log(th);
            packageName = "";
        }
        // If the lookup fails the result is 24 zeros; a 30-character name loses its last 6
        // characters.
        return (packageName + str).substring(0, 24);
    }
}
