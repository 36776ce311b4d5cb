package com.mivorio.dev614087.app1008759;

import android.widget.Toast;

final class Audio568796$19 implements Runnable {
    final Audio568796 this$0;

    Audio568796$19(final Audio568796 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
