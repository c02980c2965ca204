package app.audio;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import com.velnenor.ai.MobileAudioPlugin;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

/**
 * Deferred work selected by kind: 1 updates audio suppression and any other value queries product
 * details. Each constructor fixes kind together with the field types that kind needs.
 */
public final class DeferredCallRunnable
implements Runnable {
    public final int kind;
    public final Object target;          // IapManager | MobileAudioPlugin
    public final Object argument;        // PluginCall | CompletableFuture
    public final Object extra;           // ArrayList (ids) | JSObject (options)
    public final boolean flag;           // inapp/subs flag | shouldSuppressAudio

    public DeferredCallRunnable(IapManager manager, PluginCall call, ArrayList ids, boolean subscription) {
        this.kind = 0;
        this.target = manager;
        this.argument = call;
        this.extra = ids;
        this.flag = subscription;
    }

    public DeferredCallRunnable(MobileAudioPlugin plugin, boolean shouldSuppressAudio, CompletableFuture future, JSObject options) {
        this.kind = 1;
        this.target = plugin;
        this.flag = shouldSuppressAudio;
        this.argument = future;
        this.extra = options;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object extra = this.extra;
        boolean flag = this.flag;
        Object target = this.target;
        int kind = this.kind;

        switch (kind) {
                    case 1:
                        MobileAudioPlugin plugin = (MobileAudioPlugin) target;
                        CompletableFuture future = (CompletableFuture) argument;
                        MobileAudioPlugin.updateAudioSuppression(plugin, flag, future, (JSObject) extra);
                        return;

                    // Runs the product-details query with the ids and subscription flag captured
                    // at construction.
                    default:
                        PluginCall configureCallResult = (PluginCall) argument;
                        ArrayList productIds = (ArrayList) extra;
                        boolean isSubscription = flag;
                        IapManager manager = (IapManager) target;
                        manager.queryProductDetails(configureCallResult, productIds, isSubscription);
        }
    }
}
