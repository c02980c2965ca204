package app.media;

/**
 * Builds error texts for plugin rejections.
 */
public final class SchemaUtil {
    private SchemaUtil() {
    }

    /**
     * Appends the error's message to the given prefix.
     */
    public static String buildMessage(Throwable e, StringBuilder prefix) {
        return prefix.append(e.getMessage()).toString();
    }
}
