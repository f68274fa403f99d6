package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rounds the corners of row images: the top corners of a list's first row, the bottom corners
 * of its last row and all four of a single row.
 */
public class RoundedImageView {
    private static final float CORNER_RADIUS_DP = 8f;

    public enum RowPosition {
        TOP, MIDDLE, BOTTOM, SINGLE
    }

    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, RowPosition position) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // square off the corners that stay sharp
        if (position == RowPosition.BOTTOM || position == RowPosition.MIDDLE) {
            canvas.drawRect(0, 0, width, height / 2f, paint);
        }
        if (position == RowPosition.TOP || position == RowPosition.MIDDLE) {
            canvas.drawRect(0, height / 2f, width, height, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
