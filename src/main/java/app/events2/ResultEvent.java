/*
 * Immutable event carrying one CaptureGate value, typed as a WebViewHost.
 */
package app.events2;

public final class ResultEvent implements WebViewHost
{
    public final CaptureGate value;

    public ResultEvent(final CaptureGate value)
    {
        this.value = value;
    }
}
