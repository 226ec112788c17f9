package com.mivorio.dev531164.app638277;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups (a stream's status page, or a file's tags). A section holds
 * the running one while its wait dialog shows, to run it with execute(..) or drop it with
 * cancel(true). Each task hands its result to its listener on the main thread, never after
 * cancel(true).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
