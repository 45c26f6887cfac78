package com.obdeno.badbunny.ozuna;

import android.os.AsyncTask;

/**
 * The task a screen's track-info step runs. The screen keeps the running one in a single field
 * and cancel(true)s it when the progress dialog goes; a cancelled task calls back no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
