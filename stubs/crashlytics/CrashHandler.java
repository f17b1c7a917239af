// Stand-in for Crashlytics' uncaught-exception handler (no registry here serves it): whether it is handling one now.
package crashlytics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CrashHandler {
    public final AtomicBoolean isHandlingException = new AtomicBoolean();
}
