package com.mivorio.dev614087.app1008759;

import android.content.Context;

/** Gives the app's title, as a string resource and as text. */
final class AdTypeResolver {

    static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a title resource, or the app's label when there is none. */
    static String getTitle(Context context, int resId) {
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
