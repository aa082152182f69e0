package com.ixlevan.usarock;

/**
 * Holds the listener type of the screens' stream-status helpers (their StreamStatusListener classes). The lookup
 * itself is StreamInfoTask.
 */
final class RemoteTrackInfoTask {

    private RemoteTrackInfoTask() {
    }

    /**
     * Receives a stream lookup on the UI thread. A failure first calls onError with the stream URI
     * and a code, then onResult with null. Codes -1 and -3 are permanent for that URI (no status
     * page, or one that cannot be read), so the screen need not ask again; -2 is a network error
     * that may pass.
     */
    interface ResultListener {
        void onResult(StreamStatus result);

        void onError(String uri, int code);
    }
}
