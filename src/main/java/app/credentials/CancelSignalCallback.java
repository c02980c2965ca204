/*
 * Kotlin one-argument function that ignores its argument when invoked. It passes the stored
 * cancellation signal to the Play Services credential provider's companion helper, together with a
 * DispatchTask built from the stored executor and credential callback. All three values are fixed
 * at construction, so every invocation hands over the same signal, executor and callback.
 */
package app.credentials;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.dispatch2.DispatchTask;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CancelSignalCallback extends Lambda implements Function1 {

    public final CancellationSignal cancellationSignal;

    public final Executor executor;

    public final CredentialManagerCallback credentialCallback;

    public CancelSignalCallback(CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback credentialCallback) {
        // Arity 1 matches Function1, so invoke takes exactly one argument.
        super(1);
        this.cancellationSignal = cancellationSignal;
        this.executor = executor;
        this.credentialCallback = credentialCallback;
    }

    @Override
    public final Object invoke(Object result) {
        CancellationSignal cancellationSignal = this.cancellationSignal;
        Executor executor = this.executor;
        final CredentialManagerCallback credentialCallback = this.credentialCallback;
        // The invoke argument is never read; only the captured fields reach the helper.
        CredentialProviderPlayServicesImpl.Companion.b(cancellationSignal, new DispatchTask(executor, 5, credentialCallback));
        return Unit.INSTANCE;
    }
}
