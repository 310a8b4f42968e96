/*
 * Sets the contract of an image view that shows a coin balance. The caller places it in a frame
 * with initialize, refreshes it later with update, and reads the drawn picture through getImage.
 * Each subclass supplies the fetching and drawing; the three constructors mirror ImageView's.
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A view that shows the user's coin balance; Service.getBalanceButton makes the region's kind.
 */
public abstract class BalanceButton extends ImageView {

    public BalanceButton(Context context) {
        super(context);
    }

    public BalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Places the button in the frame and starts fetching the balance. */
    public abstract void initialize(Rect frame);

    /** Fetches the balance again and redraws. */
    public abstract void update();

    /** The button's current picture. */
    public abstract Bitmap getImage();
}
