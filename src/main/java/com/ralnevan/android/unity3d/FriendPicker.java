/*
 * Adapts Service.openFriendPicker for callers that pass everything as text. The limit arrives as a
 * string, and each list of picked or invited user ids goes back as one comma-joined string.
 */
package com.ralnevan.android.unity3d;

import android.text.TextUtils;

import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;

/**
 * The friend picker for Unity: user ids come back comma-joined.
 */
public class FriendPicker {

    public interface FriendPickerListener {
        public void onDismiss();
        public void onInvite(String userIds);
        public void onPicked(String userIds);
    }

    /**
     * @param maxFriends the most friends the user may pick, as decimal text
     */
    public static void openFriendPicker(String maxFriends, final FriendPickerListener listener) {
        // Surrounding spaces are trimmed, so " 5 " gives 5. Any other non-numeric text throws
        // NumberFormatException before the picker opens.
        Service.openFriendPicker(Integer.parseInt(maxFriends.trim()),
                new Service.OnFriendPickerComplete() {
                    public void onPicked(ArrayList<String> ids) {
                        // For example, [u1, u2] becomes "u1,u2", and an empty list becomes "".
                        listener.onPicked(TextUtils.join(",", ids));
                    }

                    public void onDismiss() {
                        listener.onDismiss();
                    }

                    public void onInviteSent(ArrayList<String> ids) {
                        listener.onInvite(TextUtils.join(",", ids));
                    }
                });
    }
}
