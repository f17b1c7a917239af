// Stand-in for the remote-config client (no registry here serves it): its executor and the stored signals.
package config;

import io.flutter.plugin.platform.f_2;
import java.util.concurrent.Executor;

public final class ConfigClient {
    public final Executor executor;
    public volatile f_2 signals;

    public ConfigClient(Executor executor) {
        this.executor = executor;
    }
}
