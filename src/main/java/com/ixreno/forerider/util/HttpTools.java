package com.ixreno.forerider.util;

/**
 * Outcomes of a download made by {@link DataUtil#loadFile}.
 */
public class HttpTools {

    /**
     * Exactly one method is called per download, on the main thread.
     */
    public interface onExceptionListener {
        /** The server could not be reached or did not answer in time. */
        void onTimeOutException();

        /** The server answered HTTP 404. */
        void onNotFoundException();

        /** Any other failure: another HTTP status, a broken connection, a write error. */
        void onException();

        /** The file was downloaded and kept in full. */
        void onComplete();
    }
}
