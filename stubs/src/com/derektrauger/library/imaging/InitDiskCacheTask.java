// Stand-in for the derektrauger imaging library's InitDiskCacheTask (com.derektrauger.library.imaging),
// which is not served.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's image disk cache off the main thread and hands it to onPostExecute (null if it
 * cannot be opened). Tasks for the same directory get the same cache, so it has one owner.
 */
public class InitDiskCacheTask extends AsyncTask<Context, Void, DiskLruImageCache> {
    private static final long MAX_SIZE = 20L * 1024 * 1024;
    private static final Map<File, DiskLruImageCache> caches = new HashMap<>();
    private final Context context;

    public InitDiskCacheTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected DiskLruImageCache doInBackground(Context... params) {
        synchronized (InitDiskCacheTask.class) {
            File directory = new File(context.getCacheDir(), "images");
            if (!caches.containsKey(directory)) {
                try {
                    caches.put(directory, new DiskLruImageCache(directory, MAX_SIZE));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return caches.get(directory);
        }
    }
}
