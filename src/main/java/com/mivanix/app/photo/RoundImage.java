/*
 * Drawable that paints its bitmap through a clamped BitmapShader on an anti-aliased Paint and lets
 * alpha and color filter changes reach that same Paint. Its intrinsic size is the bitmap's size,
 * and drawing places the bitmap at the top-left corner of the bounds without scaling it to fit
 * them.
 */
package com.mivanix.app.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Dibuja un bitmap recortado en círculo. Con bitmap null no dibuja nada.
 */
public class RoundImage extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // The shader samples the bitmap starting at the canvas origin; CLAMP repeats the edge
            // pixels for any point outside the bitmap.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        int ancho = bitmap.getWidth();
        int alto = bitmap.getHeight();
        // save and restore keep the translation from leaking into later drawing on the same
        // canvas.
        canvas.save();
        // Moving the origin to the bounds corner moves the shader with it, so the circle and the
        // bitmap stay aligned.
        canvas.translate(bounds.left, bounds.top);
        // The circle is centered on the bitmap with a radius of half its shorter side: a 200×100
        // bitmap gives center (100, 50) and radius 50, so only the middle 100×100 square shows.
        canvas.drawCircle(ancho / 2f, alto / 2f, Math.min(ancho, alto) / 2f, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
