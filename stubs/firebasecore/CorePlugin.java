// Stand-in for the Firebase core Flutter plugin (no registry here serves it): the options message.
package firebasecore;

import java.util.Map;

public final class CorePlugin {
    public static OptionsMessage optionsToMessage(Map<String, String> options) {
        OptionsMessage message = new OptionsMessage();
        message.values.putAll(options);
        return message;
    }
}
