/*
 * Applies the duplex and background-capture policy, then starts the service and maps its result
 * with ReleaseHandler kind 1 on the callback executor. Turning background on while the app is not
 * in the foreground fails with the policy report, unless background is already allowed.
 */
package app.audio2;

import java.util.function.Supplier;

public final class PolicyUpdate implements Supplier {

  public final MobileAudioSession owner;
  public final boolean allowBackground;
  public final boolean focused;

  public PolicyUpdate(MobileAudioSession owner, boolean allowBackground, boolean focused) {
    this.owner = owner;
    this.allowBackground = allowBackground;
    this.focused = focused;
  }

  @Override
  public Object get() {
    MobileAudioSession session = owner;
    if (!session.appForeground && allowBackground && !session.backgroundAllowed) {
      return MobileAudioSession.failedFuture(session.buildBranchReport("policy"));
    }
    session.duplex = focused;
    session.backgroundAllowed = allowBackground;
    return session.startService().thenApplyAsync(new ReleaseHandler(session, 1), session.callbackExecutor);
  }
}
