/*
 * Converts a raw activity result code and intent into the value shape chosen by a fixed integer
 * contract type, from a pair or a permission map to a single granted flag or an outcome object.
 */
package app.activityresult

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Pair

import outcome.ActivityOutcome

/** Turns an activity result into the value of the contract selected by [contractType]. */
class ResultContractParser(val contractType: Int) {
    fun parseResult(resultCode: Int, intent: Intent?): Any? {
        return when (contractType) {
            // Contract 0 returns the result code and intent unchanged, paired together.
            0 -> Pair.create(resultCode, intent)
            1 -> {
                // A cancelled result, a missing intent or either missing extra all give an empty
                // map rather than null.
                if (resultCode != Activity.RESULT_OK) {
                    emptyMap<String, Boolean>()
                } else if (intent == null) {
                    emptyMap<String, Boolean>()
                } else {
                    val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
                    val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    if (grantResults == null || permissions == null) {
                        emptyMap<String, Boolean>()
                    } else {
                        // Each grant code becomes true only when it equals PERMISSION_GRANTED; the
                        // zip then matches names to these flags by position.
                        val granted = ArrayList(grantResults.map { it == PackageManager.PERMISSION_GRANTED })
                        kotlin.collections.z.n(permissions)
                            .zip(granted)
                            .toMap()
                    }
                }
            }
            // True only for an OK result whose grant array exists and holds at least one
            // PERMISSION_GRANTED, so [DENIED, GRANTED] gives true; a missing array makes the
            // comparison null == true, which is false.
            2 -> intent != null && resultCode == Activity.RESULT_OK &&
                intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    ?.any { it == PackageManager.PERMISSION_GRANTED } == true
            // Contracts 3, 4 and every other value all wrap the code and intent the same way.
            3 -> ActivityOutcome(resultCode, intent)
            4 -> ActivityOutcome(resultCode, intent)
            else -> ActivityOutcome(resultCode, intent)
        }
    }
}
