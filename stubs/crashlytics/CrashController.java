// Stand-in for Crashlytics' controller (no registry here serves it): the open session, the crash handler and the coordinator.
package crashlytics;

import crashreport.ReportingCoordinator;

public final class CrashController {
    public CrashHandler crashHandler;
    public final ReportingCoordinator reportingCoordinator = new ReportingCoordinator();
    /** The open session's id, null while none is open. */
    public volatile String currentSessionId;

    public String getCurrentSessionId() {
        return currentSessionId;
    }
}
