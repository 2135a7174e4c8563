/*
 * Paints a filled circle and centred text, sizing both from the current bounds on every draw, so
 * it scales to whatever bounds its holder sets. Alpha applies to both paints; a colour filter
 * applies only to the circle.
 */
package com.ixlanor.helpdesk.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An avatar fallback: the initials in white on a circle of the given colour.
 */
public class CharacterDrawable extends Drawable {

    private final String mInitials;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CharacterDrawable(String initials, int color) {
        // Null initials become an empty string, so only the circle is drawn.
        mInitials = initials == null ? "" : initials;
        mCirclePaint.setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side: bounds of 100x60 give radius 30.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
        // The text size is 0.8 of the radius: 24 for radius 30.
        mTextPaint.setTextSize(radius * 0.8f);
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs sit centred vertically.
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mInitials, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mCirclePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
