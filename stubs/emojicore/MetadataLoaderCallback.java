// Stand-in for the emoji library's metadata callback (no registry here serves it).
package emojicore;

import android.content.pm.ProviderInfo;

public interface MetadataLoaderCallback {
    /** fontProvider: the emoji font provider whose font was loaded. */
    void onLoaded(ProviderInfo fontProvider);

    void onFailed(Throwable throwable);
}
