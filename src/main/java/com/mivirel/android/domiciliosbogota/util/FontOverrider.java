package com.mivirel.android.domiciliosbogota.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of the framework's static default typefaces with a font from the app's assets, so
 * that every view without an explicit typeface uses it.
 */
public class FontOverrider {

    /**
     * @param staticTypefaceFieldName DEFAULT, DEFAULT_BOLD, MONOSPACE, SERIF or SANS_SERIF
     * @param fontAssetName           path under assets, e.g. fonts/Lato-Reg.ttf
     */
    public static void overrideFont(Context context, String staticTypefaceFieldName,
                                    String fontAssetName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.errorWithThrowable("FontOverrider", "cannot replace " + staticTypefaceFieldName, e);
        }
    }
}
