package app.media;

import app.geometry.PackedPoint;
import app.pointer.PointerChange;

/**
 * Pointer state and bounds checks for viewport input.
 */
public abstract class ViewportUtils {
    // pressed now, not pressed before
    public static final boolean isDownOnly(PointerChange touch) {
        return !touch.previousPressed && touch.pressed;
    }

    // pressed before, not pressed now
    public static final boolean isUpOnly(PointerChange touch) {
        return touch.previousPressed && !touch.pressed;
    }

    // containerSize packs the width in the high and the height in the low 32 bits
    public static final boolean isOutOfBounds(PointerChange event, long containerSize) {
        long position = event.position;
        float px = PackedPoint.x(position);
        float py = PackedPoint.y(position);
        // Edges count as inside; a point exactly at the width or height is in bounds.
        return px < 0.0F || px > (int) (containerSize >> 32) || py < 0.0F || py > (int) (containerSize & 0xffffffffL);
    }
}
