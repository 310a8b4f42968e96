/*
 * Draws a count badge as a horizontal row of a left cap image, a text button and a right cap
 * image, with the three backgrounds looked up by drawable name. The constructor builds and styles
 * the row, then calls setCount(0), so a new badge starts hidden. setCount shows the number, picks
 * an overall width from its digit count, and calls layoutSubviews, which gives each cap a fixed
 * width and the button the rest. layoutSubviews reads frameWidth, so setFrameWidth must run before
 * it.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class NotificationBadge extends LinearLayout {

    /**
     * Width of each side cap in dp, multiplied by scaledDensity to get pixels.
     */
    private static double SIDE_IMAGE_WIDTH = 7;    
    private ImageView leftImage;
    private Button button;
    private ImageView rightImage;
    
    private int parentViewWidth;
    private float scaledDensity;    
    private int frameWidth;

    public NotificationBadge(Context context, int parentViewWidth, float scaledDensity) {
        super(context);

        this.parentViewWidth = parentViewWidth;
        this.scaledDensity = scaledDensity;
        
        leftImage = new ImageView(context);
        this.addView(leftImage);
        button = new Button(context);
        this.addView(button);
        rightImage = new ImageView(context);
        this.addView(rightImage);

        Resources res = context.getResources();
        int resId_left = res.getIdentifier("notification_badge_left", "drawable", context.getPackageName());        
        int resId_right = res.getIdentifier("notification_badge_right", "drawable", context.getPackageName());        
        int resId_center = res.getIdentifier("notification_badge", "drawable", context.getPackageName());

        leftImage.setBackgroundDrawable(res.getDrawable(resId_left));
        button.setBackgroundDrawable(res.getDrawable(resId_center));
        rightImage.setBackgroundDrawable(res.getDrawable(resId_right));
        
        // frameWidth is still 0 here, so these sizes hold only until setCount sets a width and
        // lays out again.
        layoutSubviews();        

        button.setPadding(0, 0, 0, 2);
        button.setTextColor(Color.WHITE);             
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);

        setCount(0);
    }

    public void setCount(int count) {
        // A count of zero only hides the badge; the previous text and width are left as they were.
        if (count == 0)
            setVisibility(INVISIBLE);
        else {
            setVisibility(VISIBLE);
            button.setText(Integer.toString(count));

            int finalFrameWidth;
            // Counts the characters, so a negative count like -5 is sized as two digits.
            int digit = Integer.toString(count).length(); 
            // With parentViewWidth 40 and scaledDensity 2, one digit gives 20, two digits give 30,
            // and three or more give 40.
            if (digit == 1)
                finalFrameWidth = (int) (parentViewWidth - (10.0f * scaledDensity)); 
            else if (digit == 2)
                finalFrameWidth = (int) (parentViewWidth - (5.0f * scaledDensity)); 
            else
                finalFrameWidth = parentViewWidth;
                        
            setFrameWidth(finalFrameWidth);        
            layoutSubviews();
        }
    }

    private void setFrameWidth(int width) {
        setLayoutParams(new LinearLayout.LayoutParams(
                width,
                LinearLayout.LayoutParams.FILL_PARENT));
        // Stored for layoutSubviews, which takes the button width from it.
        frameWidth = width;
    }

    private void layoutSubviews() {
        // With frameWidth 30 and scaledDensity 2, each side is 14 and the button gets 30 - 28 = 2.
        int centerWidth = (int) (frameWidth - (SIDE_IMAGE_WIDTH * scaledDensity * 2.0));
        int sideWidth = (int) (SIDE_IMAGE_WIDTH * scaledDensity);
        leftImage.setLayoutParams(new LinearLayout.LayoutParams(
                sideWidth,
                LinearLayout.LayoutParams.FILL_PARENT));
        button.setLayoutParams(new LinearLayout.LayoutParams(
                centerWidth,
                LinearLayout.LayoutParams.FILL_PARENT));
        rightImage.setLayoutParams(new LinearLayout.LayoutParams(
                sideWidth,
                LinearLayout.LayoutParams.FILL_PARENT));
    }
}
