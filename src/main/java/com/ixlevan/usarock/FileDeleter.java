package com.ixlevan.usarock;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background, run with its absolute path, and reports on the UI thread
 * whether it is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    /**
     * Told whether the file was deleted.
     */
    interface DeleteCallback {
        void onDeleted(boolean isSuccess);
    }

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onDeleted(isSuccess);
    }
}
