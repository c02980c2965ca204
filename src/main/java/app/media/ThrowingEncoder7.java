/*
 * FieldWriter that rejects each value with the exception from EncoderSupport.notEncodable.
 */
package app.media;

import app.encoders.FieldWriter;

public final class ThrowingEncoder7 implements FieldWriter {
    public static final ThrowingEncoder7 INSTANCE = new ThrowingEncoder7();

    @Override
    public final void encode(Object value, Object context) {
        throw EncoderSupport.notEncodable(value);
    }

    static {
        // During class initialization, a FieldAccessor map wrapped with tag 2 inside a
        // Detection.class map goes to build.
        EncoderSupport.build(EncoderSupport.mapOf(Detection.class,
                EncoderSupport.withTag(EncoderSupport.mapOf(Detection.class, new FieldAccessor(1)), 2)));
    }
}
