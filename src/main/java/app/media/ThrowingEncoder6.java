/*
 * FieldWriter whose encode always throws what EncoderSupport.notEncodable supplies for the value.
 */
package app.media;

import app.encoders.FieldWriter;

public final class ThrowingEncoder6 implements FieldWriter {
    public static final ThrowingEncoder6 INSTANCE = new ThrowingEncoder6();

    @Override
    public final void encode(Object value, Object context) {
        throw EncoderSupport.notEncodable(value);
    }

    static {
        // At class initialization, a FieldAccessor map is wrapped with tag 2 and then tag 3, each
        // inside a Detection.class map, and passed to build.
        EncoderSupport.build(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class, new FieldAccessor(1)), 2)), 3)));
    }
}
