package com.mivorio.dev614087.app1008759;

final class Audio568796$16 implements HtmlFetchTask.DownloadListener2 {
    final Audio568796 this$0;
    final AudioItem val$item;

    Audio568796$16(final Audio568796 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final MediaResult mediaResult) {
        Audio568796.access$3300(this.this$0, this.val$item, mediaResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message in lastErrorMessage. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastErrorMessage = message;
        }
    }
}
