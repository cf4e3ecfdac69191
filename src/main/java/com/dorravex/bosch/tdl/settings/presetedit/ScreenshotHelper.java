/*
 * Renders the part of a WebView that is currently scrolled into view into a new ARGB bitmap.
 */
package com.dorravex.bosch.tdl.settings.presetedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * Captures what a WebView currently shows.
 */
public class ScreenshotHelper {

    /**
     * Draws the visible area of the WebView into a new bitmap. Returns null while the view has not
     * been laid out yet (zero width or height).
     */
    public static Bitmap takeScreenshot(WebView webView) {
        if (webView.getWidth() == 0 || webView.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the negative scroll offset puts the scrolled-to region at the bitmap's
        // origin; without it a scrolled view would capture the top of its page instead.
        canvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(canvas);
        return bitmap;
    }
}
