/*
 * Adapts an activity result callback by forwarding the result code, the intent and the stored
 * login callback to the owner.
 */
package app.activityresult

import android.content.Intent

import logincallbacks.LoginCallback
import resultcallbacks.ResultCallback

class OwnerResultListener(val owner: LoginController, val callback: LoginCallback) : ResultCallback {
    override fun onActivityResult(resultCode: Int, data: Intent?) { owner.handleActivityResult(resultCode, data, callback) }
}
