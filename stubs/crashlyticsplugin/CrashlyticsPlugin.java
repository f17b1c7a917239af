// Stand-in for the Crashlytics Flutter plugin (no registry here serves it): reads the collection flag.
package crashlyticsplugin;

import crashlyticsapi.CrashlyticsClient;
import datacollection.DataCollectionConfigStorage;
import firebase.FirebaseApp;

public final class CrashlyticsPlugin {
    /** The client's flag where it is set, else the app's data-collection default. */
    public static Boolean isCollectionEnabled(CrashlyticsPlugin plugin, FirebaseApp app) {
        Boolean flag = CrashlyticsClient.getInstance().collectionEnabled;
        if (flag != null) {
            return flag;
        }
        DataCollectionConfigStorage storage = app.dataCollectionConfigStorage.get();
        synchronized (storage) {
            return storage.dataCollectionDefaultEnabled;
        }
    }
}
