/*
 * Draws a dimmed overlay with a horizontal band cut out of it, using sizes from dimension
 * resources. clearBitmap fills a buffer with the colour from setFillColor, clearArea erases the
 * band on that buffer, and drawOverlay copies the buffer onto the target canvas. clearBitmap must
 * come before clearArea, since filling afterwards would cover the band again. setTint only
 * recolours the cling drawable.
 */
package com.mivirel.android.domiciliosbogota.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.mivirel.android.domiciliosbogota.util.showcase.ShowcaseLayer;
import com.mivirel.android.peru.R;

/**
 * A renderer that shows the clingy bits.
 */
public class ShowcaseDrawer implements ShowcaseLayer {
    private final float width; // In pixels
    private final float height; // In pixels
    private final Paint clearPaint;
    private final Paint overlayPaint;
    private final RectF rect;
    private final View anchorView;

    protected int fillColor;

    protected final Drawable clingDrawable;

    public ShowcaseDrawer(Resources resources, Resources.Theme theme, View anchorView) {
        this.anchorView = anchorView;

        // Cache some sizes
        this.width = resources.getDimension(R.dimen.custom_showcase_width);
        this.height = resources.getDimension(R.dimen.custom_showcase_height);

        // Setup some draw tools
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

        clearPaint = new Paint();
        // A fully transparent colour drawn with MULTIPLY multiplies both alpha and colour by zero,
        // so the rectangle leaves transparent pixels rather than painting over them.
        clearPaint.setColor(0x00FFFFFF);
        clearPaint.setAlpha(0);
        clearPaint.setXfermode(xfermode);
        clearPaint.setAntiAlias(true);

        overlayPaint = new Paint();
        rect = new RectF();
        clingDrawable = ResourcesCompat.getDrawable(resources, R.drawable.cling_bleached, theme);
    }

    @Override
    public void setTint(int tintColor) {
        // MULTIPLY scales each colour channel of the drawable by the tint, so white areas take the
        // tint and dark areas stay dark.
        clingDrawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void clearArea(Bitmap buffer, float dx, float dy, float maxRadius) {
        Canvas workingCanvas = new Canvas(buffer);
        // The cleared band spans the anchor view's full width and is height pixels tall, centred
        // on dy. For example, a height of 100 and dy of 300 clear rows 250 to 350. dx and
        // maxRadius are not used.
        rect.left = 0;
        rect.right = anchorView.getWidth();
        rect.top = dy - (height / 2);
        rect.bottom = dy + (height / 2);
        workingCanvas.drawRect(rect, clearPaint);
    }

    @Override
    public int getWidth() {
        // Truncates toward zero, e.g. 120.7 pixels gives 120; getWidthPrecise keeps the fraction.
        return (int) width;
    }

    @Override
    public int getHeight() {
        return (int) height;
    }

    @Override
    public float getWidthPrecise() {
        return width;
    }

    @Override
    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public void clearBitmap(Bitmap buffer) {
        // Replaces every pixel, cut-out band included, with fillColor, which is 0 until
        // setFillColor is called.
        buffer.eraseColor(fillColor);
    }

    @Override
    public void drawOverlay(Canvas buffer, Bitmap working) {
        // The default Paint copies the working bitmap at the canvas origin with no scaling or
        // filter.
        buffer.drawBitmap(working,0, 0, overlayPaint);
    }

}
