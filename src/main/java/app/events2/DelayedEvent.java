/*
 * Immutable Event that wraps one DelayEvent instance as its only field.
 */
package app.events2;

public final class DelayedEvent implements Event
{
    public final DelayEvent delay;

    public DelayedEvent(final DelayEvent delay)
    {
        this.delay = delay;
    }
}
