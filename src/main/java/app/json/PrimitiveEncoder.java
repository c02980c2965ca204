/*
 * ValueEncoder that writes a single String or boolean into a ValueEncoderContext, chosen by its
 * fixed code; the builder uses code 0 for String and code 1 for Boolean.
 */
package app.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

public final class PrimitiveEncoder implements ValueEncoder {
    // 0 writes a String, any other value writes a Boolean
    public final int type;

    public PrimitiveEncoder(int i) {
        this.type = i;
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        if (this.type != 0) {
            // Unboxing a null Boolean would throw, but writeValue handles null before it reaches
            // any value encoder.
            Boolean bool = (Boolean) obj;
            ((ValueEncoderContext) obj2).add(bool.booleanValue());
            return;
        }
        ((ValueEncoderContext) obj2).add((String) obj);
    }
}
