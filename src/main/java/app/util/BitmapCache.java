/*
 * Keeps one shared map from file path to bitmap. loadBitmap decodes a file once and then serves
 * the stored bitmap. clear recycles and removes every entry, so bitmaps handed out earlier become
 * unusable.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.ConcurrentHashMap;

public class BitmapCache {

    private ConcurrentHashMap<String, Bitmap> cache;
    private static BitmapCache instance = null;

    public static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache();

        return instance;
    }

    private BitmapCache() {

        this.cache = new ConcurrentHashMap<>(2);
    }

    public Bitmap loadBitmap(String path) {

        Bitmap bitmap = cache.get(path);

        if (bitmap != null)
            return bitmap;
        else {
            // A failed decode returns null and is not cached, so a later call tries the file
            // again.
            bitmap = BitmapFactory.decodeFile(path);

            if (bitmap != null)
                cache.put(path, bitmap);

            return bitmap;
        }
    }

    public void clear() {
        for (String key : cache.keySet()) {
            Bitmap bitmap = cache.get(key);
            bitmap.recycle();

            cache.remove(key);
        }
    }
}
