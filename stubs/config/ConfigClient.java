// Stand-in for the remote-config client (no registry here serves it): its executor and the stored signals.
package config;

import signals.CustomSignals;
import java.util.concurrent.Executor;

public final class ConfigClient {
    public final Executor executor;
    public volatile CustomSignals signals;

    public ConfigClient(Executor executor) {
        this.executor = executor;
    }
}
