/*
 * Kind 0 lists the primary device of each route candidate, one per device key, together with the
 * current route report. Any other kind decides whether to recover a Bluetooth input after capture
 * falls back to the built-in mic, using CaptureState as a small state machine. While the routed
 * input is Bluetooth its key is remembered; a fallback to the built-in mic while that device is
 * still a candidate arms recovery. A first fallback waits 750 ms on the audio handler and then
 * runs a BluetoothRecoveryStep on the callback executor, while a fallback with started already set
 * calls startPhoneCapture at once. All other paths complete with an empty report.
 */
package app.audio2;

import android.media.AudioDeviceInfo;
import android.os.SystemClock;

import app.audio.RouteIdPredicate;
import app.audio.TaskRunnable;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.json.JSONArray;

public final class DeviceRoute implements Supplier {

  public final int kind;

  public final MobileAudioSession owner;

  public DeviceRoute(MobileAudioSession owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public Object get() {
    switch (kind) {
      case 0: {
        MobileAudioSession session = owner;
        JSObject result = new JSObject();
        AudioRouteManager routes = session.routeManager;
        JSONArray devices = new JSArray();
        // Deduplicates by key, so the first candidate with a given key wins.
        HashSet<String> seen = new HashSet<>();
        for (RouteCandidate candidate : routes.listCandidates()) {
          if (seen.add(AudioRouteManager.deviceKey(candidate.primaryDevice))) {
            devices.put(routes.describeDevice(candidate.primaryDevice, AudioRouteManager.deviceKey(candidate.primaryDevice)));
          }
        }
        result.put("devices", devices);
        result.put("route", session.buildRouteReport());
        return CompletableFuture.completedFuture(result);
      }
      default: {
        MobileAudioSession session = owner;
        if (!session.canCaptureNow()) {
          return MobileAudioSession.completedEmptyReport();
        }
        AudioDeviceInfo activeDevice = session.capture.routedDevice();
        if (activeDevice == null) {
          return MobileAudioSession.completedEmptyReport();
        }
        boolean bluetooth = activeDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || activeDevice.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
        CaptureState gate = session.captureGate;
        // Any input other than Bluetooth SCO, BLE headset or built-in mic clears all recovery
        // state.
        if (!bluetooth && activeDevice.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC) {
          gate.reset();
          return MobileAudioSession.completedEmptyReport();
        }
        // A null key here means the routed input is the built-in mic.
        String key = bluetooth ? AudioRouteManager.deviceKey(activeDevice) : null;
        String selected = gate.captureId;
        boolean active = false;
        // True only if the remembered id still matches a listed candidate.
        if (selected != null) {
          active = session.routeManager.listCandidates()
              .stream()
              .anyMatch(new RouteIdPredicate(selected, 5));
        }
        long currentTime = SystemClock.elapsedRealtime();
        // action: 1 = nothing to do, 2 = recover after a delay, 3 = recover now
        int action;
        // Once armed, later calls do nothing until the gate is reset elsewhere.
        if (!gate.armed) {
          if (key != null) {
            // A started flag on the same key is dropped once lastSequence is at least 5000 ms old,
            // e.g. lastSequence 10000 and now 15500; while started stays set, the remembered key
            // is not replaced.
            if (gate.started
              && gate.lastSequence >= 0
              && currentTime - gate.lastSequence >= 5_000
              && key.equals(gate.captureId)) {
              gate.started = false;
            }
            if (!gate.started) {
              gate.captureId = key;
            }
            action = 1;
          } else {
            // Being on the built-in mic clears the timestamp to -1.
            gate.lastSequence = -1;
            if (gate.captureId == null) {
              action = 1;
            } else if (active) {
              gate.armed = true;
              if (gate.started) {
                action = 3;
              } else {
                gate.started = true;
                action = 2;
              }
            } else {
              // The remembered device is no longer a candidate, so it is forgotten.
              gate.reset();
              action = 1;
            }
          }
        } else {
          action = 1;
        }
        if (action == 1) {
          return MobileAudioSession.completedEmptyReport();
        }
        long epoch = gate.epoch;
        if (action == 3) {
          return session.startPhoneCapture(epoch);
        }
        CompletableFuture delay = new CompletableFuture<>();
        // Resume on the callback executor after a short delay.
        session.audioHandler.postDelayed(new TaskRunnable(3, delay), 750);
        return delay.thenComposeAsync(new BluetoothRecoveryStep(session, epoch), session.callbackExecutor);
      }
    }
  }
}
