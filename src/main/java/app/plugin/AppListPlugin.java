/*
 * Answers Flutter method-channel calls about installed apps. One call queues work that lists
 * launchable packages, each with a display label and a flag for membership in a fixed set. Another
 * call queues loading one package's icon as PNG bytes. All queued work runs on one shared
 * single-thread executor, so requests run one at a time in the order they were submitted, off the
 * calling thread. drawableToBitmap is shared with the icon task, and unknown method names get
 * notImplemented.
 */
package app.plugin;

import comparators.KindComparator;

import runners.DispatchTask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class AppListPlugin implements MethodCallHandler {
    public final Context context;
    /**
     * Static, so every plugin instance shares this single worker thread; a slow list or icon load
     * delays every request queued behind it.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Package names whose list entries get isPopular set to true; contains is an exact,
     * case-sensitive string match.
     */
    public static final List<String> popularPackages = ArraysKt.asList(new String[]{
        "com.google.android.youtube", "com.instagram.android", "com.discord", 
        "com.android.chrome", "com.whatsapp", "org.telegram.messenger", 
        "com.facebook.katana", "com.twitter.android", "com.opera.gx", 
        "com.opera.browser", "com.yandex.browser", "com.viber.voip", 
        "org.thoughtcrime.securesms", "com.linkedin.android", 
        "com.zhiliaoapp.musically", "com.ss.android.ugc.trill", "com.snapchat.android",
        "us.zoom.videomeetings"
    });

    public AppListPlugin(Context context) {
        this.context = context;
    }

    /**
     * Reuses the drawable's own bitmap when it has one; otherwise renders onto a new ARGB_8888
     * bitmap at the intrinsic size. Drawables without an intrinsic size report -1, so each
     * dimension falls back to 1 pixel, because createBitmap rejects zero or negative sizes.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw; otherwise the drawable paints into whatever bounds it
        // had before, possibly empty ones.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public final List getInstalledApps() {
        PackageManager pm = this.context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        // Each entry is a map with keys packageName, appName and isPopular; packages without
        // applicationInfo or without a launch intent are left out.
        ArrayList apps = new ArrayList();
        for (PackageInfo pkg : packages) {
            ApplicationInfo appInfo = pkg.applicationInfo;
            if (appInfo != null) {
                Intent launchIntent = pm.getLaunchIntentForPackage(pkg.packageName);
                // only launchable apps, excluding this app itself
                if (launchIntent != null && !"com.valtavo.babay".equals(pkg.packageName)) {
                    String label = appInfo.loadLabel(pm).toString();
                    String packageName = pkg.packageName;
                    apps.add(MapsKt.mapOf(new Pair[]{
                        new Pair("packageName", packageName),
                        new Pair("appName", label),
                        new Pair("isPopular", popularPackages.contains(packageName))
                    }));
                }
            }
        }
        // sorted copy of the entries; lists of at most one entry are copied as they are
        KindComparator comparator = new KindComparator(1);
        if (apps.size() <= 1) {
            return CollectionsKt.toList(apps);
        }
        Object[] array = apps.toArray(new Object[0]);
        if (array.length > 1) {
            Arrays.sort(array, comparator);
        }
        // Arrays.asList wraps the sorted array, so the returned list is fixed-size: callers can
        // read it but cannot add or remove entries.
        return Arrays.asList(array);
    }

    @Override 
    public final void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        if ("listNonSystemApps".equals(method)) {
            executor.execute(new DispatchTask(2, result, this));
        } else if ("loadAppIcon".equals(method)) {
            String packageName = (String) call.argument("packageName");
            // A null or empty package name is rejected at once with INVALID_ARG, and no work is
            // queued for it.
            if (packageName == null || packageName.length() == 0) {
                result.error("INVALID_ARG", "packageName required", null);
            } else {
                executor.execute(new BackgroundTask(this, packageName, result, 0));
            }
        } else {
            result.notImplemented();
        }
    }
}
