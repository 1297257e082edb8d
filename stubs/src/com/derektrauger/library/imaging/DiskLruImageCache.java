// Stand-in for the derektrauger imaging library's DiskLruImageCache (com.derektrauger.library.imaging),
// which is not served; it hands on to com.jakewharton:disklrucache.
package com.derektrauger.library.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Image bytes on disk, least recently used thrown out first, under any text key (hashed). */
public class DiskLruImageCache {
    private final File directory;
    private final long maxSize;
    private DiskLruCache cache;

    public DiskLruImageCache(File directory, long maxSize) throws IOException {
        this.directory = directory;
        this.maxSize = maxSize;
        cache = DiskLruCache.open(directory, 1, 1, maxSize);
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void put(String key, byte[] data) throws IOException {
        DiskLruCache.Editor editor = cache.edit(hash(key));
        if (editor == null) return;
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(data);
        } catch (IOException e) {
            editor.abort();
            throw e;
        }
        editor.commit();
        cache.flush();
    }

    /** The decoded image under the key, or null. */
    public synchronized Bitmap getBitmap(String key) {
        try (DiskLruCache.Snapshot snapshot = cache.get(hash(key))) {
            if (snapshot == null) return null;
            try (InputStream in = snapshot.getInputStream(0)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes every cached image and starts an empty cache in the same place. */
    public synchronized void clearCache() {
        try {
            cache.delete();
            cache = DiskLruCache.open(directory, 1, 1, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
