// Stand-in for the Flutter engine's BinaryMessenger: keeps each channel's handler and carries the Dart side's calls to it.
package io.flutter.plugin.common;

import channelresult.PluginResult;
import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends call to the channel's handler; reply gets its answer, notImplemented where no handler is set. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, new PluginResult(reply));
        }
    }
}
