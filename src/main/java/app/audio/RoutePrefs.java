/*
 * Static helpers for per-owner route entries in SharedPreferences: saveRoute fills a pending slot
 * once, and clearRoute removes an owner's keys through an editor the caller supplies. saveRoute is
 * synchronized, so its read-check-write runs as one step among saveRoute callers, and it writes at
 * once with commit. clearRoute leaves applying the edit to the caller.
 */
package app.audio;

import android.content.SharedPreferences;

public abstract class RoutePrefs {

    // Fills the entry that "route:<owner>" points to, but only while that entry is still empty
    // and the value differs from "previous:<owner>".
    public static synchronized void saveRoute(SharedPreferences prefs, String owner, String routeId) {
        if (owner == null || routeId == null || routeId.isEmpty()) {
            return;
        }
        String currentRoute = prefs.getString("route:" + owner, null);
        if (currentRoute == null || routeId.equals(prefs.getString("previous:" + owner, null))) {
            return;
        }
        // Only a slot that exists and holds exactly "" is filled; a missing slot or one that
        // already has a value stays unchanged, so the first saved route wins.
        if ("".equals(prefs.getString(currentRoute, null))) {
            prefs.edit().putString(currentRoute, routeId).commit();
        }
    }

    public static void clearRoute(SharedPreferences prefs, SharedPreferences.Editor editor, String owner) {
        String currentRoute = prefs.getString("order:" + owner, null);
        // The reverse link is removed only while route:<entry> still names this owner, so a claim
        // by another owner on that entry is kept.
        if (currentRoute != null && owner.equals(prefs.getString("route:" + currentRoute, null))) {
            editor.remove("route:" + currentRoute).remove("previous:" + currentRoute);
        }
        editor.remove(owner).remove("order:" + owner);
    }
}
