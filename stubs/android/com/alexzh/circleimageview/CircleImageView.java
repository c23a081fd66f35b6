// Stand-in for the circle image view library (com.alexzh.circleimageview):
// an ImageView that draws its bitmap cropped to a circle.
package com.alexzh.circleimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        int ancho = getWidth();
        int alto = getHeight();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || ancho == 0 || alto == 0) {
            super.onDraw(canvas);
            return;
        }
        // centre-crop the bitmap into the view, then paint it through a circle
        float escala = Math.max(ancho / (float) bitmap.getWidth(), alto / (float) bitmap.getHeight());
        matrix.setScale(escala, escala);
        matrix.postTranslate((ancho - bitmap.getWidth() * escala) / 2f, (alto - bitmap.getHeight() * escala) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(ancho / 2f, alto / 2f, Math.min(ancho, alto) / 2f, paint);
    }
}
