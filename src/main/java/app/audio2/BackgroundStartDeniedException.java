package app.audio2;

/**
 * Carries the fixed message native_audio_background_start_denied, plus details and diagnostics for
 * the caller.
 */
public final class BackgroundStartDeniedException extends IllegalStateException {
    public final com.getcapacitor.t_2 details;
    public final com.getcapacitor.t_2 diagnostics;

    public BackgroundStartDeniedException(com.getcapacitor.t_2 details, com.getcapacitor.t_2 diagnostics) {
        super("native_audio_background_start_denied");
        this.details = details;
        this.diagnostics = diagnostics;
    }
}
