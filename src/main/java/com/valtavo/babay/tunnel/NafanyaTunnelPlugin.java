/*
 * Answers the "status" method with the handle's current state string and reports every other
 * method as not implemented; the handle is only read.
 */
package com.valtavo.babay.tunnel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import tunnelstate.TunnelHandle;

/** Answers one tunnel method call from the handle's state. */
public final class NafanyaTunnelPlugin {

    public static void handleMethodCall(MethodCall call, MethodChannel.Result result, TunnelHandle handle) {
        if ("status".equals(call.method)) {
            result.success(handle.state);
        } else {
            result.notImplemented();
        }
    }
}
