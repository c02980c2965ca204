/*
 * Abstract binder-side base for ListenerService implementations, passing 0 to BinderStub.
 */
package app.media;

public abstract class BaseServiceStub extends BinderStub implements ListenerService {
    public static final int VERSION = 0;

    protected BaseServiceStub() {
        super(0);
    }
}
