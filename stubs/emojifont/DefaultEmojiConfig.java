// Stand-in for the emoji library's config lookup (no registry here serves it): the device's emoji font provider.
package emojifont;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

public final class DefaultEmojiConfig {
    /** A config for the first system app's emoji font provider; null where the device has none. */
    public static FontEmojiConfig create(Context context) {
        Intent query = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        for (ResolveInfo info : context.getPackageManager().queryIntentContentProviders(query, 0)) {
            if (info.providerInfo != null && info.providerInfo.applicationInfo != null
                    && (info.providerInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new FontEmojiConfig(new FontMetadataLoader(info.providerInfo));
            }
        }
        return null;
    }
}
