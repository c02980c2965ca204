/*
 * Forwards activity results to the owner's handler with no login callback attached.
 */
package app.activityresult

import android.content.Intent

import resultcallbacks.ResultCallback

class UnboundResultListener(val owner: LoginController) : ResultCallback {
    override fun onActivityResult(resultCode: Int, data: Intent?) { owner.handleActivityResult(resultCode, data, null) }
}
