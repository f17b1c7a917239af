// Stand-in for the Flutter engine's reply object: passes a handler's answer on to the Dart side's reply.
package channelresult;

import io.flutter.plugin.common.MethodChannel;

public final class PluginResult implements MethodChannel.Result {
    private final MethodChannel.Result reply;

    public PluginResult(MethodChannel.Result reply) {
        this.reply = reply;
    }

    @Override
    public void success(Object result) {
        reply.success(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void notImplemented() {
        reply.notImplemented();
    }
}
