/*
 * Clips drawing to a circle centred in the view, with a radius of half the shorter side.
 * mMutateBackground picks the pass that clips: draw covers background and image, while onDraw
 * covers the image only.
 */
package com.ixlanor.helpdesk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a circle when oval is set (the default), as avatars are shown.
 */
public class RoundedImageView extends ImageView {

    private boolean mOval = true;
    private boolean mMutateBackground;
    private final Path mClip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOval(boolean oval) {
        mOval = oval;
        // Invalidated so the new shape shows on the next frame.
        invalidate();
    }

    /**
     * When set, the background is clipped to the same shape as the image.
     */
    public void setMutateBackground(boolean mutate) {
        mMutateBackground = mutate;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mOval && mMutateBackground) {
            // Clipping before super.draw also covers the background, which is drawn inside it.
            clip(canvas);
        }
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOval && !mMutateBackground) {
            // onDraw runs after the background is drawn, so only the image is clipped.
            clip(canvas);
        }
        super.onDraw(canvas);
    }

    private void clip(Canvas canvas) {
        mClip.reset();
        // Rebuilt on every pass, so size changes apply; a 200x100 view gives radius 50 centred at
        // (100, 50).
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(mClip);
    }
}
