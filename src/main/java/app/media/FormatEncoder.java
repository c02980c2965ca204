/*
 * Writes a PreferredRoute's format field to a FieldSink under one static descriptor named
 * "format". The descriptor is built once in the static block from a frozen map made of
 * Detection.class and a FieldAccessor.
 */
package app.media;

import app.encoders.FieldDescriptor;
import app.encoders.FieldSink;
import app.encoders.FieldWriter;

import java.io.IOException;
import java.util.HashMap;

public final class FormatEncoder implements FieldWriter {
    public static final FormatEncoder INSTANCE = new FormatEncoder();
    public static final FieldDescriptor FORMAT_DESCRIPTOR;

    @Override
    public final void encode(Object value, Object context) throws IOException {
        PreferredRoute preferredRoute = (PreferredRoute) value;
        ((FieldSink) context).add(FORMAT_DESCRIPTOR, preferredRoute.format);
    }

    static {
        HashMap hashMap = EncoderSupport.mapOf(Detection.class, new FieldAccessor(1));
        FORMAT_DESCRIPTOR = new FieldDescriptor("format", EncoderSupport.freeze(hashMap));
    }
}
