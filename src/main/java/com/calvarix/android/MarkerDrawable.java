/*
 * Builds map-marker bitmaps for a Spot. It picks a drawable resource from the spot's status,
 * provider, type and wind-direction text, together with UniversalMapFragment's current mode and
 * the isForecast flag, which selects the *_selected variants. The icon is rotated by the wind
 * direction when an arrow is used. The rounded average wind speed can be appended to its right,
 * drawn as a black shadowed stroke and then a colored fill. The result is copied into an ARGB_4444
 * bitmap and wrapped in a new BitmapDrawable. Every public entry point ends in the five-argument
 * getDrawable, which returns null when no resource matches. The two static Paints are configured
 * once at class load and shared by every call; the fill color is changed per call.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.UniversalMapFragment;

/**
 * Each method returns a new BitmapDrawable rather than this object.
 */
public class MarkerDrawable extends BitmapDrawable {
    /**
     * Read once at class load from the application instance, so CalvaRixApplication must already
     * exist when this class is first used.
     */
    private static DisplayMetrics metrics = CalvaRixApplication
            .getInstance().getResources().getDisplayMetrics();

    /**
     * The color is set on each getDrawable call, just before the text is measured and drawn.
     */
    private static Paint paintFill = new Paint();

    static {
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setTextAlign(Paint.Align.LEFT);
        paintFill.setTypeface(Typeface.DEFAULT_BOLD);
        paintFill.setTextSize(CalvaRixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spot_text_size));
    }

    private static Paint paintStroke = new Paint();

    static {

        paintStroke.setAntiAlias(true);

        // Stroke width follows density: low and medium give 1 px; high, tv, 400 and xhigh give 2
        // px; any other density, such as xxhigh, gives 4 px.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW
                || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            paintStroke.setStrokeWidth(1);
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                || metrics.densityDpi == DisplayMetrics.DENSITY_400
                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            paintStroke.setStrokeWidth(2);
        } else {
            paintStroke.setStrokeWidth(4);
        }
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.BLACK);
        paintStroke.setTextAlign(Paint.Align.LEFT);
        paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
        paintStroke.setTextSize(CalvaRixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spot_text_size));
        // A 3 px black shadow offset by 1,1, together with the black stroke drawn under the fill,
        // outlines the number against the map.
        paintStroke.setShadowLayer(3, 1, 1, Color.BLACK);

    }


    /**
     * isForecast chooses the *_selected drawable variants; text and rotation rules are unchanged.
     */
    public BitmapDrawable getDrawable(Context context, Spot spot,boolean isForecast) {
        return getDrawable(context, spot, true, false,isForecast);
    }

    public BitmapDrawable getDrawable(Context context, Spot spot) {
        return getDrawable(context, spot, true, false,false);
    }

    public BitmapDrawable getDrawableNowcast(Context context, Spot spot) {
        return getDrawable(context, spot, true, true,false);
    }

    public BitmapDrawable getDrawable(Context context, Spot spot,
                                      boolean showDensityInfo,boolean nowcast,boolean isForecast) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && metrics.densityDpi != DisplayMetrics.DENSITY_XXHIGH) {

        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                || metrics.densityDpi == DisplayMetrics.DENSITY_400
                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {

        } else if (showDensityInfo) {
        }

        // The -1 values are sentinels. A drawableInt of -1 means no marker, so null is returned. A
        // windSpeed of -1 means no number is drawn. As an ARGB int, -1 is opaque white.
        int drawableInt = -1;
        int color = -1;
        long windSpeed = -1;
        boolean showText = true;
        boolean isRotateNeeded = false;

        // Status 4 always gets the down icon with no rotation. showText stays true, so the bitmap
        // is widened for text, but windSpeed stays -1 and nothing is drawn there.
        if (spot.getStatusID() == 4) {
            if(isForecast){
                drawableInt = R.drawable.down_selected;
            }else{
                drawableInt = R.drawable.down;
            }
        } else if (spot.getStatusID() == 7) {

            // An empty direction string, or the literal text "null" in any case, counts as no
            // direction and gives an unrotated icon.
            if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                    || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if(isForecast){
                    drawableInt = R.drawable.gray_null_selected;
                }else{
                    drawableInt = R.drawable.gray_null;
                }

            } else {
                // Arrows are rotated only in observation and favorites modes. In any other mode
                // the square icon is used, without rotation and without text.
                isRotateNeeded = true;
                //If all markers are shown
                if(UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES) {
                    if(isForecast){
                        drawableInt = R.drawable.gray_arrow_selected;
                    }else{
                        drawableInt = R.drawable.gray_arrow;
                    }
                }
                //If square markers are shown
                else {
                    drawableInt = R.drawable.ws_square;
                    showText = false;
                    isRotateNeeded=false;
                }
            }
            // A speed of exactly 999.99 leaves windSpeed at -1, so no number is drawn. Any other
            // speed is rounded half up, for example 12.5 to 13 and 12.49 to 12.
            if (Double.compare(spot.getWindSpeedAvg(), 999.99) != 0) {
                windSpeed = Math.round(spot.getWindSpeedAvg());
                color = context.getResources().getColor(R.color.spot_gray);
            }

        } else {

            // Logs on every call outside statuses 4 and 7.
            Log.d("marker_debug",spot.getProvider() + "|" + spot.getType() + "|" + spot.getWindDirectionTxt());

            // Providers 1, 1047 and 1370 each have their own icon set and color. Any other
            // provider falls through to the type checks below.
            if (spot.getProvider() == 1) {
                if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                        || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                    if(isForecast){
                        drawableInt = R.drawable.yellow_null_selected;
                    }else{
                        drawableInt = R.drawable.yellow_null;
                    }
                } else {
                    isRotateNeeded = true;
                    //If all markers are shown
                    if(UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES) {
                        if(isForecast){
                            drawableInt = R.drawable.yellow_arrow_selected;
                        }else{
                            drawableInt = R.drawable.yellow_arrow;
                        }
                    }
                    //If square markers are shown
                    else {
                        drawableInt = R.drawable.wf_square;
                        showText = false;
                        isRotateNeeded = false;
                    }
                }
                if (spot.getWindSpeedAvg() != 999.99) {
                    windSpeed = Math.round(spot.getWindSpeedAvg());
                    color = context.getResources().getColor(R.color.spot_yellow);
                }
            } else if (spot.getProvider() == 1047) {
                if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                        || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                    if(isForecast){
                        drawableInt = R.drawable.green_null_selected;
                    }else{
                        drawableInt = R.drawable.green_null;
                    }
                } else {
                    isRotateNeeded = true;
                    //If all markers are shown
                    if(UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES) {
                        if(isForecast){
                            drawableInt = R.drawable.green_arrow_selected;
                        }else{
                            drawableInt = R.drawable.green_arrow;
                        }
                    }
                    //If square markers are shown
                    else {
                        drawableInt = R.drawable.sw_square;
                        showText = false;
                        isRotateNeeded = false;
                    }
                }
                if (spot.getWindSpeedAvg() != 999.99) {
                    windSpeed = Math.round(spot.getWindSpeedAvg());
                    color = context.getResources().getColor(R.color.spot_green);
                }
            }  else if (spot.getProvider() == 1370) {
                if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                        || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                    if(isForecast){
                        drawableInt = R.drawable.dot_aib_selected;
                    }else{
                        drawableInt = R.drawable.dot_aib;
                    }
                } else {
                    isRotateNeeded = true;
                    //If all markers are shown
                    if(UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES) {
                        if(isForecast){
                            drawableInt = R.drawable.arrow_aib_selected;
                        }else{
                            drawableInt = R.drawable.arrow_aib;
                        }
                    }
                    //If square markers are shown
                    else {
                        drawableInt = R.drawable.square_aib;
                        showText = false;
                        isRotateNeeded = false;
                    }
                }
                if (spot.getWindSpeedAvg() != 999.99) {
                    windSpeed = Math.round(spot.getWindSpeedAvg());
                    color = context.getResources().getColor(R.color.spot_orange);
                }
            } else {
                // Type 1 gets the white icon set, following the same arrow, square and
                // null-direction rules as the providers above.
                if (spot.getType() == 1) {
                    if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                            || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                        if(isForecast){
                            drawableInt = R.drawable.white_null_selected;
                        }else{
                            drawableInt = R.drawable.white_null;
                        }
                    } else {
                        isRotateNeeded = true;
                        //If all markers are shown
                        if(UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES) {
                            if(isForecast){
                                drawableInt = R.drawable.white_arrow_selected;
                            }else{
                                drawableInt = R.drawable.white_arrow;
                            }
                        }
                        //If square markers are shown
                        else {
                            drawableInt = R.drawable.ws_square;
                            isRotateNeeded = false;
                            showText = false;

                        }
                    }
                    if (spot.getWindSpeedAvg() != 999.99) {
                        windSpeed = Math.round(spot.getWindSpeedAvg());
                        color = context.getResources().getColor(R.color.spot_white);
                    }
                } else if (spot.getType() == 100
                        || spot.getType() == 101
                        || spot.getType() == 138) {
                    isRotateNeeded = false;
                    showText = true;

                    // In nowcast mode the blue arrow is used even when the direction text is
                    // empty, and it is rotated by getWindDirectionDeg. With a direction but any
                    // mode other than nowcast, observation or favorites, the poi icon is used with
                    // no text.
                    if (UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NOWCAST
                            || (!TextUtils.isEmpty(spot.getWindDirectionTxt())
                            && !spot.getWindDirectionTxt().equalsIgnoreCase("null"))) {
                        if(UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NOWCAST || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_OBSERVATION || UniversalMapFragment.getMode() == UniversalMapFragment.MODE_FAVORITES) {
                            isRotateNeeded = true;
                            if(isForecast){
                                drawableInt = R.drawable.blue_arrow_nowcast_selected;
                            }else{
                                drawableInt = R.drawable.blue_arrow_nowcast;
                            }
                        }
                        //If square markers are shown
                        else{
                            drawableInt = R.drawable.poi;
                            isRotateNeeded = false;
                            showText = false;
                        }
                    } else {
                        // With no direction and outside nowcast mode, the poi icon is shown
                        // unrotated, and showText remains true.
                        drawableInt = R.drawable.poi;
                        isRotateNeeded = false;
                    }
                    if (spot.getWindSpeedAvg() != 999.99) {
                        windSpeed = Math.round(spot.getWindSpeedAvg());
                    }

                    // Unlike the other branches, the blue color is set even when the speed is
                    // 999.99.
                    color = context.getResources().getColor(R.color.spot_blue);

                }
            }
        }
        // Reached by any provider other than 1, 1047 and 1370 whose type is not 1, 100, 101 or
        // 138.
        if (drawableInt == -1) {
            return null;
        }
        Bitmap bm = null;

        try{
            bm = Bitmap.createBitmap(BitmapFactory.decodeResource(
                    context.getResources(), drawableInt));
        }catch (Exception e){
            e.printStackTrace();
        }

        // Rotation replaces bm, and getRotatedBitmap recycles the unrotated copy.
        if (isRotateNeeded) {
            bm = getRotatedBitmap(bm, spot.getWindDirectionDeg());
        }

        if (showText) {
            // When windSpeed is -1, the text "-1" is still measured, so the canvas is widened for
            // it even though nothing is drawn.
            String text = String.valueOf(windSpeed);
            paintFill.setColor(color);
            Rect bounds = new Rect();
            paintFill.getTextBounds(text, 0, text.length(), bounds);

            // Marker icon with the wind speed text to its right, vertically centred
            int height = Math.max(bm.getHeight(), bounds.height());
            // Example: a 48 px icon and 20 px text give height 48 and top 20. That makes
            // bitmapSubtracted 28 and moveBack 14, so the baseline sits at 34 and the text is
            // centred near 24.
            int top = Math.min(bm.getHeight(), bounds.height());

            int bitmapSubtracted = height - top;
            int width = bm.getWidth();

            // The width is the icon, then the text, then 20 px of padding. The icon is drawn at x
            // 0, and the text starts at x equal to the icon width.
            Bitmap textBitmap = Bitmap.createBitmap(width + bounds.width() + 20,
                    height, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(textBitmap);
            canvas.drawBitmap(bm, 0, 0, null);
            // The icon is recycled once it is copied, so no other reference to bm may be used
            // after this.
            bm.recycle();
            bm = textBitmap;

            if (windSpeed != -1) {
                int moveBack = bitmapSubtracted/2;
                canvas.drawText(text, width, height-moveBack, paintStroke);
                canvas.drawText(text, width, height-moveBack, paintFill);

            }
        } else {
            // Copying here gives both branches the same ARGB_4444 config before scaling.
            Bitmap tempBitmap = Bitmap.createBitmap(bm.getWidth(),
                    bm.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(tempBitmap);
            canvas.drawBitmap(bm, 0, 0, null);
            bm.recycle();
            bm = tempBitmap;
        }

        // The scale is to the same width and height. The identity check inside keeps the bitmap
        // from being recycled if the same object comes back.
        Bitmap newBitmap = getScaledBitmap(bm);
        return new BitmapDrawable(newBitmap);
    }

    /**
     * Only one wrap is applied: -30 becomes 330 and 370 becomes 10. setRotate accepts any angle,
     * so values still outside the range rotate the same way.
     */
    private Bitmap getRotatedBitmap(Bitmap source, float wind_direction_deg) {
        if (wind_direction_deg < 0f) {
            wind_direction_deg += 360f;
        } else if (wind_direction_deg > 360f) {
            wind_direction_deg -= 360f;
        }

        Matrix matrix = new Matrix();
        // The rotation is about the centre, and createBitmap enlarges the output to fit the
        // rotated bounds. For example, a 48x48 icon at 45 degrees becomes about 68x68.
        matrix.setRotate(wind_direction_deg, source.getWidth() / 2,
                source.getHeight() / 2);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);

        // The source is recycled only when a new bitmap came back. Callers must not reuse the
        // source after this call.
        if (result != source)
            source.recycle();

        return result;
    }

    private Bitmap getScaledBitmap(Bitmap source) {
        Bitmap result = Bitmap.createScaledBitmap(source, source.getWidth(),
                source.getHeight(), true);

        if (result != source)
            source.recycle();

        return result;
    }

    private Bitmap getScaledBitmapToBig(Bitmap source) {

        // Doubles both sides, for example 48x48 to 96x96, and recycles the source under the same
        // identity rule.
        Bitmap result = Bitmap.createScaledBitmap(source,
                source.getWidth() * 2,
                source.getHeight() * 2, true);

        if (result != source)
            source.recycle();

        return result;
    }


    /**
     * Gives the same result as getDrawable(context, spot): unselected icons, with the current map
     * mode still applied.
     */
    public BitmapDrawable getDrawableForList(Context context,
                                             Spot spot) {
        return getDrawable(context, spot);
    }

    public BitmapDrawable getDrawableForNowCastList(Context context,
                                                    Spot spot) {
        return getDrawableNowcast(context, spot);
    }
}
