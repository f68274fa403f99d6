/*
 * Loads a bitmap from a URL into an ImageView on a background AsyncTask, showing a looping
 * animated placeholder until it arrives. The placeholder holds a weak reference to its task, so
 * the view's current drawable tells which download owns the view. A request for a different URL
 * cancels the old task, and a repeat request for the same URL is ignored. When the task finishes,
 * it writes the bitmap to the view and to the networking manager's image memory cache only if the
 * view's drawable still points at that same task. A null or failed result shows the noimage
 * resource instead.
 */
package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;

import com.solberen.android.easyapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloader {
    /**
     * Duration of each placeholder frame in milliseconds; with the nine frames added below, one
     * loop of the animation lasts 450 ms.
     */
    private static final int LOADING_FRAME_TIME = 50;


    /**
     * Takes the context from the view, so imageView must be non-null here. It passes no row
     * position, so the result is never corner-rounded.
     */
    public void download(String key, String url, ImageView imageView, EANetworkingManager networkingManager) {
        download(imageView.getContext(), key, url, imageView, null, networkingManager);
    }

    /**
     * The task receives all of its inputs through fields before execute runs. With a null
     * imageView, a task and a placeholder are built but the task is never executed.
     */
    public void download(Context context, String key, String url, ImageView imageView, RoundedImageView.RowPosition rowPos, EANetworkingManager networkingManager) throws OutOfMemoryError{
        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
            task.context = context;
            task.url = url;
            task.key = key;
            task.rowPos = rowPos;
            task.networkingManager = networkingManager;
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(context, task);
            // The placeholder is set on the view before execute so that, when onPostExecute looks
            // the task up from the view, it finds this task and accepts the result.
            if (imageView != null) {
                imageView.setImageDrawable(downloadedDrawable);
                downloadedDrawable.start();
                task.execute(url);
            }
        }
    }

    /**
     * Returns true when the caller should start a new download. For example, if the view is bound
     * to a task for "a.png", a request for "b.png" cancels that task and returns true, while a
     * second request for "a.png" returns false and leaves the task running. A view with no bound
     * task also returns true.
     */
    public static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not the placeholder, or when the
     * placeholder's weak reference has been cleared.
     */
    public static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Inner task that downloads and optionally rounds the bitmap off the UI thread. It holds the
     * view weakly, so a pending download does not keep the view alive.
     */
    public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private String key;
        private Context context;
        private RoundedImageView.RowPosition rowPos;
        private EANetworkingManager networkingManager;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView imageView) {

            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            Bitmap bm = null;
            try {
                bm = downloadBitmap(params[0]);
            } catch (OutOfMemoryError e) {
                return bm;
            }
            if (bm != null) {
                // Rounding runs only when a row position and a context are given and the position
                // is not MIDDLE. For example, the short download overload passes null, so its
                // bitmaps stay square.
                if (rowPos != null && context != null) {
                    if (rowPos != RoundedImageView.RowPosition.MIDDLE) {
                        bm = RoundedImageView.getRoundedCornerBitmap(context, bm, rowPos);
                    }
                }
            }
            return bm;
        }

        @Override
        protected void onCancelled(Bitmap result) {
            Log.d("EA_LOGGING", "Recycled cancelled async task bitmap");
            if (result != null && !result.isRecycled()) {
                result.recycle();

            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {           //onPostExecute happens after doInBackground

            if (!isCancelled()) {
                if (bitmap != null && !bitmap.isRecycled()) {

                    if (imageViewReference != null) {
                        // get() returns null once the view has been collected.
                        // getBitmapDownloaderTask(null) then returns null, so the identity check
                        // below fails and the bitmap is neither cached nor shown.
                        ImageView imageView = imageViewReference.get();
                        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                        // If the view was reused for another URL, it now holds a different task's
                        // placeholder, so this stale result is dropped.
                        if (this == bitmapDownloaderTask) {
                            if (key != null) {
                                // The bitmap is cached under the caller's key, not the URL.
                                // networkingManager must be set whenever key is non-null.
                                networkingManager.getImageMemoryCache().put(key, bitmap);
                            } else {
                                Log.e("EA_LOGGING", "BitmapDL Task: Key was null");
                            }
                            try {
                                // Replacing the placeholder unbinds the task from the view, so a
                                // later download for the same URL on this view starts a fresh
                                // task.
                                imageView.setImageBitmap(bitmap);//set image view
                            } catch (RuntimeException e) {
                                // The image view is not usable
                            }
                            try {
                                imageView.postInvalidate();
                            } catch (IllegalStateException e) {
                                // The image view is not usable
                            } catch (RuntimeException e) {
                                assert(false);
                            }

                        }
                    } else {
                        Log.e("EA_LOGGING", "Recycled from async task. ImageReference was null.");
                        if (!bitmap.isRecycled()) bitmap.recycle();
                    }
                } else {
                    if (imageViewReference != null) {
                        // This fallback needs context to be set. If the view has been collected,
                        // get() returns null and the resulting NullPointerException is swallowed
                        // by the RuntimeException catch.
                        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
                        try{imageViewReference.get().setImageBitmap(b);}catch(RuntimeException e){/*The image view is not useable*/}
                    }
                    if (bitmap != null && bitmap.isRecycled()) {
                        Log.e("EA_LOGGING", "BitmapDLTask: bitmap was recycled");
                    }
                }
            }
        }
    }

    /**
     * Placeholder that loops nine loading frames and links the view back to its task. The link is
     * weak, so the placeholder does not keep the task alive.
     */
    public class DownloadedDrawable extends AnimationDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(Context context, BitmapDownloaderTask bitmapDownloaderTask) {
            super();
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_1), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_2), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_3), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_4), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_5), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_6), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_7), LOADING_FRAME_TIME);
            addFrame(ContextCompat.getDrawable(context,R.drawable.loading_8), LOADING_FRAME_TIME);
            this.setOneShot(false);

            bitmapDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);

        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Performs a blocking GET and is called only from doInBackground. It returns null on a non-200
     * status, a missing entity, an IOException, or data that BitmapFactory cannot decode. An
     * OutOfMemoryError is logged and rethrown to the caller, and the client is closed in every
     * case.
     */
    private Bitmap downloadBitmap(String url) {
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted; for example, a 206 or 304 response returns null.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode
                        + " while retrieving bitmap from " + url);
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                Bitmap bitmap = null;
                try {
                    inputStream = entity.getContent();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    return bitmap;
                } catch(OutOfMemoryError e){
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                    Log.e("EA_LOGGING", "Ran out of memory downloading image");
                    // The error is rethrown so that doInBackground's catch turns it into a null
                    // result.
                    throw e;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // The entity is consumed even when decoding fails. An IOException from the
                    // close or the consume falls through to the outer catch below.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting the request drops its connection, so a half-read response is not reused.
            getRequest.abort();
            Log.w("ImageDownloader", "IOError while retrieving bitmap from " + url);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return null;
    }
}
