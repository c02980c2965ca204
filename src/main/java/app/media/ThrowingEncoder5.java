/*
 * FieldWriter that throws the exception from EncoderSupport.notEncodable on every encode call
 * instead of writing.
 */
package app.media;

import app.encoders.FieldWriter;

public final class ThrowingEncoder5 implements FieldWriter {
    public static final ThrowingEncoder5 INSTANCE = new ThrowingEncoder5();

    @Override
    public final void encode(Object value, Object context) {
        throw EncoderSupport.notEncodable(value);
    }

    static {
        // At class initialization, a FieldAccessor map is wrapped with tags 2 through 6, innermost
        // first, each layer inside its own Detection.class map, and the nested result is passed to
        // build.
        EncoderSupport.build(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class, new FieldAccessor(1)), 2)), 3)), 4)), 5)), 6)));
    }
}
