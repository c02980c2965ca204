/*
 * Packs one of three deferred actions into a single Runnable, chosen by kind and run with the
 * target, argument and flag fixed at construction. Kind 1 passes the updater plugin, the flag and
 * the string to CapacitorUpdaterPlugin.d. Kind 0 queries Play purchases of type "subs" or "inapp"
 * and reports them to a PurchaseHistoryCallback built for the PluginCall. Every other kind sets
 * the torch on a DecodedBuffer and completes or fails the ResultCallback. The casts in run assume
 * the target and argument types match the kind, so a mismatched pair throws ClassCastException
 * only when run executes.
 */
package app.audio;

import android.os.Handler;

import billing.BillingClientImpl;
import billing.BillingResult;
import billing.QueryPurchasesTask;

import camera.OperationCanceledException;

import cameracontrol.DecodedBuffer;

import com.getcapacitor.PluginCall;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import futures.ResultCallback;

import java.util.concurrent.Future;

import tasks.CallbackRunnable;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;   // IapManager | CapacitorUpdaterPlugin | DecodedBuffer
    public final Object argument; // PluginCall | String | ResultCallback
    public final boolean flag;    // subs query | updater flag | torch state

    /**
     * Shorthand for kind 1, with the updater plugin as target and subscriptionType as argument.
     */
    public ActionRunnable(CapacitorUpdaterPlugin plugin, boolean isPaid, String subscriptionType) {
        this.kind = 1;
        this.target = plugin;
        this.flag = isPaid;
        this.argument = subscriptionType;
    }

    /**
     * Any kind other than 0 or 1 falls to the torch branch. For example, kind 2 needs a
     * DecodedBuffer target and a ResultCallback or null argument.
     */
    public ActionRunnable(int kind, Object target, Object argument, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean flag = this.flag;
        Object argument = this.argument;
        int kind = this.kind;
        Object target = this.target;

        switch (kind) {
                    case 1:
                        CapacitorUpdaterPlugin plugin = (CapacitorUpdaterPlugin) target;
                        String subscriptionType = (String) argument;
                        CapacitorUpdaterPlugin.d(plugin, flag, subscriptionType);
                        return;

                    case 0:
                        PluginCall call = (PluginCall) argument;
                        IapManager manager = (IapManager) target;
                        // true queries the "subs" product type and false the "inapp" type, the two
                        // type strings the Play Billing library uses.
                        String skuType = flag ? "subs" : "inapp";
                        BillingClientImpl billingClient = manager.billingClient;
                        // This single listener instance settles the PluginCall and is handed both
                        // to the query task and to the runnable built below.
                        PurchaseHistoryCallback purchasesListener = new PurchaseHistoryCallback(manager, call);
                        // Dereferences the client, so a null billingClient throws
                        // NullPointerException here before any task is built.
                        billingClient.getClass();

                        QueryPurchasesTask queryPurchasesTask = new QueryPurchasesTask(billingClient, purchasesListener, skuType);
                        CallbackRunnable timeoutTask = new CallbackRunnable(billingClient, 11, purchasesListener);
                        Handler handler = billingClient.h();
                        // The query task, the 30000 value, the runnable built with 11, the
                        // client's handler and its f() result all go to BillingClientImpl.g. Only
                        // a null Future is handled here.
                        Future future =
                                BillingClientImpl.g(queryPurchasesTask, 30000L, timeoutTask, handler, billingClient.f());
                        // On a null Future the listener is answered at once with the result from
                        // k(). onQueryPurchasesResponse then resolves or rejects the PluginCall
                        // right away, so the call is not left open.
                        if (future == null) {
                            BillingResult errorResult = billingClient.k();
                            billingClient.s(25, 9, errorResult);
                            com.google.android.gms.internal.play_billing.p_2 emptyHolder = com.google.android.gms.internal.play_billing.s_2.b;
                            purchasesListener.onQueryPurchasesResponse(errorResult, com.google.android.gms.internal.play_billing.w_2.e);
                        }
                        return;

                    default:
                        DecodedBuffer decodedBuffer = (DecodedBuffer) target;
                        ResultCallback callback = (ResultCallback) argument;

                        // Without a flash unit, the request ends at once and the torch state is
                        // left unchanged. A null callback means the caller gets no signal at all.
                        if (!decodedBuffer.hasFlashUnit) {
                            if (callback != null) {
                                callback.setException(new IllegalStateException("No flash unit"));
                            }
                        } else {
                            if (!decodedBuffer.active) {
                                // An inactive camera publishes torch state 0 before the callback
                                // is failed, so observers see the torch as off.
                                DecodedBuffer.setLiveDataValue(decodedBuffer.torchState, 0);
                                if (callback != null) {
                                    callback.setException(new OperationCanceledException("Camera is not active."));
                                }
                            } else {
                                // targetTorchEnabled is recorded first and the LiveData then gets
                                // 1 for on or 0 for off.
                                decodedBuffer.targetTorchEnabled = flag;
                                decodedBuffer.cameraControl.applyTorch(flag);
                                androidx.lifecycle.E_2 liveData = decodedBuffer.torchState;
                                DecodedBuffer.setLiveDataValue(liveData, flag ? 1 : 0);
                                // Only one request stays pending. An earlier callback is failed
                                // with OperationCanceledException before the next line replaces
                                // it; otherwise it would be dropped without any result.
                                ResultCallback pendingResultCallback = decodedBuffer.pendingCallback;
                                if (pendingResultCallback != null) {
                                    pendingResultCallback.setException(new OperationCanceledException("There is a new enableTorch being set"));
                                }
                                decodedBuffer.pendingCallback = callback;
                            }
                        }
        }
    }
}
