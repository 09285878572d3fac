package com.mz.jix;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures its range with a given typeface; a null typeface leaves the text as it is.
 */
class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface _typeface;

    CustomTypefaceSpan(Typeface typeface) {
        _typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (_typeface != null)
            paint.setTypeface(_typeface);
    }
}
