package app.webview2;

import account.SignInAccount;

import authorization.AuthorizationResult;

import com.getcapacitor.t_2;
import com.getcapacitor.z;

import java.util.concurrent.ExecutorService;

import tasks.SurfaceRequestHandle;

public final class SignInTokenTask implements Runnable
{
    public final z call;
    public final SurfaceRequestHandle accountSource;
    public final t_2 tokenPayload;
    public final t_2 profilePayload;
    public final SignInAccount account;
    public final t_2 resultPayload;
    public final AudioFailureException owner;
    public final ExecutorService executor;

    public SignInTokenTask(final AudioFailureException owner, final SurfaceRequestHandle accountSource, final t_2 tokenPayload, final t_2 profilePayload,
            final SignInAccount account, final t_2 resultPayload, final z call, final ExecutorService executor)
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
        final String idToken = account.idToken;

        final ExecutorService executor = this.executor;
        final z call = this.call;
        try
        {
            final AuthorizationResult authResponseCode = (AuthorizationResult) this.accountSource.future.get();
            final int responseType_android = this.owner.responseType;
            final t_2 resultPayload = this.resultPayload;
            final t_2 tokenPayload = this.tokenPayload;
            // 1 resolves with an online access token, anything else with an offline server auth code
            if (responseType_android == 1)
            {
                final String accessToken = authResponseCode.accessToken;
                if (accessToken != null)
                {
                    final t_2 token = new t_2();
                    token.h("token", accessToken);
                    tokenPayload.e(token, "accessToken");
                    tokenPayload.e(this.profilePayload, "profile");
                    tokenPayload.h("idToken", idToken);
                    tokenPayload.h("responseType", "online");
                    resultPayload.e(tokenPayload, "result");
                    AudioFailureException.storeTokens(this.owner, idToken, accessToken);
                    call.k(resultPayload);
                }
                else
                {
                    call.i("Failed to get access token", null, null, null);
                }
            }
            else
            {
                final String serverAuthCode = authResponseCode.serverAuthCode;
                if (serverAuthCode != null)
                {
                    tokenPayload.h("responseType", "offline");
                    tokenPayload.h("serverAuthCode", serverAuthCode);
                    resultPayload.e(tokenPayload, "result");
                    call.k(resultPayload);
                }
                else
                {
                    call.i("Failed to get serverAuthCode", null, null, null);
                }
            }
        }
        catch (final Exception exception)
        {
            final StringBuilder sb = new StringBuilder("Error retrieving access token: ");
            sb.append(exception.getMessage());
            call.i(sb.toString(), null, null, null);
        }
        finally
        {
            executor.shutdown();
        }
    }
}
