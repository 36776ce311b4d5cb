package com.mivorio.dev614087.app1008759;

final class Audio568799$18 implements Runnable {
    final Audio568799 outer;
final AudioItem item;

Audio568799$18(final Audio568799 outerArg, final AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and link; all other fields are blank.
        outer.removeDialog(3);
        Audio568799.access$5300(outer);
        Audio568799.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLink = item.link;
        Audio568799.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
