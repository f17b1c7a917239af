// Stand-in for the Crashlytics Flutter plugin's reply map (no registry here serves it).
package crashlyticsplugin;

import java.util.HashMap;

public final class CollectionStatusMap extends HashMap<String, Object> {
}
