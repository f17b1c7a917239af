// Stand-in for the emoji library's font metadata loader (no registry here serves it): loads from a font provider on its executor.
package emojifont;

import android.content.pm.ProviderInfo;
import java.util.concurrent.Executor;

public final class FontMetadataLoader {
    public final Object lock = new Object();
    public Executor executor;
    public final ProviderInfo provider;

    public FontMetadataLoader(ProviderInfo provider) {
        this.provider = provider;
    }

    public void load(LoaderCallback callback) {
        Executor loadExecutor;
        synchronized (lock) {
            loadExecutor = executor;
        }
        loadExecutor.execute(() -> callback.onLoaded(provider));
    }
}
