package com.mivorio.dev663676.app715551;

import android.content.Context;

/** The app's theme colour and name, as the screens show and share them. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name, its label; the screens hand in their theme colour, which the name does not depend on. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
