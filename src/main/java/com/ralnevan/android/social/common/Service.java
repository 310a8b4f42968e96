package com.ralnevan.android.social.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Common social service public interface is all static.
 *
 */
public final class Service {
    /**
     * Callback when openUserProfile() is called
     *
     */
    public interface OnDialogComplete {
        /**
         * User dismissed the dialog.
         */
        public void onDismiss();
    }

    /**
     * Callback when openFriendPicker() is called
     *
     */
    public interface OnFriendPickerComplete {
        /**
         * Picker is successfully picked one or more friends
         *
         * @param ids Social identifiers of the friends selected by the user.
         */
        public void onPicked(ArrayList<String> ids);

        /**
         * User dismissed the friend picker.
         */
        public void onDismiss();

        /**
         * User sent invites
         *
         * @param ids Social identifiers of friends sent invites to by the user.
         */
        public void onInviteSent(ArrayList<String> ids);
    }

    /**
     * The user Profile.
     * @param userId The user id to open the profile dialog with; null is
     *               sent as an empty string.
     * @param onDialogComplete Callback for when the dialog is dismissed
     */
    public static void openUserProfile(String userId,
            final OnDialogComplete onDialogComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onDialogComplete);
        // The callback is registered before the request is built. Its id is sent as request_id in
        // decimal string form so the reply can be matched back to it.
        String _userId = (userId == null ? "" : userId);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", "Social.Common.Service");
            // The method is sent as the enum ordinal. Reordering the SocialAPIs constants changes
            // the number the native side receives.
            js.put("method",
                    JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE.ordinal());
            // A null user id has already been replaced by an empty string here, so user_id is
            // always present in the request.
            js.put("user_id", _userId);
            Logger.verbose("Service", "sending social api request:"+js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Service", "json serialize error:", ex);
        }
    }

    /**
     * Friend Picker.<br>
     * Using this method will open up a friend picker.
     * @param maxFriends Maximum number of friends the user can select
     * @param onFriendPickerComplete Callback for friends picked, invites sent
     *        and dismiss.
     */
    public static void openFriendPicker(int maxFriends,
            OnFriendPickerComplete onFriendPickerComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onFriendPickerComplete);
        // A serialization failure is only logged, so no request is sent and the registered
        // callback is not invoked from here.
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", "Social.Common.Service");
            js.put("method",
                    JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal());
            // maxFriends is sent as given, with no range check on this side.
            js.put("max_friends", maxFriends);
            Logger.verbose("Service", "sending social api request:"+js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Service", "json serialize error:", ex);
        }
    }

    /**
     * Show Bank UI
     * @param dialogComplete Callback for the dialog when it is closed.
     */
    public static void showBankUi(final OnDialogComplete dialogComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(dialogComplete);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", "Social.Common.Service");
            js.put("method",
                    JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal());
            Logger.verbose("Service", "sending social api request:"+js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Service", "json serialize error:", ex);
        }
    }

    /**
     * Returns an object that can be used to update the view of a BalanceButton
     * GetBalanceButton API
     * @return BalanceButton
     */
    public static BalanceButton getBalanceButton(Rect frame) {
        // This stays null and is returned as null when the region cannot be determined.
        BalanceButton button = null;

        // A null frame becomes an empty Rect, so initialize always receives a non-null frame.
        if (frame == null) {
            frame = new Rect();
        }

        Ralnevan.Region region = null;
        try {
            region = ApiEndpoints.getInstance().getRegion();
        } catch (SDKException ex) {
            Logger.error("Service", "getBalanceButton error:", ex);
            return button;
        }
        Activity activity = ActivityProvider.getInstance().getActivity();
        switch (region) {
            case JP:
                button = new JPBalanceButton(activity);
                break;
            // KR gets the same JPBalanceButton as JP.
            case KR:
                // FIXME: currently regarding KR platform as JP if it is
                button = new JPBalanceButton(activity);
                break;
            default:
                break;
        }
        button.initialize(frame);
        return button;
    }

    /**
     * Returns an image that represents the user's wallet.
     * GetBalanceButton API
     * @param frame Bank Balance image frame.
     * @return Bitmap that can be used as the current state of the user's wallet
     */
    public static Bitmap getBalanceImage(Rect frame) {
        // A button is built only to render its image. The result is null when the region cannot be
        // determined.
        Bitmap image = null;

        if (frame == null) {
            frame = new Rect();
        }

        Ralnevan.Region region = null;
        try {
            region = ApiEndpoints.getInstance().getRegion();
        } catch (SDKException ex) {
            Logger.error("Service", "getBalanceButton error:", ex);
            return image;
        }
        Activity activity = ActivityProvider.getInstance().getActivity();
        JPBalanceButton button = null;
        switch (region) {
            case JP:
                button = new JPBalanceButton(activity);
                break;
            case KR:
                // FIXME: currently regarding KR platform as JP if it is
                button = new JPBalanceButton(activity);
                break;
            default:
                break;
        }
        button.initialize(frame);
        image = button.getImage();
        return image;
    }

    /**
     * Launch Portal App.
     * @param dialogComplete Callback for the dialog when it is closed.
     */
    public static void launchPortalApp(final OnDialogComplete dialogComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(dialogComplete);
        // This uses the same request format as the other calls, with no parameters beyond
        // request_id, namespace and method.
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", "Social.Common.Service");
            js.put("method",
                    JNIProxy.SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal());
            Logger.verbose("Service", "sending social api request:"+js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Service", "json serialize error:", ex);
        }
    }
}
