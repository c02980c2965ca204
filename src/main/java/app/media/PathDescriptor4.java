/*
 * Once at class initialization, registers with SchemaUtil the Detection path of accessor 1 wrapped
 * with tag 2. write always throws via SchemaUtil.unsupported.
 */
package app.media;

import app.encoding.FieldWriter;

public final class PathDescriptor4 implements FieldWriter {
  public static final PathDescriptor4 INSTANCE = new PathDescriptor4();

  static {
    SchemaUtil.register(
        SchemaUtil.mapOf(
            Detection.class,
            SchemaUtil.withTag(SchemaUtil.mapOf(Detection.class, new FieldAccessor(1)), 2)));
  }

  @Override
  public final void write(Object input, Object output) {
    throw SchemaUtil.unsupported(input);
  }
}
