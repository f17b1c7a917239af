// Stand-in for the Firebase core plugin's initialize response (no registry here serves it).
package firebasecore;

import java.util.Map;

public final class InitializeResponse {
    public String name;
    public OptionsMessage options;
    public Boolean isAutomaticDataCollectionEnabled;
    public Map pluginConstants;
}
