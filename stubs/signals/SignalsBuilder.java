// Stand-in for the remote-config custom signals builder (no registry here serves it).
package signals;

import java.util.Map;

public final class SignalsBuilder {
    public Map<String, String> values;
}
