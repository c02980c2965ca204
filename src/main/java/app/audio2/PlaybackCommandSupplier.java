/*
 * Applies one playback command (options, resume, stop or pause) to the playback with the given id
 * and always returns an empty completed report. It first looks in pendingPlaybacks, whose entries
 * are PlaybackState records, and only updates flags or reschedules there. If the id is not
 * pending, it looks in playbacks for a live AudioPlaybackSession and acts on it directly. An
 * unknown id or command changes nothing.
 */
package app.audio2;

import java.util.function.Supplier;

public final class PlaybackCommandSupplier implements Supplier {
    public final MobileAudioSession session;
    public final String playbackId;
    public final String command;
    public final float volume;
    public final float rate;

    public PlaybackCommandSupplier(MobileAudioSession mobileAudioSession, String playbackId, String command, float volume, float rate) {
        this.session = mobileAudioSession;
        this.playbackId = playbackId;
        this.command = command;
        this.volume = volume;
        this.rate = rate;
    }

    @Override
    public final Object get() {
        MobileAudioSession mobileAudioSession = this.session;
        String playbackId = this.playbackId;
        String command = this.command;
        float volume = this.volume;
        float rate = this.rate;
        // The pending map is checked first, so an id present in both maps is handled only as
        // pending.
        PlaybackState playbackState = (PlaybackState) mobileAudioSession.pendingPlaybacks.get(playbackId);
        if (playbackState != null) {
            int action;
            // Command strings map to action codes, and anything else becomes -1 and the no-op
            // default. The same mapping is repeated below for live sessions.
            switch (command) {
                case "options":
                    action = 0;
                    break;
                case "resume":
                    action = 1;
                    break;
                case "stop":
                    action = 2;
                    break;
                case "pause":
                    action = 3;
                    break;
                default:
                    action = -1;
                    break;
            }
            switch (action) {
                case 0:
                    // For a pending record the values are only stored on the record here.
                    playbackState.volume = volume;
                    playbackState.rate = rate;
                    break;
                case 1:
                    // Resume clears both the record's pause and the session-wide interrupted flag
                    // before rescheduling the record.
                    playbackState.paused = false;
                    mobileAudioSession.interrupted = false;
                    mobileAudioSession.schedulePlayback(playbackId, playbackState);
                    break;
                case 2:
                    // stopped is set before the entry is removed, so ClosedOrStoppingCheck already
                    // sees it. The cancelled event always reports position 0.
                    playbackState.stopped = true;
                    mobileAudioSession.pendingPlaybacks.remove(playbackId);
                    com.getcapacitor.JSObject event = new com.getcapacitor.JSObject();
                    event.put("playbackId", playbackId);
                    event.put("state", "cancelled");
                    event.put("positionSeconds", 0);
                    mobileAudioSession.sendEvent("playback", event);
                    mobileAudioSession.releaseIdleSession();
                    break;
                case 3:
                    // Pause on a pending record only sets the flag; nothing is rescheduled.
                    playbackState.paused = true;
                    break;
                default:
                    break;
            }
            return MobileAudioSession.completedEmptyReport();
        }
        // Not pending: the live sessions map is tried next, and an id missing from both maps
        // yields the empty report.
        AudioPlaybackSession audioPlaybackSession = (AudioPlaybackSession) mobileAudioSession.playbacks.get(playbackId);
        if (audioPlaybackSession == null) {
            return MobileAudioSession.completedEmptyReport();
        }
        int action;
        switch (command) {
            case "options":
                action = 0;
                break;
            case "resume":
                action = 1;
                break;
            case "stop":
                action = 2;
                break;
            case "pause":
                action = 3;
                break;
            default:
                action = -1;
                break;
        }
        switch (action) {
            case 0:
                audioPlaybackSession.applyVolumeAndSpeed(volume, rate);
                break;
            case 1:
                // Resume clears interrupted and refreshes capture state before resuming this
                // session, then resumePlaybacks is called for the session.
                mobileAudioSession.interrupted = false;
                mobileAudioSession.refreshCaptureState();
                // autoResume and resume() change together under the playback's lock, the same lock
                // RouteReadyPoller holds while it reads closed and paused.
                synchronized (audioPlaybackSession.lock) {
                    audioPlaybackSession.autoResume = true;
                    audioPlaybackSession.resume();
                }
                mobileAudioSession.resumePlaybacks();
                break;
            case 2:
                // The session is closed first, then dropped from the map, and releaseIdleSession
                // runs last.
                audioPlaybackSession.close();
                mobileAudioSession.playbacks.remove(playbackId);
                mobileAudioSession.releaseIdleSession();
                break;
            case 3:
                // Pause clears autoResume under the lock, matching how resume sets it.
                synchronized (audioPlaybackSession.lock) {
                    audioPlaybackSession.autoResume = false;
                    audioPlaybackSession.pause();
                }
                break;
            default:
                break;
        }
        return MobileAudioSession.completedEmptyReport();
    }
}
