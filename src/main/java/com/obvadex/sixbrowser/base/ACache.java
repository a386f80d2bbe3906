package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache of bitmaps in the app's cache folder "ACache", one PNG file per key, named by the
 * key's hash. Entries stay until the cache folder is cleared.
 */
public class ACache {
    private File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    /**
     * A null key is looked up as "null", which is never stored, so it is a miss.
     */
    private File getFile(String key) {
        return new File(cacheDir, String.valueOf(String.valueOf(key).hashCode()));
    }

    /**
     * Returns null when nothing is stored for the key.
     */
    public Bitmap getAsBitmap(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void put(String key, Bitmap bitmap) {
        // The folder is created again in case the cache was cleared since.
        cacheDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(getFile(key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
