// Stand-in for the emoji library's background loader (no registry here serves it): the context it loads for.
package emoji;

import android.content.Context;

public final class EmojiLoader {
    public final Context context;

    public EmojiLoader(Context context) {
        this.context = context;
    }
}
