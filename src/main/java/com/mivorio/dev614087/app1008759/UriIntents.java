package com.mivorio.dev614087.app1008759;

import android.net.Uri;

/** Prepares the URI handed to another app. Links go out as they came in. */
final class UriIntents {

    static Uri prepare(Uri uri, int requestKind) {
        return uri;
    }

    static Uri toExternal(Uri uri) {
        return uri;
    }
}
