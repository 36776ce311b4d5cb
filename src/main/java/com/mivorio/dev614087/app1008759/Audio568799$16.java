package com.mivorio.dev614087.app1008759;

final class Audio568799$16 implements Downloader.DownloadListener2 {
    final Audio568799 outer;
final AudioItem item;

Audio568799$16(final Audio568799 outerArg, final AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

    @Override
    public final void onStatus(final String msg, final int fileLength) {
        // Only these two lengths record the message as the error text; every other status is
        // ignored.
        if (fileLength == -3 || fileLength == -1) {
            outer.errorMessage = msg;
        }
    }

    @Override
    public final void onResult(final MediaResult result) {
        // Hands the download result to the outer screen for this item.
        Audio568799.access$3300(outer, item, result);
    }
}
