package com.dorravex.bosch.tdl.settings.presetedit;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    /**
     * Tints the drawable with specified color using Drawable.mutate()
     * @param context {@link Context} to find resources
     * @param drawableId id of drawable to be tinted
     * @param colorId id of color to be used for tinting
     * @return {@link Drawable} tinted with specified color
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
        // mutate() gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource id.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId)).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        return drawable;
    }
}
