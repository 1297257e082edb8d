// Stand-in for the derektrauger imaging library's BitmapProcessor (com.derektrauger.library.imaging),
// which is not served.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class BitmapProcessor {
    private final Context context;

    public BitmapProcessor(Context context) {
        this.context = context;
    }

    /** A copy of the image with its corners rounded to the radius in pixels. */
    public BitmapDrawable getRoundedCorners(BitmapDrawable drawable, int radius) {
        Bitmap source = drawable.getBitmap();
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return new BitmapDrawable(context.getResources(), output);
    }
}
