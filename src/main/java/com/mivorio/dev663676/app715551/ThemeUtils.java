package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Reads colours and styles from the screens' themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource (such as a style) the context's theme gives the attribute, 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context's theme with the style (such as the toolbar theme) laid over it. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour, which shows on its background. */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The colour as the theme draws a disabled control: its alpha scaled by the theme's disabledAlpha. */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
