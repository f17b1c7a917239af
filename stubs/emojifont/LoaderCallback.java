// Stand-in for the emoji library's loader callback (no registry here serves it): reports to the controller, then shuts the executor down.
package emojifont;

import android.content.pm.ProviderInfo;
import emojicore.MetadataLoaderCallback;
import java.util.concurrent.ThreadPoolExecutor;

public final class LoaderCallback {
    private final MetadataLoaderCallback controller;
    private final ThreadPoolExecutor executor;

    public LoaderCallback(MetadataLoaderCallback controller, ThreadPoolExecutor executor) {
        this.controller = controller;
        this.executor = executor;
    }

    public void onLoaded(ProviderInfo fontProvider) {
        try {
            controller.onLoaded(fontProvider);
        } finally {
            executor.shutdown();
        }
    }
}
