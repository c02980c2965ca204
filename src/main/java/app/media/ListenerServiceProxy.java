/*
 * Client-side binder proxy for ListenerService, passing binder, descriptor and code unchanged to
 * BinderProxy.
 */
package app.media;

import android.os.IBinder;

public final class ListenerServiceProxy extends BinderProxy implements ListenerService {
    public ListenerServiceProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }
}
