package com.mivorio.dev614087.app1008759;

final class Audio568796$17 implements TrackInfoCallback {
    final Audio568796 this$0;
    final AudioItem val$item;

    Audio568796$17(final Audio568796 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackDetails) {
        // Dialog 3 is removed first. Dialog 2 is shown only after every info field is set and
        // trackInfoReady is true.
        this.this$0.removeDialog(3);
        Audio568796.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackDetails != null) {
            this.this$0.infoArtist = trackDetails.artist;
            this.this$0.infoAlbum = trackDetails.album;
            this.this$0.infoGenre = trackDetails.genre;
        } else {
            // A null result still shows dialog 2, with empty strings for artist, album and genre.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio568796.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audio568796.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
