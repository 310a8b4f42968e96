/*
 * Renders a balance badge into an off-screen bitmap and installs that bitmap as the view's
 * background. initialize sizes the bitmap from the given rect, draws a "---" placeholder, and then
 * calls update. update sends a balance request through JNIProxy with a handler registered in
 * CallbackRegistry; on success that handler redraws the badge with the new number. drawBalance
 * rebuilds the whole layout on every call from fixed design metrics scaled to the bounds. The icon
 * bitmap and the caption text are looked up once and then kept in fields.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

public class JPBalanceButton extends BalanceButton {
    private Bitmap icon = null;
    private Rect iconBounds = null;
    private String label;
    private Bitmap bitmap;
    private Rect bounds;

    /**
     * Callback that update registers. onSuccess redraws the badge with the received balance, while
     * onError only logs and leaves the last drawn value on screen.
     */
    public static interface OnGetBalanceComplete {
        public void onSuccess (Balance balance);

        public void onError (com.ralnevan.android.Error error);
    }

    /**
     * Layout sizes in a design space 148 units wide, which is the divisor drawBalance uses; every
     * Box is multiplied by the same factor so the proportions hold at any width.
     */
    private final class Metrics {
        private final class Box {
            private JPBalanceButton.Metrics owner = Metrics.this;

            public float textSize = 0;
            public float width = 0;
            public float height = 0;
            public RectF padding = new RectF();

            /**
             * Multiplies every size and all four paddings in place, so it must be called exactly
             * once per fresh Metrics; a second call would scale twice.
             */
            public final void scale (float scale) {
                textSize *= scale;
                width *= scale;
                height *= scale;
                padding.top *= scale;
                padding.left *= scale;
                padding.bottom *= scale;
                padding.right *= scale;
            }
        }

        private JPBalanceButton owner = JPBalanceButton.this;

        public Box panel = new Box();
        public Box icon = new Box();
        public Box caption = new Box();
        public Box amount = new Box();
        public float cornerRadius;
        /**
         * Being an int, the compound "*= scale" truncates: with a stroke of 2 and a scale of 0.9
         * the result is 1, not 1.8.
         */
        public int strokeWidth;
    }

    public static class Balance {
        public String state;
        public int limitation;
        public int balance;

        /**
         * Reads the payload with the opt* getters, so missing keys give an empty state and a zero
         * limitation or balance instead of throwing.
         */
        public static Balance createFromJson (final JSONObject json) {
            final Balance b = new Balance();
            b.setFromJson(json);
            return b;
        }

        public void setFromJson (final JSONObject json) {
            this.state = json.optString("state");
            this.limitation = json.optInt("limitation");
            this.balance = json.optInt("balance");
        }
    }

    @Override
    public void initialize (Rect viewRect) {
        // Copied because drawBalance reads bounds on every redraw, and the caller's Rect could
        // change after this call.
        bounds = new Rect(viewRect);
        setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
        setAlpha(0xE5);

        // createBitmap rejects a zero width or height, so an empty rect still gets a 1x1 bitmap to
        // draw into.
        bitmap = Bitmap.createBitmap(Math.max(bounds.width(), 1), Math.max(bounds.height(), 1),
                Bitmap.Config.ARGB_8888);
        // Draws a placeholder so the badge shows something before the asynchronous balance reply
        // arrives.
        drawBalance("---");

        // start balance fetch
        update();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // add on click action
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick (View v) {
            }
        };
        setOnClickListener(onClickListener);
    }

    @Override
    public void update () {
        // Keeps an explicit reference for the anonymous handler, which calls drawBalance once the
        // reply comes in.
        final JPBalanceButton button = this;
        final OnGetBalanceComplete handleBalance = new OnGetBalanceComplete() {
            @Override
            public void onSuccess (Balance balance) {
                Logger.debug("JPBalanceButton", "getBalance is successed! balance=" + balance.balance
                        + ", limitation=" + balance.limitation + ", state="
                        + balance.state);
                button.drawBalance(Integer.toString(balance.balance));
            }

            @Override
            public void onError (com.ralnevan.android.Error error) {
                Logger.error("JPBalanceButton", "getBalance error:" + error.toString());
            }
        };

        final CallbackRegistry registry = CallbackRegistry.getInstance();
        // The integer key from push is sent below as the string request_id; it is the only thing
        // in the request that ties the reply to handleBalance.
        int callbackKey = registry.push(handleBalance);
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("request_id", Integer.toString(callbackKey));
            // The same request method is sent under a different namespace depending on the
            // platform region.
            json.put("namespace", (Platform.isKorea() ? "Bank.Kr.Balance" : "Bank.Jp.Balance"));
            // The method is sent as the enum constant's ordinal, so reordering SocialAPIs changes
            // the number on the wire.
            json.put("method", JNIProxy.SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal());
            Logger.verbose("JPBalanceButton", "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            Logger.info("JPBalanceButton", "json serialize error:", e);
        }
    }

    @Override
    public Bitmap getImage () {
        return bitmap;
    }

    /**
     * Clears the shared bitmap and redraws everything, including the gradient panel, icon, caption
     * and amount. The layout is built by carving rectangles with splitHorizontal and splitVertical
     * out of a centered 3:1 box. Any text is accepted, and the caller decides whether it is a
     * number or a placeholder.
     */
    private void drawBalance (final String balanceStr) {
        final Canvas cv = new Canvas(bitmap);
        final Metrics metrics = new Metrics();

        // adjust button metrics
        metrics.panel.width = 85;
        metrics.panel.height = 40;
        metrics.panel.padding.left = 5;
        metrics.panel.padding.bottom = 2;
        metrics.panel.padding.right = 3;
        metrics.panel.padding.top = 3;

        metrics.icon.width = 42;
        metrics.icon.height = 42;
        metrics.icon.padding.top = 3;
        metrics.icon.padding.right = 5;
        metrics.icon.padding.bottom = 1;

        metrics.caption.height = 15;
        metrics.caption.padding.bottom = 3;
        metrics.caption.textSize = 8;

        metrics.amount.textSize = 11;
        metrics.cornerRadius = 6;
        metrics.strokeWidth = 2;

        // calc actual size of button to reserve, keep aspect ratio
        int height, width;

        int actualHeight = bounds.height();
        int actualWidth = bounds.width();
        // Fits the largest 3:1 box into the bounds. For 300x60, 180 is not greater than 300, so
        // height is 60 and width is 180; for 120x60, 180 > 120, so width is 120 and height is 40.
        if (actualHeight * 3 > actualWidth) {
            height = actualWidth / 3;
            width = actualWidth;
        } else {
            height = actualHeight;
            width = actualHeight * 3;
        }
        final Rect dimens = new Rect();
        // Centers the box inside the bitmap. For 300x60 the result is left 60, top 0, right 240,
        // bottom 60.
        dimens.top = (actualHeight - height) / 2;
        dimens.left = (actualWidth - width) / 2;
        dimens.bottom = dimens.top + height;
        dimens.right = dimens.left + width;

        // scale the metrics
        float scale = (float) dimens.width() / 148.0f;
        // With a box 180 wide the scale is 180/148, about 1.216, so the panel width of 85 becomes
        // about 103.4.
        metrics.panel.scale(scale);
        metrics.icon.scale(scale);
        metrics.caption.scale(scale);
        metrics.amount.scale(scale);
        metrics.cornerRadius *= scale;
        metrics.strokeWidth *= scale;

        // create components boundaries
        final Rect[] layout =
                splitHorizontal(
                        dimens,
                        (int) Math.floor(metrics.panel.padding.left
                                + metrics.panel.width
                                + metrics.panel.padding.right));
        // The left strip is padding.left + width + padding.right (93 design units, floor(113.1) =
        // 113 at scale 1.216) and holds the text. Everything to its right holds the icon.
        final Rect graphRect = layout[1];
        Rect textContentRect = layout[0];
        // These four splits trim the text strip: keep the first 109 px, keep the top 52 px, then
        // drop the 6 px left padding and the 3 px top padding (values for scale 1.216).
        textContentRect =
                splitHorizontal(
                        textContentRect,
                        (int) Math.floor(metrics.panel.padding.left
                                + metrics.panel.width))[0];
        textContentRect =
                splitVertical(
                        textContentRect,
                        (int) Math.floor(metrics.panel.padding.top
                                + metrics.panel.height))[0];
        textContentRect =
                splitHorizontal(
                        textContentRect,
                        (int) Math.floor(metrics.panel.padding.left))[1];
        textContentRect =
                splitVertical(textContentRect,
                        (int) Math.floor(metrics.panel.padding.top))[1];

        Rect iconRect = graphRect;
        // Takes icon.width columns from the icon strip, then keeps padding.top + icon.width rows
        // and drops the top padding. Height is taken from icon.width too, so the icon rect stays
        // square.
        iconRect =
                splitHorizontal(iconRect,
                        (int) Math.floor(metrics.icon.width))[0];
        iconRect =
                splitVertical(
                        iconRect,
                        (int) Math.floor(metrics.icon.padding.top
                                + metrics.icon.width))[0];
        iconRect =
                splitVertical(iconRect,
                        (int) Math.floor(metrics.icon.padding.top))[1];

        // The caption gets caption.height plus its bottom padding at the top of the text area. The
        // amount gets everything below, and the caption rect is then trimmed to drop the padding.
        final Rect[] textLayout =
                splitVertical(
                        textContentRect,
                        (int) Math.floor(metrics.caption.height
                                + metrics.caption.padding.bottom));
        final Rect amountRect = textLayout[1];
        Rect captionRect = textLayout[0];
        captionRect =
                splitVertical(captionRect,
                        (int) Math.floor(metrics.caption.height))[0];

        // create drawable item
        createPaint(Color.BLACK);
        createPaint(Color.RED);
        createPaint(Color.BLUE);
        createPaint(0xFFFF6600);
        createPaint(0xFFFFCC00);

        // clear
        Rect masterRect = new Rect(0, 0, bounds.width(), bounds.height());
        float cornerRadius = metrics.cornerRadius;
        int strokeWidth = metrics.strokeWidth;

        // Wipes the previous frame to transparent, because the same bitmap is reused on every
        // redraw.
        cv.drawColor(0, PorterDuff.Mode.CLEAR);
        GradientDrawable gd =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF2359AF, 0xFF1D3760 });
        gd.setCornerRadius(cornerRadius);
        gd.setStroke(strokeWidth, 0xFF000A15);
        // The gradient panel covers the whole bitmap, not just the centered 3:1 box that holds the
        // content.
        gd.setBounds(masterRect);
        gd.setAlpha(0XE5);
        gd.draw(cv);

        // draw icon
        if (icon == null) {
            // Decoded only on the first draw, then reused together with iconBounds on later
            // redraws.
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            icon =
                    BitmapFactory.decodeResource(ActivityProvider.getInstance().getActivity()
                            .getResources(), Platform.getInstance().getBalanceIconId(), opt);
            iconBounds = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        }
        final Paint iconPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        cv.drawBitmap(icon, iconBounds, iconRect, iconPaint);

        // draw balance label
        final Paint labelPaint;
        final Paint.FontMetricsInt labelMetrics;
        {
            String resStr;
            int textSize = (int) metrics.caption.textSize;
            // The localized caption is fetched through JNIProxy once and cached in label for later
            // redraws.
            if (label != null)
                resStr = label;
            else {
                label = JNIProxy.getTextJp("モバコイン");
                resStr = label;
            }
            labelPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTextSize(textSize);
            labelPaint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
            labelMetrics = labelPaint.getFontMetricsInt();
            // Places the baseline so the lowest descender sits on the caption rect's bottom edge.
            cv.drawText(resStr, captionRect.left, captionRect.bottom - labelMetrics.bottom,
                    labelPaint);
        }

        // draw number
        final Paint amountPaint;
        final Paint.FontMetricsInt amountMetrics;
        {
            int textSize = (int) metrics.amount.textSize;

            amountPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            amountPaint.setColor(0xFFF7DA10);
            amountPaint.setTextSize(textSize);
            amountPaint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
            amountMetrics = amountPaint.getFontMetricsInt();
            // FontMetricsInt.top is negative, so subtracting it puts the tallest glyph's top on
            // the amount rect's top edge.
            cv.drawText(balanceStr, amountRect.left, amountRect.top - amountMetrics.top,
                    amountPaint);
        }
        // A new BitmapDrawable is wrapped around the same bitmap on every redraw, so the view
        // shows the latest drawing.
        setBackgroundDrawable(new BitmapDrawable(ActivityProvider.getInstance().getActivity()
                .getResources(), bitmap));
    }

    /**
     * These helpers edit the rect in place. The set variants size it from its left or top edge,
     * and the grow variants shift only its right or bottom edge.
     */
    private static void setWidth (final Rect rect, final int width) {
        rect.right = rect.left + width;
    }

    private static void growWidth (final Rect rect, final int width) {
        rect.right += width;
    }

    private static void setHeight (final Rect rect, final int height) {
        rect.bottom = rect.top + height;
    }

    private static void growHeight (final Rect rect, final int height) {
        rect.bottom += height;
    }

    /**
     * Returns {piece, rest}. For a positive width the piece is taken from the left: (0,0,100,10)
     * with 30 gives (0,0,30,10) and (30,0,100,10). For a negative width it is taken from the
     * right: with -30 the result is (70,0,100,10) and (0,0,70,10).
     */
    private static Rect[] splitHorizontal (final Rect rect, final int width) {
        final Rect[] result = new Rect[] { new Rect(rect), new Rect(rect) };
        if (width < 0) {
            setWidth(result[1], -width);
            growWidth(result[0], width);
            result[1].offset(result[0].width(), 0);
        } else {
            setWidth(result[1], width);
            result[0].offset(width, 0);
            growWidth(result[0], -width);
        }
        return new Rect[] { result[1], result[0] };
    }

    /**
     * The vertical counterpart of splitHorizontal. A positive height takes the piece from the top
     * and a negative one from the bottom; the piece always comes first.
     */
    private static Rect[] splitVertical (final Rect rect, final int height) {
        final Rect[] result = new Rect[] { new Rect(rect), new Rect(rect) };
        if (height < 0) {
            setHeight(result[1], -height);
            growHeight(result[0], height);
            result[1].offset(0, result[0].height());
        } else {
            setHeight(result[1], height);
            result[0].offset(0, height);
            growHeight(result[0], -height);
        }
        return new Rect[] { result[1], result[0] };
    }

    private static void createPaint (final int color) {
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(0x33);
    }

    public JPBalanceButton (Context context) {
        super(context);
    }

    public JPBalanceButton (Context context, AttributeSet att) {
        super(context, att);
    }

    public JPBalanceButton (Context context, AttributeSet att, int defStyle) {
        super(context, att, defStyle);
    }
}
