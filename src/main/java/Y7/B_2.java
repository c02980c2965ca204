/*
 * Declares optional flush and reset hooks and one required outgoing-message callback.
 */
package Y7;

public abstract class B_2 {
  public void notifyOfFlush(E_2 notification, boolean fromStart) {}

  public abstract void onNativeToJsMessageAvailable(E_2 outgoing);

  public void reset() {}
}
