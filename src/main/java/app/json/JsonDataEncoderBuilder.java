/*
 * Collects per-class encoders into two maps: ObjectEncoders, which write JSON objects, and
 * ValueEncoders, which write single values. The value map starts with encoders for String, Boolean
 * and Date. Registering a class in one map removes it from the other, so each class resolves to at
 * most one kind of encoder.
 */
package app.json;

import com.google.firebase.encoders.ObjectEncoder;

import app.encoding.EncoderRegistry;

import java.util.Date;
import java.util.HashMap;

public final class JsonDataEncoderBuilder implements EncoderRegistry {

    /**
     * Shared default that throws an EncodingException for any type that has no registered encoder;
     * it becomes each builder's fallbackEncoder.
     */
    public static final MapEntryEncoder defaultEncoder = new MapEntryEncoder(0);

    public static final PrimitiveEncoder stringEncoder = new PrimitiveEncoder(0);

    public static final PrimitiveEncoder booleanEncoder = new PrimitiveEncoder(1);

    public static final CaptureGate dateEncoder = new CaptureGate();

    public final HashMap objectEncoders;

    public final HashMap valueEncoders;

    public final MapEntryEncoder fallbackEncoder;

    public boolean ignoreNullValues;

    public JsonDataEncoderBuilder() {
        HashMap hashMap = new HashMap();
        this.objectEncoders = hashMap;
        HashMap hashMap2 = new HashMap();
        this.valueEncoders = hashMap2;
        this.fallbackEncoder = defaultEncoder;
        this.ignoreNullValues = false;
        // Each remove keeps the class out of objectEncoders, applying the same exclusivity rule
        // that register uses; here the map is still empty, so the removes have no effect.
        hashMap2.put(String.class, stringEncoder);
        hashMap.remove(String.class);
        hashMap2.put(Boolean.class, booleanEncoder);
        hashMap.remove(Boolean.class);
        hashMap2.put(Date.class, dateEncoder);
        hashMap.remove(Date.class);
    }

    @Override
    public final EncoderRegistry register(Class cls, ObjectEncoder objectEncoder) {
        // A later registration for the same class replaces the earlier one. Removing the class
        // from valueEncoders lets an object encoder take over even the seeded String, Boolean or
        // Date entries.
        this.objectEncoders.put(cls, objectEncoder);
        this.valueEncoders.remove(cls);
        return this;
    }
}
