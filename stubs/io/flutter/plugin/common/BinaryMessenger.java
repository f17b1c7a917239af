// Stand-in for the Flutter engine's BinaryMessenger: keeps each channel's handler and carries the Dart side's calls to it.
// As in the engine, a handler's answer must be sent on the platform (main) thread; elsewhere it throws.
package io.flutter.plugin.common;

import android.os.Looper;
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
            return;
        }
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onPlatformThread();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onPlatformThread();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                onPlatformThread();
                reply.notImplemented();
            }
        });
    }

    private static void onPlatformThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Reply sent off the platform thread: " + Thread.currentThread().getName());
        }
    }
}
