/*
 * Serializes a detection box as five named fields: four corner coordinates and a confidence score.
 * The static block builds one FieldDescriptor per field, with attributes built by SchemaUtil from
 * a FieldAccessor numbered 1 to 5 in field order. write emits the record's values against those
 * descriptors in that same order.
 */
package app.media;

import app.encoding.FieldDescriptor;
import app.encoding.FieldSink;
import app.encoding.FieldWriter;

import java.io.IOException;
import java.util.HashMap;

public final class DetectionSchema implements FieldWriter {
  /**
   * Shared stateless instance; write keeps no state between calls.
   */
  public static final DetectionSchema INSTANCE = new DetectionSchema();
  public static final FieldDescriptor xMinField;
  public static final FieldDescriptor yMinField;
  public static final FieldDescriptor xMaxField;
  public static final FieldDescriptor yMaxField;
  public static final FieldDescriptor confidenceField;

  static {
    // Accessor numbers 1 to 5 follow the order the fields are written; changing one changes the
    // attributes attached to that descriptor.
    HashMap xMinMap = SchemaUtil.mapOf(Detection.class, new FieldAccessor(1));
    xMinField = new FieldDescriptor("xMin", SchemaUtil.toAttributes(xMinMap));
    HashMap yMinMap = SchemaUtil.mapOf(Detection.class, new FieldAccessor(2));
    yMinField = new FieldDescriptor("yMin", SchemaUtil.toAttributes(yMinMap));
    HashMap xMaxMap = SchemaUtil.mapOf(Detection.class, new FieldAccessor(3));
    xMaxField = new FieldDescriptor("xMax", SchemaUtil.toAttributes(xMaxMap));
    HashMap yMaxMap = SchemaUtil.mapOf(Detection.class, new FieldAccessor(4));
    yMaxField = new FieldDescriptor("yMax", SchemaUtil.toAttributes(yMaxMap));
    HashMap confidenceMap = SchemaUtil.mapOf(Detection.class, new FieldAccessor(5));
    // Named confidenceScore, after the record field rather than the constant.
    confidenceField = new FieldDescriptor("confidenceScore", SchemaUtil.toAttributes(confidenceMap));
  }

  @Override
  public final void write(Object value, Object writer) throws IOException {
    // Any value that is not a DetectionRecord, or writer that is not a FieldSink, fails here with
    // ClassCastException.
    DetectionRecord det = (DetectionRecord) value;
    FieldSink sink = (FieldSink) writer;
    sink.writeField(xMinField, det.xMin);
    sink.writeField(yMinField, det.yMin);
    sink.writeField(xMaxField, det.xMax);
    sink.writeField(yMaxField, det.yMax);
    sink.writeField(confidenceField, det.confidenceScore);
  }
}
