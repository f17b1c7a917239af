// Stand-in for the remote-config custom signals (no registry here serves it): the values the builder held.
package io.flutter.plugin.platform;

import signals.SignalsBuilder;
import java.util.Map;

public final class f_2 {
    public final Map<String, String> values;

    public f_2(SignalsBuilder builder) {
        this.values = builder.values;
    }
}
