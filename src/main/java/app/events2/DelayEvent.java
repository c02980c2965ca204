/*
 * Immutable Event carrying a single long delay value, set once in the constructor.
 */
package app.events2;

public final class DelayEvent implements Event
{
    public final long delayMillis;

    public DelayEvent(final long delayMillis)
    {
        this.delayMillis = delayMillis;
    }
}
