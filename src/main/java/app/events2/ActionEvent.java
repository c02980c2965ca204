/*
 * Immutable event carrying one UserAction, typed as a WebViewHost rather than as an Event.
 */
package app.events2;

public final class ActionEvent implements WebViewHost
{
    public final UserAction action;

    public ActionEvent(final UserAction action)
    {
        this.action = action;
    }
}
