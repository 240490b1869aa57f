package com.evvador.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evvador.datas.Orderable;

/**
 * Product images for the grids: rounded corners, or a circle in the rubric colour when a product
 * has no image.
 */
public class ImageHelper {

    public static int CORNER_RADIUS = 72;
    private static final int CIRCLE_SIZE = 256;

    /**
     * Copy of the bitmap with its corners rounded by the given radius in pixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * A filled circle in the orderable's rubric colour, or null when it has no readable colour.
     */
    public static Bitmap createColoredCircle(Orderable orderable) {
        int color;
        try {
            color = Color.parseColor(orderable.getHexadecimal());
        } catch (RuntimeException e) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(CIRCLE_SIZE, CIRCLE_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        new Canvas(output).drawCircle(CIRCLE_SIZE / 2f, CIRCLE_SIZE / 2f, CIRCLE_SIZE / 2f, paint);
        return output;
    }
}
