/*
 * Registration contract that maps a class to an ObjectEncoder and returns a registry, so calls can
 * be chained.
 */
package app.encoding;

import com.google.firebase.encoders.ObjectEncoder;

public interface EncoderRegistry {
    EncoderRegistry register(Class cls, ObjectEncoder objectEncoder);
}
