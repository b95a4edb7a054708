/*
 * Gives an image button a tint: a focused colour while the view is focused or pressed, and the
 * normal colour otherwise, so d-pad focus can be seen.
 */
package com.midalia.tv;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button of the player's header. Its image is tinted with the normal colour, and with the
 * focused one while it is focused or pressed, so the d-pad shows where it is.
 */
public class Image extends ImageView {

    private int normalColor, focusedColor;

    public Image(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int normal, int focused) {
        normalColor = normal;
        focusedColor = focused;
        // Forces drawableStateChanged to run now, so the new colours apply without waiting for a
        // change of focus.
        refreshDrawableState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // MULTIPLY scales each pixel of the image by the chosen colour.
        setColorFilter(isFocused() || isPressed() ? focusedColor : normalColor, PorterDuff.Mode.MULTIPLY);
    }
}
