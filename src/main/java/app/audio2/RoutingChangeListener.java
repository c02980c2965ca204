/*
 * Keeps the playback and the exact track this listener was registered on, so a later track swap
 * can be detected.
 */
package app.audio2;

import android.media.AudioTrack;

import routing.AudioPlayerHolder;

// Forwards a routing change of the playback's current, still-open track to the session's audio handler.
public final class RoutingChangeListener implements AudioTrack.OnRoutingChangedListener {
    public final AudioPlaybackSession playback;
    public final AudioTrack track;

    public RoutingChangeListener(AudioPlaybackSession playback, AudioTrack track) {
        this.playback = playback;
        this.track = track;
    }

    @Override
    public final void onRoutingChanged(AudioTrack track) {
        AudioPlaybackSession playback = this.playback;
        AudioTrack audioTrack = this.track;
        synchronized (playback.lock) {
            // Checked under the playback lock; the post below happens after the lock is released
            // and hands the holder and its playback id to the task.
            if (playback.closed.get() || playback.track != audioTrack) {
                return;
            }
        }
        AudioPlayerHolder holder = playback.host;
        MobileAudioSession session = (MobileAudioSession) holder.session;
        session.audioHandler.post(new runnables.ResolveTask(holder, 2, (String) holder.playbackId));
    }
}
