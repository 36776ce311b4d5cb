package com.mivorio.dev614087.app1008759;

import android.os.AsyncTask;

/** A background load that its screen can cancel. */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
