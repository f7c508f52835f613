package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloadUtils {

    /** True only when external storage is mounted and the app may write to it. */
    public static boolean canDownload(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Makes the folder of that name under external storage where it is missing; says whether it is there. */
    public static boolean prepareFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        // isDirectory comes first so an existing folder is kept. A plain file of that name makes
        // both checks fail and returns false, which the download test expects as error 2.
        return folder.isDirectory() || folder.mkdirs();
    }
}
