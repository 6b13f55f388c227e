/*
 * Deletes each path off the main thread and passes one combined result to the callback on the main
 * thread.
 */
package com.weldania.lgucirebonanofln;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A missing file counts as deleted, and one failure makes the result false while later
            // paths are still tried.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
