/*
 * Holds the constants of the market's in-app billing protocol: the billing service's package and
 * binding action, the broadcast actions and their extras, the request names, and the keys of
 * request and response bundles. The two enums turn the integers the market sends into named
 * values. Anything out of range falls back to an error or canceled value, so callers never meet an
 * index exception.
 */
package com.ralnevan.android.iab;

/**
 * Names and codes of version 2 of the market's in-app billing protocol.
 */
public final class Consts {

    /** Response codes the market returns for a request, in the protocol's order. */
    public enum ResponseCode {
        /**
         * The position of each constant is its protocol code, so RESULT_OK is 0 and
         * RESULT_ITEM_UNAVAILABLE is 4. Inserting or reordering a constant shifts every code after
         * it.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** An unknown code is RESULT_ERROR. */
        public static ResponseCode valueOf(int code) {
            // This overloads the enum's own valueOf(String). A code of 3 gives
            // RESULT_BILLING_UNAVAILABLE, while -1 or 7 gives RESULT_ERROR instead of throwing.
            ResponseCode[] values = values();
            if (code < 0 || code >= values.length) {
                return RESULT_ERROR;
            }
            return values[code];
        }
    }

    /** States of an order in the signed data, in the protocol's order. */
    public enum PurchaseState {
        /**
         * As with the response codes, order is the protocol value: 0 is PURCHASED, 1 is CANCELED
         * and 2 is REFUNDED.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** An unknown state is CANCELED. */
        public static PurchaseState valueOf(int state) {
            // A state of 3 falls to CANCELED. So does the -1 that PurchaseParser uses for a
            // missing purchaseState, so it is never read as a purchase.
            PurchaseState[] values = values();
            if (state < 0 || state >= values.length) {
                return CANCELED;
            }
            return values[state];
        }
    }

    public static final int API_VERSION = 2;

    public static final String MARKET_PACKAGE = "com.android.vending";
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

    // Broadcasts from the market
    public static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // Extras of those broadcasts
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    // Requests sent through IMarketBillingService.sendBillingRequest
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

    // Keys of the request bundle
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";

    // Keys of the response bundle
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

    private Consts() {
    }
}
