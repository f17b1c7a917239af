// Stand-in for the Firebase core plugin's options message (no registry here serves it).
package firebasecore;

import java.util.HashMap;
import java.util.Map;

public final class OptionsMessage {
    public final Map<String, String> values = new HashMap<>();
}
