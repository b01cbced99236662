/*
 * Adds nothing to AsyncTask except the shared Callback type for status-page results; subclasses
 * pick the parameter and result types.
 */
package net.mivorio.dev594165.app805177;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps the running one so it can cancel it when dialog 3
 * is cancelled; a cancelled task delivers nothing. Results arrive on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a live stream's status figures; null when the page or its figures were missing. */
    interface Callback {
        void onTrackInfoReady(SearchResult result);
    }
}
