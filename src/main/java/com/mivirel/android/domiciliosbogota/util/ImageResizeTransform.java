package com.mivirel.android.domiciliosbogota.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a loaded image with the given radius, inset by margin: 120 makes an
 * avatar round, a few pixels give a card corner. With the six-argument form only the chosen
 * corners are rounded (e.g. the top two of a banner), the others stay square.
 */
public class ImageResizeTransform implements Transformation {

    private final int radius;
    private final int margin;
    private final boolean topLeft;
    private final boolean topRight;
    private final boolean bottomLeft;
    private final boolean bottomRight;

    public ImageResizeTransform(int radius, int margin) {
        this(radius, margin, true, true, true, true);
    }

    public ImageResizeTransform(int radius, int margin, boolean topLeft, boolean topRight,
                                boolean bottomLeft, boolean bottomRight) {
        this.radius = radius;
        this.margin = margin;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float right = width - margin;
        float bottom = height - margin;
        canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        // A corner that must stay square is painted over with a plain rectangle.
        float half = Math.min(radius, Math.min(width, height) / 2f);
        if (!topLeft) {
            canvas.drawRect(margin, margin, margin + half, margin + half, paint);
        }
        if (!topRight) {
            canvas.drawRect(right - half, margin, right, margin + half, paint);
        }
        if (!bottomLeft) {
            canvas.drawRect(margin, bottom - half, margin + half, bottom, paint);
        }
        if (!bottomRight) {
            canvas.drawRect(right - half, bottom - half, right, bottom, paint);
        }
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + radius + ", margin=" + margin + ", corners=" + topLeft + ","
                + topRight + "," + bottomLeft + "," + bottomRight + ")";
    }
}
