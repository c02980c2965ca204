package app.audio;

import com.velnenor.ai.AudioDevicePlugin;

import java.util.function.Consumer;

public final class NotifyConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        // The argument must be a com.getcapacitor.JSObject, or the cast fails.
        AudioDevicePlugin.notifyRouteChange((com.getcapacitor.JSObject) obj);
    }
}
