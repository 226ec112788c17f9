package com.mivorio.dev531164.app638277;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells the callback on the main thread whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was missing counts as deleted: delete returns false for it, but the file is
        // gone all the same.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
