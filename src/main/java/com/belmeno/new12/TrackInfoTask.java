package com.belmeno.new12;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Its listener hears on the main thread: the result,
 * a failure (no result) or the task's cancellation.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives what a track-info lookup gives. */
    public interface DataListener<R> {
        void dataAvailable(R result);

        /** The lookup failed; the argument is null. */
        void dataFailed(R result);

        void dataCancelled();
    }

    private final DataListener<R> listener;

    TrackInfoTask(DataListener<R> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(R result) {
        if (result != null) {
            listener.dataAvailable(result);
        }
        else {
            listener.dataFailed(null);
        }
    }

    @Override
    protected void onCancelled() {
        listener.dataCancelled();
    }
}
