// Stand-in for the Firebase core plugin's registry (no registry here serves it): the constants that registered plugins give.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterFirebasePluginRegistry {
    /** Each registered plugin's channel name and its constants. */
    public static final Map<String, Object> pluginConstants = new ConcurrentHashMap<>();

    public static Task<Map<String, Object>> getPluginConstantsForFirebaseApp(FirebaseApp app) {
        return Tasks.forResult(new HashMap<>(pluginConstants));
    }
}
