// Stand-in for the Crashlytics Flutter plugin's FlutterError (no registry here serves it): an error reported from Dart.
package io.flutter.plugins.firebase.crashlytics;

public final class FlutterError extends Exception {
    public FlutterError(String message) {
        super(message);
    }
}
