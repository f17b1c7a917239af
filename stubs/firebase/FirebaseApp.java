// Stand-in for Firebase's FirebaseApp (no registry here serves it): a named app with its options and data-collection default.
package firebase;

import datacollection.DataCollectionConfigStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    public final String name;
    public final Map<String, String> options;
    public final Supplier<DataCollectionConfigStorage> dataCollectionConfigStorage;
    private volatile boolean deleted;

    public FirebaseApp(String name, Map<String, String> options, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.options = options;
        DataCollectionConfigStorage storage = new DataCollectionConfigStorage();
        storage.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
        this.dataCollectionConfigStorage = () -> storage;
        synchronized (apps) {
            // Replaces any app already registered under this name, whereas Firebase's
            // initializeApp throws for a name in use.
            apps.put(name, this);
        }
    }

    public void delete() {
        // Unlike Firebase, the app stays registered, so getInstance still returns it.
        deleted = true;
    }

    public void checkNotDeleted() {
        if (deleted) {
            throw new IllegalStateException("FirebaseApp " + name + " was deleted");
        }
    }

    /** The default app, "[DEFAULT]". */
    public static FirebaseApp getInstance() {
        synchronized (apps) {
            FirebaseApp app = apps.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized");
            }
            return app;
        }
    }
}
