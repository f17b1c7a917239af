// Stand-in for the Crashlytics client (no registry here serves it): holds the collection flag, null until set.
package crashlyticsapi;

public final class CrashlyticsClient {
    private static final CrashlyticsClient instance = new CrashlyticsClient();

    public volatile Boolean collectionEnabled;

    public static CrashlyticsClient getInstance() {
        return instance;
    }

    public void setCollectionEnabled(Boolean enabled) {
        collectionEnabled = enabled;
    }
}
