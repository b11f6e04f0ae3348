package com.mivirel.android.domiciliosbogota.util.showcase;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the showcase overlay: a tinted fill with a cleared area around the highlighted view.
 */
public interface ShowcaseLayer {

    void setTint(int tintColor);

    void clearArea(Bitmap buffer, float dx, float dy, float maxRadius);

    int getWidth();

    int getHeight();

    float getWidthPrecise();

    void setFillColor(int color);

    void clearBitmap(Bitmap buffer);

    void drawOverlay(Canvas buffer, Bitmap working);
}
