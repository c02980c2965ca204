/*
 * Wraps a ServiceResultHandler as a bounded event stream that both suspending and non-suspending
 * callers publish into. The send method follows the Kotlin suspend convention by passing the
 * caller's continuation to emit, while offer publishes without suspending.
 */
package app.events2;

import channels.OverflowStrategy;

import continuations.SuspendFrame;

import flow.ServiceResultHandler;

import intrinsics.CoroutineState;

import kotlin.Unit;

public final class EventChannel
{
    public final ServiceResultHandler channel;

    public EventChannel()
    {
        final OverflowStrategy dropOldest = OverflowStrategy.DROP_OLDEST;
        // No replay, a buffer of 16 events, the oldest dropped on overflow
        this.channel = new ServiceResultHandler(0, 16, dropOldest);
    }

    public final Object send(final WebViewHost event, final SuspendFrame continuation)
    {
        final Object result = this.channel.emit(event, continuation);
        // Any result other than the suspension marker is replaced by Unit, so callers only ever
        // see the marker or Unit.
        return (result == CoroutineState.COROUTINE_SUSPENDED) ? result : Unit.INSTANCE;
    }

    public final void offer(final WebViewHost event)
    {
        // Whatever tryEmit returns is ignored, so the caller learns nothing about whether the
        // event was accepted.
        this.channel.tryEmit(event);
    }
}
