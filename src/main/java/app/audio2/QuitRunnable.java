/*
 * Runnable posted to the session's handler. Mode 1 quits the audio thread with quitSafely, so
 * messages already due still run first. Any other mode resets the capture gate and advances
 * operationCount only when the gate was armed.
 */
package app.audio2;

public final class QuitRunnable implements Runnable {
  public final int mode;
  public final MobileAudioSession owner;

  public QuitRunnable(MobileAudioSession owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    final MobileAudioSession owner = this.owner;
    switch (this.mode) {
      case 1:
        {
          owner.audioThread.quitSafely();
          break;
        }
      default:
        {
          final CaptureState captureState = owner.captureGate;
          if (captureState.armed) {
            owner.operationCount += 1L;
          }
          captureState.reset();
          break;
        }
    }
  }
}
