package com.velnenor.ai;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's audio hardware, which this machine lacks, used by the start (WebLayer)
 * and the tests: a built-in microphone, earpiece and speaker and a paired Bluetooth headset, set up
 * on Robolectric's AudioManager and Bluetooth shadows, which a wired or Bluetooth headset can be
 * plugged into and out of as the system reports it. Robolectric's own shadows leave AudioRecord
 * without a routed input and AudioTrack unable to select an output; the shadows below fill that in.
 * Its media player knows each WAV and FLAC file's duration, and FlacCodec is its FLAC codec.
 * Registered for every test in robolectric.properties.
 */
public final class AudioHardware {
    static final int MIC = 1;
    static final int SPEAKER = 2;
    static final int EARPIECE = 3;
    static final int WIRED_IN = 5;
    static final int WIRED_OUT = 6;
    static final int SCO_IN = 7;
    static final int SCO_OUT = 8;
    static final String HEADSET_ADDRESS = "00:11:22:33:44:55";
    static final String HEADSET_NAME = "Headset X";

    private AudioHardware() {
    }

    /** A device as the AudioManager lists it. */
    static AudioDeviceInfo device(int type, int id, boolean input, String address, String product) {
        AudioDeviceInfo device = mock(AudioDeviceInfo.class, withSettings().stubOnly());
        when(device.getType()).thenReturn(type);
        when(device.getId()).thenReturn(id);
        when(device.isSource()).thenReturn(input);
        when(device.isSink()).thenReturn(!input);
        when(device.getAddress()).thenReturn(address);
        when(device.getProductName()).thenReturn(product);
        return device;
    }

    static AudioDeviceInfo device(int type, int id) {
        return device(type, id, type == AudioDeviceInfo.TYPE_BUILTIN_MIC, "", "robolectric");
    }

    private static AudioDeviceInfo wiredIn;
    private static AudioDeviceInfo wiredOut;
    private static AudioDeviceInfo scoIn;
    private static AudioDeviceInfo scoOut;
    private static BluetoothHeadset headset;

    private static ShadowAudioManager audio() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
    }

    /** Sets up the phone's devices, with the Bluetooth headset paired and connected. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = audio();
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, EARPIECE);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, SPEAKER);
        wiredIn = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, WIRED_IN, true, "", "Headset");
        wiredOut = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, WIRED_OUT, false, "", "Headset");
        scoIn = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, SCO_IN, true, HEADSET_ADDRESS, HEADSET_NAME);
        scoOut = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, SCO_OUT, false, HEADSET_ADDRESS, HEADSET_NAME);
        audio.setInputDevices(new ArrayList<>(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, MIC))));
        audio.setOutputDevices(new ArrayList<>(List.of(earpiece, speaker)));
        audio.setAvailableCommunicationDevices(new ArrayList<>(List.of(earpiece, speaker)));

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice paired = adapter.getRemoteDevice(HEADSET_ADDRESS);
        shadowOf(paired).setName(HEADSET_NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(paired)));
        plug("bluetooth", true);

        FlacCodec.install();
        // The media player knows each file's real duration, read from its WAV or FLAC header.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            long duration = durationMillis(fd, offset);
            if (duration >= 0) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            }
            return key;
        });
    }

    /** The length of the WAV or FLAC audio at the offset of the file, or -1 for other media. */
    private static long durationMillis(FileDescriptor fd, long offset) {
        ByteBuffer head = ByteBuffer.allocate(4096);
        try {
            // A positioned read, which leaves the caller's descriptor where it stands (and open).
            new FileInputStream(fd).getChannel().read(head, offset);
        } catch (IOException e) {
            return -1;
        }
        head.flip();
        if (head.remaining() >= 26 && head.getInt(0) == 0x664C6143) {
            long info = head.getLong(18);
            return (info & 0xfffffffffL) * 1000 / (info >>> 44);
        }
        head.order(ByteOrder.LITTLE_ENDIAN);
        if (head.remaining() < 12 || head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) {
            return -1;
        }
        long byteRate = 0;
        for (int chunk = 12; chunk + 8 <= head.remaining(); chunk += 8 + head.getInt(chunk + 4)) {
            if (head.getInt(chunk) == 0x20746d66 && chunk + 16 <= head.remaining()) {
                byteRate = head.getInt(chunk + 16);
            } else if (head.getInt(chunk) == 0x61746164 && byteRate > 0) {
                return (head.getInt(chunk + 4) & 0xffffffffL) * 1000 / byteRate;
            }
        }
        return -1;
    }

    /** Plugs a "wired" or "bluetooth" headset in or out, telling the app as the system does. */
    static void plug(String headsetKind, boolean in) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = audio();
        boolean wired = "wired".equals(headsetKind);
        if (!wired && !"bluetooth".equals(headsetKind)) {
            throw new IllegalArgumentException("Unknown headset: " + headsetKind);
        }
        AudioDeviceInfo input = wired ? wiredIn : scoIn;
        AudioDeviceInfo output = wired ? wiredOut : scoOut;
        if (in) {
            audio.addOutputDevice(output, false);
            audio.addAvailableCommunicationDevice(output, false);
            audio.addInputDevice(input, true);
        } else {
            audio.removeAvailableCommunicationDevice(output, false);
            audio.removeOutputDevice(output, false);
            audio.removeInputDevice(input, true);
        }
        if (wired) {
            app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG)
                    .putExtra("state", in ? 1 : 0).putExtra("name", "Headset").putExtra("microphone", 1));
            return;
        }
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice(HEADSET_ADDRESS);
        if (in) {
            shadowOf(headset).addConnectedDevice(device);
        } else {
            shadowOf(headset).removeDevice(device);
        }
        app.sendBroadcast(new Intent(in ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, in ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                        in ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED));
    }

    /** The listed device of the given direction with that id, or null. */
    static AudioDeviceInfo listed(int direction, int id) {
        for (AudioDeviceInfo device : RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
                .getDevices(direction)) {
            if (device.getId() == id) {
                return device;
            }
        }
        return null;
    }

    /** The speaker, which accepts the device it is routed to. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            return true;
        }

        /** The built-in speaker, unless a test has routed the tracks elsewhere (ShadowAudioTrack.setRoutedDevice). */
        @Implementation
        @Override
        protected AudioDeviceInfo getRoutedDevice() {
            AudioDeviceInfo routed = super.getRoutedDevice();
            return routed != null ? routed : listed(AudioManager.GET_DEVICES_OUTPUTS, SPEAKER);
        }
    }

    /** The microphone: a quiet tone from the selected input, or else the built-in one, in real time. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /** Cleared by a test to unplug the microphone: it then delivers nothing and is routed nowhere. */
        static volatile boolean connected = true;
        @RealObject
        private AudioRecord record;
        private volatile int selected;
        private long startedAt;
        private long delivered;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 4096;
        }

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
            selected = deviceId;
            return true;
        }

        @Implementation
        public AudioDeviceInfo getRoutedDevice() {
            if (!connected) {
                return null;
            }
            AudioDeviceInfo input = listed(AudioManager.GET_DEVICES_INPUTS, selected);
            return input != null ? input : listed(AudioManager.GET_DEVICES_INPUTS, MIC);
        }
    }
}
