package com.mivorio.dev614087.app1008759;

final class Audio568799$17 implements TrackInfoCallback {
    final Audio568799 outer;
final AudioItem item;

Audio568799$17(final Audio568799 outerArg, final AudioItem itemArg) {
        outer = outerArg;
        item = itemArg;
    }

    /**
     * A null track blanks artist, album and genre, so nothing from a previous item is shown. The
     * comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackDetails track) {
        outer.removeDialog(3);
        Audio568799.access$5300(outer);
        outer.infoTitle = item.title;
        if (track != null) {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoGenre = track.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLink = item.link;
        Audio568799.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio568799.access$5500(outer);
        outer.showDialog(2);
    }
}
