/* Stand-in for the media player library that ExoPlayerService imports (its util class). */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PlayerUtils {

    /** The app name, its version name and the Android release. */
    public static String getUserAgent(Context context, String appName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // The library also appends its own version.
        return appName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
