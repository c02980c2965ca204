/*
 * ObjectEncoder whose behavior is set by a fixed code at construction. The entry mode writes the
 * key field and then the value field through the given context. Every other code throws an
 * EncodingException carrying the object's canonical class name; this is how the builder's default,
 * code 0, rejects types that have no encoder.
 */
package app.json;

import X5.d_2;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements ObjectEncoder {
    // 1 encodes a map entry as key and value; any other value rejects the object
    public final int type;

    public MapEntryEncoder(int i) {
        this.type = i;
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        int i = this.type;
        if (i == 0) {
            throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        } else if (i == 1) {
            // The casts fail with ClassCastException if obj is not a Map.Entry or obj2 is not an
            // ObjectEncoderContext.
            Map.Entry entry = (Map.Entry) obj;
            ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
            // The key is added before the value, so the encoded object always has its two fields
            // in that order.
            objectEncoderContext.add(d_2.g, entry.getKey());
            objectEncoderContext.add(d_2.h, entry.getValue());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Couldn't find encoder for type ");
            sb.append(obj.getClass().getCanonicalName());
            throw new EncodingException(sb.toString());
        }
    }
}
