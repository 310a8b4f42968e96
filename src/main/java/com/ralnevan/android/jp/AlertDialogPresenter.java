/*
 * Shows the platform's confirmation dialogs as Android AlertDialogs on the activity that
 * ActivityProvider holds. The one-button form reports a button press through
 * DismissCallback.onDismiss. The two-button form reports onConfirm for the positive button, and
 * onCancel for the negative button, for any cancel of the dialog, or for a SEARCH key release.
 * Both forms build a KeyAwareAlertDialog, which swallows any key Platform.shouldSuppressKeyEvent
 * selects before the dialog's listeners see it, and neither form closes on a touch outside the
 * window.
 */
package com.ralnevan.android.jp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.Logger;

/**
 * 警告ダイアログ・プレゼンター.<br>
 */
public final class AlertDialogPresenter extends ConfirmDialogController
{
    @Override
    public final void showConfirmDialog(final String title, final String content,
            final String buttonText, final DismissCallback callback)
    {
        // The dialog is built on the activity ActivityProvider holds at call time, so an activity
        // must be available when this runs.
        final AlertDialog dialog = new KeyAwareAlertDialog(ActivityProvider.getInstance().getActivity());
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Only the button press reaches the callback; this form sets no cancel listener,
                // so a cancel that does not go through the button is not reported.
                callback.onDismiss();
            }
        });

        dialog.show();
    }

    @Override
    public final void showConfirmDialog(final String title, final String content,
            final String confirmButtonText, final String cancelButtonText, final ConfirmCallbacks callback)
    {
        final AlertDialog dialog = new KeyAwareAlertDialog(ActivityProvider.getInstance().getActivity());

        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                Logger.info("OnClickListener", "positive");

                callback.onConfirm();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                Logger.info("OnClickListener", "negative");

                callback.onCancel();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                Logger.info("OnCancelListener", "onCancel");

                callback.onCancel();
            }
        });

        /*
         * Releasing the SEARCH key cancels and dismisses the dialog.
         */
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode,
                    final KeyEvent event)
            {
                boolean processed = false;
                // Only the release of the key acts.
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        // dismiss does not fire the OnCancelListener, so this key reports onCancel
                        // once, not twice.
                        callback.onCancel();
                        dialog.dismiss();
                        processed = true;
                    }
                }

                // The ACTION_DOWN of SEARCH and every other key return false, which leaves them to
                // the dialog's normal handling.
                return processed;
            }
        });

        dialog.show();
    }

    /**
     * キーイベントを抑止できる警告ダイアログ.<br>
     */
    public final class KeyAwareAlertDialog extends AlertDialog
    {

        public KeyAwareAlertDialog(final Context context)
        {
            super(context);
        }

        @Override
        public final boolean dispatchKeyEvent(final KeyEvent event)
        {
            // Returning before super.dispatchKeyEvent means a suppressed key reaches neither the
            // dialog's OnKeyListener nor the window.
            if (Platform.shouldSuppressKeyEvent(event))
            {
                return true;
            }

            return super.dispatchKeyEvent(event);
        }
    }
}
