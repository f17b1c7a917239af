// Stand-in for Crashlytics' reporter (no registry here serves it): holds its controller.
package crashlytics;

public final class CrashReporter {
    public final CrashController controller;

    public CrashReporter(CrashController controller) {
        this.controller = controller;
    }
}
