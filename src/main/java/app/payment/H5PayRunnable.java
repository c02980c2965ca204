/*
 * Runnable that performs one Alipay H5 payment for a URL on whatever thread executes it. run calls
 * PayTask.h5Pay with a request built from the task, the URL and the "payInterceptorWithUrl" label.
 * It then logs completion under the "mspl" tag and passes the result to the callback.
 */
package app.payment;

import A5.V5_2;

import K3.b_2;

import O3.a_2;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;

public final class H5PayRunnable implements Runnable {

    public final PayTask payTask;

    public final String url;

    public final boolean interceptOnly;

    public final H5PayCallback callback;

    public H5PayRunnable(PayTask payTask, String str, boolean z, H5PayCallback h5PayCallback) {
        this.payTask = payTask;
        this.url = str;
        this.interceptOnly = z;
        this.callback = h5PayCallback;
    }

    @Override
    public final void run() {
        a_2 result = this.payTask.h5Pay(new b_2(PayTask.a(this.payTask), this.url, "payInterceptorWithUrl"), this.url, this.interceptOnly);
        V5_2.a("mspl", "inc finished: " + result.a);
        // The callback runs on the same thread as this Runnable, which is not necessarily the main
        // thread.
        this.callback.onPayResult(result);
    }
}
