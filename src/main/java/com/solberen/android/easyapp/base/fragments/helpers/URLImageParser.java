/*
 * Html.fromHtml calls getDrawable once per image tag, and each call returns an empty placeholder
 * at once. A separate AsyncTask downloads each image; on the main thread its bitmap becomes the
 * placeholder's content and size. Setting the text again then makes the TextView lay it out anew.
 * An image that fails to load stays zero-sized.
 */
package com.solberen.android.easyapp.base.fragments.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Gives Html.fromHtml the images of an HTML text: each comes empty at first, is downloaded, then
 * shown at its size and the TextView laid out again.
 */
public class URLImageParser implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;

    public URLImageParser(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable holder = new LevelListDrawable();
        // Zero bounds keep the placeholder invisible and take no space until its bitmap arrives.
        holder.setBounds(0, 0, 0, 0);
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                // try-with-resources closes the stream; any failure, including a malformed URL or
                // bad image data, returns null.
                try (InputStream in = new URL(params[0]).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.w("EA_LOGGING", "Could not load " + params[0], e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
                // The bitmap is registered for level range 1 to 1, and setLevel(1) then selects it
                // over the default level 0, which has no drawable.
                holder.addLevel(1, 1, image);
                holder.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                holder.setLevel(1);
                // Setting the same text again makes the TextView measure the placeholder's new
                // bounds.
                textView.setText(textView.getText());
            }
        }.execute(source);
        return holder;
    }
}
