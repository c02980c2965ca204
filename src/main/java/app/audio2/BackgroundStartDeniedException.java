/*
 * Exception with the fixed message native_audio_background_start_denied that carries two
 * JSObjects, details and diagnostics, as public fields for the caller to read.
 */
package app.audio2;

public final class BackgroundStartDeniedException extends IllegalStateException {
    public final com.getcapacitor.JSObject details;
    public final com.getcapacitor.JSObject diagnostics;

    public BackgroundStartDeniedException(com.getcapacitor.JSObject details, com.getcapacitor.JSObject diagnostics) {
        super("native_audio_background_start_denied");
        this.details = details;
        this.diagnostics = diagnostics;
    }
}
