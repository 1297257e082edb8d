// Stand-in for the derektrauger imaging library's ImageManager (com.derektrauger.library.imaging),
// which is not served.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into the disk cache, keyed by their URL, and keeps bitmaps that callers add in
 * a memory cache.
 */
public class ImageManager {
    public interface ImageManagerCallback {
        void onImageLoaded(ImageView imageView);

        void onImageDownloaded(String compoundKey);

        void onNullBitmap();
    }

    private final DiskLruImageCache diskCache;
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private volatile ImageManagerCallback callback;

    public ImageManager(DiskLruImageCache diskCache, Context context) {
        this.diskCache = diskCache;
    }

    public void setCallback(ImageManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Downloads the image on a background thread into the disk cache under its URL, then tells
     * the callback set now, from that thread: onImageDownloaded(url), or onNullBitmap() when no
     * image came.
     */
    public void loadImage(final String url) {
        final ImageManagerCallback target = callback;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            byte[] data = download(url);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (data != null) BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            boolean stored = false;
            if (data != null && bounds.outWidth > 0 && diskCache != null) {
                try {
                    diskCache.put(url, data);
                    stored = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (target == null) return;
            if (stored) target.onImageDownloaded(url);
            else target.onNullBitmap();
        });
    }

    private static byte[] download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    return out.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A new bitmap decoded from the disk cache, or null. */
    public Bitmap getBitmapFromDiskCache(String key) {
        return diskCache == null ? null : diskCache.getBitmap(key);
    }

    public Bitmap getBitmapFromCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
