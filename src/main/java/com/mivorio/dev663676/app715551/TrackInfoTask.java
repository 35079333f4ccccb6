package com.mivorio.dev663676.app715551;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks that a screen keeps in its currentTask field: each reads on a
 * background thread and hands its result to its callback on the main thread. A cancelled task
 * hands on nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
