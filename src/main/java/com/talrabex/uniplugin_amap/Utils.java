package com.talrabex.uniplugin_amap;

import android.content.Context;

public class Utils {
    /**
     * The application's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The application's icon resource id.
     */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
