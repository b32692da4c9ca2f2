/*
 * Reports the installed version code and a one-line device summary; getDeviceInfo builds the
 * summary from Build fields and getAppVersion, logs it under DREG and returns it.
 */
package ir.melmerel.carex.business;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

public class DeviceInfoHelper {
    private static final String LOG_TAG = "DREG";

    /**
     * The version code from the manifest, or 0 if the package cannot be read.
     */
    public static int getAppVersion(Context context) {
        try {
            // The long version code is narrowed to int by a cast, which keeps only its low 32
            // bits.
            return (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getDeviceInfo(Activity activity) {
        // For example, a device on SDK 33 running version code 1 gives a string ending in ",
        // sdk=33, version=1".
        String info = "brand=" + Build.BRAND +
                ", model=" + Build.MODEL +
                ", device=" + Build.DEVICE +
                ", sdk=" + Build.VERSION.SDK_INT +
                ", version=" + getAppVersion(activity);
        Log.d(LOG_TAG, "Device info: " + info);
        return info;
    }
}
