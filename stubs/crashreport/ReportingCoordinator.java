// Stand-in for Crashlytics' reporting coordinator (no registry here serves it): keeps each event it is given.
package crashreport;

import crashmodel.EventMetadata;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportingCoordinator {
    public record Event(Throwable exception, Thread thread, String type, EventMetadata metadata, boolean fatal) {}

    public final List<Event> events = new CopyOnWriteArrayList<>();

    public void persistEvent(Throwable exception, Thread thread, String type, EventMetadata metadata, boolean fatal) {
        events.add(new Event(exception, thread, type, metadata, fatal));
    }
}
