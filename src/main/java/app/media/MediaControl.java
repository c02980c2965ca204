/*
 * Abstract contract that subclasses implement to start, stop, configure and report on a media
 * activity.
 */
package app.media;

public abstract class MediaControl {
    public abstract boolean isActive();

    public abstract void setEnabled(boolean enabled);

    public abstract void setRepeat(boolean repeat);

    public abstract void start();

    public abstract void stop();
}
