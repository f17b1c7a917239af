// Stand-in for Firebase's data-collection settings (no registry here serves them): the app's default.
package datacollection;

public final class DataCollectionConfigStorage {
    public boolean dataCollectionDefaultEnabled;
}
