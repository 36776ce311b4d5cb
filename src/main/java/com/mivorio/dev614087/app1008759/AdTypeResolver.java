package com.mivorio.dev614087.app1008759;

import android.content.Context;

/** Gives the app's title, as a string resource and as text. */
final class AdTypeResolver {

    static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
