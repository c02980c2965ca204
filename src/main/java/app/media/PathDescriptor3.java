/*
 * Registers with SchemaUtil, at class initialization, a three-level Detection path: accessor 1
 * wrapped with tag 2, and that result wrapped with tag 3. write always throws through
 * SchemaUtil.unsupported, so this class only carries the registration.
 */
package app.media;

import app.encoding.FieldWriter;

public final class PathDescriptor3 implements FieldWriter {
  public static final PathDescriptor3 INSTANCE = new PathDescriptor3();

  static {
    SchemaUtil.register(
        SchemaUtil.mapOf(
            Detection.class,
            SchemaUtil.withTag(
                SchemaUtil.mapOf(
                    Detection.class,
                    SchemaUtil.withTag(
                        SchemaUtil.mapOf(Detection.class, new FieldAccessor(1)),
                        2)),
                3)));
  }

  @Override
  public final void write(Object input, Object output) {
    throw SchemaUtil.unsupported(input);
  }
}
