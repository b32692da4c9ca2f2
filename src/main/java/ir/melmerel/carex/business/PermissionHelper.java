/*
 * Tells whether the app may write to the public Downloads folder: always true on Android 10 and
 * later without a check, and before that only when WRITE_EXTERNAL_STORAGE has been granted at
 * runtime.
 */
package ir.melmerel.carex.business;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * From Android 10 on, downloads into the public Downloads folder need no permission.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
