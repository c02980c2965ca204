package app.media;

import android.view.KeyEvent;

public abstract class KeyActionClassifier {
  /**
   * Maps ACTION_DOWN (0) to 2, ACTION_UP (1) to 1 and any other action to 0.
   */
  public static final int classify(KeyEvent event) {
    int action = event.getAction();
    if (action == 0) return 2;
    return action == 1 ? 1 : 0;
  }
}
