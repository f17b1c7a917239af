// Stand-in for the Flutter engine's reply object: passes a handler's answer on to the Dart side's reply.
// As in the engine, an answer must be sent on the platform (main) thread; elsewhere it throws.
package channelresult;

import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;

public final class PluginResult implements MethodChannel.Result {
    private final MethodChannel.Result reply;

    public PluginResult(MethodChannel.Result reply) {
        this.reply = reply;
    }

    private static void onPlatformThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Reply sent off the platform thread: " + Thread.currentThread().getName());
        }
    }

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
}
