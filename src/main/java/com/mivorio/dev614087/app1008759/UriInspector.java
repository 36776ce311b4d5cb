package com.mivorio.dev614087.app1008759;

import android.net.Uri;

/** Tells what kind of link a URI is, and how to show it to the user. */
final class UriInspector {
    private static final int MAX_DESCRIPTION_LENGTH = 40;

    /** Links of the app's own scheme, opened by an app rather than loaded as a page. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebLink(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The host of a hierarchical link, or what follows the scheme of any other. */
    static String describe(Uri uri) {
        String host = uri.getHost();
        return host != null ? host + (uri.getPath() != null ? uri.getPath() : "") : uri.getSchemeSpecificPart();
    }

    static String shorten(String text) {
        return text.length() <= MAX_DESCRIPTION_LENGTH ? text : text.substring(0, MAX_DESCRIPTION_LENGTH - 1) + "\u2026";
    }

    /** A tel: link as the dialer takes it: the number alone after the scheme. */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
