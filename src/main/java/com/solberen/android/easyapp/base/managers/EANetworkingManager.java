package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes the app's HTTP requests off the UI thread and hands their bodies back on it, and keeps
 * the images it has downloaded.
 */
public class EANetworkingManager {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final LruCache<String, Bitmap> mImageMemoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final ImageDownloader mImageDownloader = new ImageDownloader();

    /**
     * GETs url; the callback gets the body of a successful response. A failure is only logged.
     */
    public static void submitRequest(EANetworkingManagerPostCallback callback, String url) {
        submitRequest(callback, url, null, null);
    }

    /**
     * GETs url, or POSTs body as JSON when body is not null. The callback gets the body of a
     * successful response; onFailure, when given, runs instead when the request fails.
     */
    public static void submitRequest(final EANetworkingManagerPostCallback callback, final String url, final String body, final Runnable onFailure) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String response = fetch(url, body, false);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            callback.receivedPostResponseAsString(response);
                        } else if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * POSTs body as JSON to url on the calling thread: the answer's body, an error answer's
     * included, or null when no answer came.
     */
    public static String postJson(String url, String body) {
        return fetch(url, body, true);
    }

    private static String fetch(String url, String body, boolean withErrorBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) {
                Log.w("EA_LOGGING", "HTTP " + connection.getResponseCode() + " from " + url);
                return withErrorBody && connection.getErrorStream() != null ? EAAssetManager.readText(connection.getErrorStream()) : null;
            }
            return EAAssetManager.readText(connection.getInputStream());
        } catch (IOException e) {
            Log.w("EA_LOGGING", "Request failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public LruCache<String, Bitmap> getImageMemoryCache() {
        return mImageMemoryCache;
    }

    /**
     * Shows the image at url in view, from the memory cache when useCache allows and it is
     * there, else downloaded (rounded for the row position).
     */
    public void requestDataAsImage(Context context, String url, ImageView view, boolean useCache, RoundedImageView.RowPosition rowPosition) {
        Bitmap cached = useCache ? mImageMemoryCache.get(url) : null;
        if (cached != null) {
            ImageDownloader.cancelPotentialDownload(url, view);
            view.setImageBitmap(cached);
        } else {
            mImageDownloader.download(context, url, url, view, rowPosition, this);
        }
    }
}
