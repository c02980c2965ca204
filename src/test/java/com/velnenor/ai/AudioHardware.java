package com.velnenor.ai;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-ins for the audio devices this machine lacks, used by the start (WebLayer) and the tests:
 * Robolectric's own shadows leave AudioRecord without a routed input and AudioTrack unable to
 * select an output.
 */
public final class AudioHardware {
    private AudioHardware() {
    }

    /** A built-in speaker that accepts the device it is routed to. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final AudioDeviceInfo SPEAKER = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();

        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            return true;
        }

        /** The speaker, unless a test has routed the tracks elsewhere (ShadowAudioTrack.setRoutedDevice). */
        @Implementation
        @Override
        protected AudioDeviceInfo getRoutedDevice() {
            AudioDeviceInfo routed = super.getRoutedDevice();
            return routed != null ? routed : SPEAKER;
        }
    }

    /** A built-in microphone that delivers a quiet tone in real time. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        static final AudioDeviceInfo MIC = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        /** Cleared by a test to unplug the microphone: it then delivers nothing and is routed nowhere. */
        static volatile boolean connected = true;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 4096;
        }

        @RealObject
        private AudioRecord record;
        private long startedAt;
        private long delivered;

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            startedAt = System.nanoTime();
            delivered = 0;
            return 0;
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
            try {
                while (!connected) {
                    Thread.sleep(5);
                    startedAt = System.nanoTime();
                    delivered = 0;
                }
                // Each read returns once its samples would have been recorded.
                delivered += size / record.getChannelCount();
                long due = startedAt + delivered * 1_000_000_000L / record.getSampleRate() - System.nanoTime();
                if (due > 0) {
                    Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                }
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (i % 64 < 32 ? 3000 : -3000);
            }
            return size;
        }

        @Implementation
        protected boolean native_setInputDevice(int deviceId) {
            return true;
        }

        @Implementation
        public AudioDeviceInfo getRoutedDevice() {
            return connected ? MIC : null;
        }
    }
}
