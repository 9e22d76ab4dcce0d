package com.brineria.gameworks_payment_java.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utility {
    /**
     * The app's versionCode from the PackageManager, or 0 when its package can't be found.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            GLog.LogWarning("getVersionCode: " + e);
            return 0;
        }
    }
}
