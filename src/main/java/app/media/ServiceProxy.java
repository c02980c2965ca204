/*
 * Binder proxy that hands binder, descriptor and code to BinderProxy and adds nothing else.
 */
package app.media;

import android.os.IBinder;

public final class ServiceProxy extends BinderProxy {
    public ServiceProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }
}
