package com.mivorio.dev627090.app671081;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {

        callback.onFinished(deleted);
    }
}
