package com.belmeno.new12;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App facts for the About screen and share texts.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The resource id of the app's name, used in share texts. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
