package bratelor.com.myjewelleryapp.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process, for product images, maps and the
 * NetworkImageViews, and an ImageLoader on it that keeps recent bitmaps in memory.
 */
public class MyImageLoader {

    /**
     * Number of bitmaps the in-memory cache holds.
     */
    private static final int CACHE_SIZE = 20;

    private static MyImageLoader instance;

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private MyImageLoader(Context context) {
        // The application context, so the queue does not hold on to the first activity
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized MyImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MyImageLoader(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
