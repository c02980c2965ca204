package app.media;

import android.view.KeyEvent;

public abstract class KeyActionClassifier {
  /**
   * Maps ACTION_DOWN to 2, ACTION_UP to 1 and any other action to 0.
   */
  public static final int classify(KeyEvent event) {
    int action = event.getAction();
    if (action == KeyEvent.ACTION_DOWN) return 2;
    return action == KeyEvent.ACTION_UP ? 1 : 0;
  }
}
