/*
 * Draws the current loop frame stretched to the view. loadAnimation decodes the numbered files
 * into bitmaps. playAnimation and resumeAnimation schedule nextFrame on the main looper, and
 * pauseAnimation removes it. Each step also moves UniversalMapFragment's date label and seek bar.
 * clearAnimationFrameMemory recycles the bitmaps, so frames must be loaded again before playing.
 */
package com.calvarix.android.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.calvarix.android.fragment.UniversalMapFragment;
import com.derektrauger.library.imaging.ImageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the frames 0.png, 1.png, … that the map saved for the radar or satellite loop, scaled to
 * the view, and moves the map's date label and bar with each frame.
 */
public class CustomAnimationView extends View {
    private static final int FRAME_DELAY = 250;

    /**
     * Bound to the main looper, so frame steps and invalidate run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect bounds = new Rect();
    private ImageManager imageManager;
    private Bitmap[] frames;
    private int currentFrame;
    private boolean playing;

    /**
     * The modulo wraps around: with 4 frames, frame 3 is followed by 0. The runnable posts itself
     * again, so the loop runs until pauseAnimation removes it.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showFrame((currentFrame + 1) % frames.length);
            handler.postDelayed(this, FRAME_DELAY);
        }
    };

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    /**
     * Reads up to frameCount frames of the folder, stopping at the first one missing.
     */
    public void loadAnimation(String folder, int frameCount) {
        // Earlier bitmaps are recycled and playback stops before the new frames are read.
        clearAnimationFrameMemory();
        File dir = Utils.getWorkingDirectory(folder);
        List<Bitmap> loaded = new ArrayList<Bitmap>();
        for (int i = 0; i < frameCount; i++) {
            Bitmap frame = BitmapFactory.decodeFile(new File(dir, i + ".png").getPath());
            // A missing or undecodable file ends the read, so frames after a gap are never shown.
            // With frameCount 10 and 6.png absent, six frames load.
            if (frame == null) {
                break;
            }
            loaded.add(frame);
        }
        // When no frames load the array is null, which isAnimationLoaded reports and onDraw skips.
        frames = loaded.isEmpty() ? null : loaded.toArray(new Bitmap[0]);
        currentFrame = 0;
        invalidate();
    }

    /**
     * Plays from the first frame.
     */
    public void playAnimation() {
        if (!isAnimationLoaded()) {
            return;
        }
        // Pausing first removes any pending step, so a second call does not start two loops.
        pauseAnimation();
        showFrame(0);
        resumeAnimation();
    }

    public void pauseAnimation() {
        playing = false;
        handler.removeCallbacks(nextFrame);
    }

    /**
     * Plays on from the frame shown.
     */
    public void resumeAnimation() {
        // The playing flag stops a repeated call from posting nextFrame twice.
        if (!isAnimationLoaded() || playing) {
            return;
        }
        playing = true;
        handler.postDelayed(nextFrame, FRAME_DELAY);
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isAnimationLoaded() {
        return frames != null;
    }

    public void clearAnimationFrameMemory() {
        pauseAnimation();
        if (frames != null) {
            // A recycled bitmap must not be drawn again, which is why frames is set to null
            // afterwards.
            for (Bitmap frame : frames) {
                frame.recycle();
            }
        }
        frames = null;
        invalidate();
    }

    /**
     * Pauses on the frame, or on the last one when there are fewer.
     */
    public void skipToFrame(int frame) {
        if (!isAnimationLoaded()) {
            return;
        }
        pauseAnimation();
        // Clamps to 0 through length minus 1: with 5 frames, skipToFrame(9) shows frame 4. Unlike
        // showFrame, it leaves the date label and seek bar alone.
        currentFrame = Math.max(0, Math.min(frame, frames.length - 1));
        invalidate();
    }

    private void showFrame(int frame) {
        currentFrame = frame;
        UniversalMapFragment.updateDateTextViewExternal(frame);
        UniversalMapFragment.updateSeekBarExternal(frame);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frames != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frames[currentFrame], null, bounds, null);
        }
    }
}
