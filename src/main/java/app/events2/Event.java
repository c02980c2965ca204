/*
 * Marker interface with no members, so every Event is also usable wherever a WebViewHost is
 * expected.
 */
package app.events2;

public interface Event extends WebViewHost
{
}
