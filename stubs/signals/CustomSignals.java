// Stand-in for the remote-config custom signals (no registry here serves it): the values the builder held.
package signals;

import java.util.Map;

public final class CustomSignals {
    public final Map<String, String> values;

    public CustomSignals(SignalsBuilder builder) {
        this.values = builder.values;
    }
}
