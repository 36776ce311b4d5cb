package com.mivorio.dev614087.app1008759;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads values from the current theme and from the styles it points at. */
final class ThemeAttrs {

    /** The resource a theme attribute refers to; 0 when the theme has none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with a style such as the toolbar's. */
    static Context themedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The fallback when the theme has no secondary text colour. */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return colors.getColor(0, fallback);
        } finally {
            colors.recycle();
        }
    }

    static int getColor(Context context, int attr) {
        TypedArray colors = context.obtainStyledAttributes(new int[]{attr});
        try {
            return colors.getColor(0, 0);
        } finally {
            colors.recycle();
        }
    }
}
