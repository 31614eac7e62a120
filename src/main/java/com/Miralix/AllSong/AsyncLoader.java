package com.Miralix.AllSong;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups (StreamCheckTask, TrackInfoTask and AssetInfoTask),
 * so a screen keeps whichever one is running in a single field and can cancel it. Each task
 * reports to its own listener from onPostExecute, on the UI thread. A cancelled task reports
 * nothing.
 *
 * @param <P> what the task is given to execute: a URL, a path or an AssetFileDescriptor
 * @param <R> what it loads
 */
abstract class AsyncLoader<P, R> extends AsyncTask<P, Void, R> {
}
