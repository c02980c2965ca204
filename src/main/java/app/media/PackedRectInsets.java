/*
 * Shrinks both floats of a packed pair by the same amount, clamping each at zero; for example,
 * (10, 3) inset by 5 gives (5, 0).
 */
package app.media;

import app.geometry.FloatBounds;

public abstract class PackedRectInsets {
  public static final long insetPacked(long packed, float amount) {
    return PackedFloats.pack(
        Math.max(0.0F, FloatBounds.getFirst(packed) - amount),
        Math.max(0.0F, FloatBounds.getSecond(packed) - amount));
  }
}
