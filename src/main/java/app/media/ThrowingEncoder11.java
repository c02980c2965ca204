/*
 * FieldWriter whose encode always throws what EncoderSupport.notEncodable supplies.
 */
package app.media;

import app.encoders.FieldWriter;

public final class ThrowingEncoder11 implements FieldWriter {
    public static final ThrowingEncoder11 INSTANCE = new ThrowingEncoder11();

    @Override
    public final void encode(Object value, Object context) {
        throw EncoderSupport.notEncodable(value);
    }

    static {
        // At class initialization, wraps a FieldAccessor map with tag 2 and then tag 3, each
        // inside a Detection.class map, and passes the result to build.
        EncoderSupport.build(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class, new FieldAccessor(1)), 2)), 3)));
    }
}
