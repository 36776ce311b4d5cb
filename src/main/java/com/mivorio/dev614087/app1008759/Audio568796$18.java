package com.mivorio.dev614087.app1008759;

final class Audio568796$18 implements Runnable {
    final Audio568796 this$0;
    final AudioItem val$item;

    Audio568796$18(final Audio568796 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the item's title and path. Here access$5500 runs before
        // the fields are set, unlike in the track info callback.
        this.this$0.removeDialog(3);
        Audio568796.access$5300(this.this$0);
        Audio568796.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio568796.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
