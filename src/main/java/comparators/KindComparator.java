package comparators;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Compares by kind, as BackgroundTask runs by kind. Kind 1, the one used, orders app entries by
 * appName lowercased in Locale.ROOT, the same order as the Kotlin installed-apps handler.
 */
public final class KindComparator implements Comparator<Object> {

    public final int kind;

    public KindComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        String nameA = ((String) ((Map) a).get("appName")).toLowerCase(Locale.ROOT);
        String nameB = ((String) ((Map) b).get("appName")).toLowerCase(Locale.ROOT);
        return nameA.compareTo(nameB);
    }
}
