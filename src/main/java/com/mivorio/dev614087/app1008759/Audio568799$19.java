package com.mivorio.dev614087.app1008759;

import android.widget.Toast;

final class Audio568799$19 implements Runnable {
    final Audio568799 outer;

Audio568799$19(final Audio568799 outerArg) {
        outer = outerArg;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
