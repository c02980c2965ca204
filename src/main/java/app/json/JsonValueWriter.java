/*
 * Streams Java values as JSON through Android's JsonWriter and serves as both the object context
 * and the value context that encoders write into. writeValue dispatches on the runtime type in a
 * fixed order: null, numbers, arrays (byte arrays as Base64), collections, String-keyed maps,
 * registered object encoders, registered value encoders, enums, and last the fallback encoder.
 * writeField writes a named member and applies the null-skipping rule. Registered encoders call
 * back into add, so nested values recurse through the same instance and the same JsonWriter.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {

    public final JsonWriter jsonWriter;

    public final HashMap objectEncoders;

    public final HashMap valueEncoders;

    public final MapEntryEncoder fallbackEncoder;

    public final boolean ignoreNullValues;

    /**
     * Set to true and never cleared in this class, so checkActive never throws for this instance.
     */
    public final boolean active;

    public JsonValueWriter(Writer writer, HashMap objectEncoders, HashMap valueEncoders, MapEntryEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.active = true;
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public final void checkActive() {
        if (!this.active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, long j) throws IOException {
        String name = fieldDescriptor.getName();
        checkActive();
        this.jsonWriter.name(name);
        checkActive();
        this.jsonWriter.value(j);
        return this;
    }

    @Override
    public final ValueEncoderContext add(String str) throws IOException {
        checkActive();
        JsonWriter jsonWriter = this.jsonWriter;
        jsonWriter.value(str);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean z) throws IOException {
        checkActive();
        JsonWriter jsonWriter = this.jsonWriter;
        jsonWriter.value(z);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, Object obj) throws IOException {
        // Delegates so that object fields share the null-skipping rule and the type dispatch.
        writeField(obj, fieldDescriptor.getName());
        return this;
    }

    public final JsonValueWriter writeValue(Object obj) throws IOException {
        // A null array element or collection item always becomes JSON null, because
        // ignoreNullValues is checked only in writeField for named fields.
        if (obj == null) {
            this.jsonWriter.nullValue();
            return this;
        } else if (obj instanceof Number) {
            // Boxed numbers such as Integer or Double are written directly, ahead of any
            // registered encoder.
            this.jsonWriter.value((Number) obj);
            return this;
        } else if (obj.getClass().isArray()) {
            int i = 0;
            if (obj instanceof byte[]) {
                byte[] bArr = (byte[]) obj;
                checkActive();
                JsonWriter jsonWriter = this.jsonWriter;
                // Flag 2 is Base64.NO_WRAP, so the bytes become one unbroken string; for example,
                // {1,2,3} gives "AQID".
                jsonWriter.value(Base64.encodeToString(bArr, 2));
                return this;
            }
            this.jsonWriter.beginArray();
            // Primitive arrays need their own branches because they cannot be cast to Object[];
            // int values are widened to long.
            if (obj instanceof int[]) {
                for (int value : (int[]) obj) {
                    this.jsonWriter.value((long) value);
                }
            } else if (obj instanceof long[]) {
                for (long j : (long[]) obj) {
                    checkActive();
                    this.jsonWriter.value(j);
                }
            } else if (obj instanceof double[]) {
                for (double value2 : (double[]) obj) {
                    this.jsonWriter.value(value2);
                }
            } else if (obj instanceof boolean[]) {
                for (boolean value3 : (boolean[]) obj) {
                    this.jsonWriter.value(value3);
                }
            } else {
                // Reference arrays are written element by element through writeValue, so nested
                // arrays and maps recurse; for example, {1, null} gives [1,null].
                if (obj instanceof Number[]) {
                    Number[] numberArr = (Number[]) obj;
                    int length = numberArr.length;
                    while (i < length) {
                        writeValue(numberArr[i]);
                        i++;
                    }
                } else {
                    Object[] objArr = (Object[]) obj;
                    int length2 = objArr.length;
                    while (i < length2) {
                        writeValue(objArr[i]);
                        i++;
                    }
                }
            }
            this.jsonWriter.endArray();
            return this;
        } else if (obj instanceof Collection) {
            this.jsonWriter.beginArray();
            for (Object item : (Collection) obj) {
                writeValue(item);
            }
            this.jsonWriter.endArray();
            return this;
        } else if (obj instanceof Map) {
            this.jsonWriter.beginObject();
            // Each entry is written as a named field, so ignoreNullValues also drops null-valued
            // entries; a non-String key fails the cast and is rethrown as an EncodingException
            // naming the key and its class.
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                Object key = entry.getKey();
                try {
                    String name = (String) key;
                    writeField(entry.getValue(), name);
                } catch (ClassCastException e) {
                    throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.",
                            key, key.getClass()), e);
                }
            }
            this.jsonWriter.endObject();
            return this;
        } else {
            Class cls = obj.getClass();
            // Lookup uses the exact runtime class, so a subclass of a registered type does not
            // match; object encoders are tried before value encoders.
            ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(cls);
            if (objectEncoder != null) {
                // The encoder adds its fields through add between these brackets, producing a
                // nested JSON object.
                this.jsonWriter.beginObject();
                objectEncoder.encode(obj, this);
                this.jsonWriter.endObject();
                return this;
            }
            Class cls2 = obj.getClass();
            ValueEncoder valueEncoder = (ValueEncoder) this.valueEncoders.get(cls2);
            if (valueEncoder != null) {
                valueEncoder.encode(obj, this);
                return this;
            }
            // Enums with no registered encoder are written by constant name; for example, a
            // constant RED gives "RED".
            if (obj instanceof Enum) {
                String name = ((Enum) obj).name();
                checkActive();
                this.jsonWriter.value(name);
                return this;
            }
            // With the builder's default fallback, encode throws an EncodingException that names
            // the unmatched class.
            this.jsonWriter.beginObject();
            this.fallbackEncoder.encode(obj, this);
            throw null;
        }
    }

    /**
     * Writes one named member. If ignoreNullValues is false, a null value is written as name:
     * null. If it is true, a null member is omitted, name included; for example, field "a" holding
     * null produces no output.
     */
    public final JsonValueWriter writeField(Object obj, String str) throws IOException {
        if (!this.ignoreNullValues) {
            checkActive();
            this.jsonWriter.name(str);
            if (obj == null) {
                this.jsonWriter.nullValue();
                return this;
            }
            writeValue(obj);
            return this;
        } else if (obj == null) {
            return this;
        } else {
            checkActive();
            this.jsonWriter.name(str);
            writeValue(obj);
            return this;
        }
    }
}
