/*
 * Immutable snapshot of recognition settings, copied field by field from a
 * RecognitionOptionsBuilder.
 */
package app.media;

public final class RecognitionOptions {
    public final String sourceUri;
    public final String mimeType;
    public final String label;
    public final String description;
    public final ImmutableObjectList tags;
    public final String language;
    public final Boolean enabled;
    public final Boolean verbose;
    public final Boolean cached;
    public final Integer maxCount;
    public final Integer priority;

    /**
     * The Boolean and Integer fields are copied as they are and may be null; tags must already be
     * an ImmutableObjectList, or the cast throws ClassCastException.
     */
    public RecognitionOptions(RecognitionOptionsBuilder options) {
        sourceUri = options.sourceUri;
        mimeType = options.mimeType;
        label = options.label;
        description = options.description;
        tags = (ImmutableObjectList) options.tags;
        language = options.language;
        enabled = options.enabled;
        verbose = options.verbose;
        cached = options.cached;
        maxCount = options.maxCount;
        priority = options.priority;
    }
}
