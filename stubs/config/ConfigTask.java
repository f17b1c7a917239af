// Stand-in for the remote-config client's task (no registry here serves it); kind 1, the one called, stores the signals.
package config;

import signals.CustomSignals;
import java.util.concurrent.Callable;

public final class ConfigTask implements Callable<Object> {
    public final int kind;
    public final ConfigClient client;
    public final CustomSignals signals;

    public ConfigTask(int kind, ConfigClient client, CustomSignals signals) {
        this.kind = kind;
        this.client = client;
        this.signals = signals;
    }

    @Override
    public Object call() {
        client.signals = signals;
        return null;
    }
}
