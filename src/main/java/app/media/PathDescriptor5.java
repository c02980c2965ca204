/*
 * Registers with SchemaUtil, at class initialization, a four-level Detection path built from the
 * inside out. Accessor 1 is wrapped with tag 2, then with tag 3, then with tag 4. write always
 * throws through SchemaUtil.unsupported.
 */
package app.media;

import app.encoding.FieldWriter;

public final class PathDescriptor5 implements FieldWriter {
  public static final PathDescriptor5 INSTANCE = new PathDescriptor5();

  static {
    SchemaUtil.register(
        SchemaUtil.mapOf(
            Detection.class,
            SchemaUtil.withTag(
                SchemaUtil.mapOf(
                    Detection.class,
                    SchemaUtil.withTag(
                        SchemaUtil.mapOf(
                            Detection.class,
                            SchemaUtil.withTag(
                                SchemaUtil.mapOf(Detection.class, new FieldAccessor(1)),
                                2)),
                        3)),
                4)));
  }

  @Override
  public final void write(Object input, Object output) {
    throw SchemaUtil.unsupported(input);
  }
}
