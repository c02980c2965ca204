/*
 * Completes a sign-in plugin call once an authorization result is available. The run method blocks
 * on the accountSource future, then uses the owner's responseType to choose its result. It
 * resolves either with an online access token, which is also stored on the owner, or with an
 * offline server auth code, and rejects the call when the needed value is missing. Any exception
 * inside the try, including one from the blocking wait, becomes a rejection. The executor is shut
 * down in a finally block, so it serves only this task.
 */
package app.webview2;

import account.SignInAccount;

import authorization.AuthorizationResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.ExecutorService;

import tasks.SurfaceRequestHandle;

public final class SignInTokenTask implements Runnable
{
    public final PluginCall call;
    public final SurfaceRequestHandle accountSource;
    /**
     * Mutated in place: run writes the result fields into it and then nests it under the key
     * result in resultPayload.
     */
    public final JSObject tokenPayload;
    public final JSObject profilePayload;
    public final SignInAccount account;
    public final JSObject resultPayload;
    public final AudioFailureException owner;
    public final ExecutorService executor;

    public SignInTokenTask(final AudioFailureException owner, final SurfaceRequestHandle accountSource, final JSObject tokenPayload, final JSObject profilePayload,
            final SignInAccount account, final JSObject resultPayload, final PluginCall call, final ExecutorService executor)
    {
        this.owner = owner;
        this.accountSource = accountSource;
        this.tokenPayload = tokenPayload;
        this.profilePayload = profilePayload;
        this.account = account;
        this.resultPayload = resultPayload;
        this.call = call;
        this.executor = executor;
    }

    @Override
    public final void run()
    {
        final SignInAccount account = this.account;
        // The ID token is read before the wait and used only on the online path; the offline
        // result carries neither it nor the profile.
        final String idToken = account.idToken;

        final ExecutorService executor = this.executor;
        final PluginCall call = this.call;
        try
        {
            // get blocks this thread until authorization finishes; an interrupted wait or a failed
            // future throws into the catch below, as does a null result on the next field read.
            final AuthorizationResult authResponseCode = (AuthorizationResult) this.accountSource.future.get();
            final int responseType_android = this.owner.responseType;
            final JSObject resultPayload = this.resultPayload;
            final JSObject tokenPayload = this.tokenPayload;
            // 1 resolves with an online access token, anything else with an offline server auth code
            if (responseType_android == 1)
            {
                final String accessToken = authResponseCode.accessToken;
                if (accessToken != null)
                {
                    final JSObject token = new JSObject();
                    token.put("token", accessToken);
                    tokenPayload.put("accessToken", token);
                    tokenPayload.put("profile", this.profilePayload);
                    tokenPayload.put("idToken", idToken);
                    tokenPayload.put("responseType", "online");
                    resultPayload.put("result", tokenPayload);
                    // Tokens are stored only on the successful online path, and before the call
                    // resolves.
                    AudioFailureException.storeTokens(this.owner, idToken, accessToken);
                    call.resolve(resultPayload);
                }
                else
                {
                    call.reject("Failed to get access token", null, null, null);
                }
            }
            else
            {
                final String serverAuthCode = authResponseCode.serverAuthCode;
                if (serverAuthCode != null)
                {
                    // For example, a result whose serverAuthCode is set resolves with result
                    // holding responseType offline and that code, and no accessToken entry.
                    tokenPayload.put("responseType", "offline");
                    tokenPayload.put("serverAuthCode", serverAuthCode);
                    resultPayload.put("result", tokenPayload);
                    call.resolve(resultPayload);
                }
                else
                {
                    call.reject("Failed to get serverAuthCode", null, null, null);
                }
            }
        }
        catch (final Exception exception)
        {
            // The message is this prefix plus getMessage, which appends the text null when the
            // exception has no message.
            final StringBuilder sb = new StringBuilder("Error retrieving access token: ");
            sb.append(exception.getMessage());
            call.reject(sb.toString(), null, null, null);
        }
        finally
        {
            // Shutting down after the resolve or reject lets the executor's threads end; the
            // executor must not be handed another task afterwards.
            executor.shutdown();
        }
    }
}
