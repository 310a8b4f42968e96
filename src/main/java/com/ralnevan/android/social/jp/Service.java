package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

/**
 * JpService service public interface is all static.
 */
public final class Service {
    /**
     * document_type is sent as the ordinal (LEGAL 0, AGREEMENT 1, CONTACT 2), so the order of
     * these constants is part of the request format.
     */
    public enum DocumentType {
        LEGAL, AGREEMENT, CONTACT
    };

    /**
     * Callback when openDocument() is called
     */
    public interface OnDialogComplete {
        /**
         * User dismissed the dialog.
         */
        public void onDismiss();
    }

    /**
     * Open Document Dialog.
     * 
     * @param documentType
     *            The type of the document to be opened
     * @param onDialogComplete
     *            The callback to report the status of the dialog
     */
    public static void openDocument(DocumentType documentType,
            final OnDialogComplete onDialogComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onDialogComplete);

        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            // In Korea the request goes to the KR namespace with the same method id.
            // Platform.isKorea is read on each call.
            js.put("namespace", Platform.isKorea() ? "Social.KR.Service" : "Social.JP.Service");
            js.put("method", JNIProxy.SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal());
            js.put("document_type", documentType.ordinal());
            Logger.verbose("JP::Service", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("JP::Service", "json serialize error:", ex);
        }
    }
}
