/*
 * Registers with SchemaUtil, at class initialization, the deepest Detection path here: accessor 1
 * wrapped successively with tags 2 through 6. write always throws through SchemaUtil.unsupported,
 * so the instance carries only the registration.
 */
package app.media;

import app.encoding.FieldWriter;

public final class PathDescriptor6 implements FieldWriter {
  public static final PathDescriptor6 INSTANCE = new PathDescriptor6();

  static {
    // Tags are applied from the innermost call outward, so the order is accessor 1, then 2, 3, 4,
    // 5, 6. Changing any number changes the registered path.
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
                                SchemaUtil.mapOf(
                                    Detection.class,
                                    SchemaUtil.withTag(
                                        SchemaUtil.mapOf(
                                            Detection.class,
                                            SchemaUtil.withTag(
                                                SchemaUtil.mapOf(Detection.class, new FieldAccessor(1)),
                                                2)),
                                        3)),
                                4)),
                        5)),
                6)));
  }

  /**
   * Every call throws, whatever the input.
   */
  @Override
  public final void write(Object input, Object output) {
    throw SchemaUtil.unsupported(input);
  }
}
