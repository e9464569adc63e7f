/*
 * Routes log lines through Delegate.log, picking the level by passing a success or failure status.
 * It also formats a BillingResult into message text. logPurchaseHistory sends one history query
 * per product type and logs each record's JSON as its answer arrives.
 */
package jp.co.gu3.purchasekit.services.googleplay.log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryPurchaseHistoryParams;

import java.util.List;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.PurchaseKit;

/**
 * Logs of the Google Play service, written through Delegate.log.
 */
public class GooglePlayLogUtil {
    private static final String TAG = "java.GooglePlayLogUtil";

    public static void logInfo(String tag, String message) {
        // The status only selects the level: RESULT_SUCCEEDED writes info.
        Delegate.log(PurchaseKit.RESULT_SUCCEEDED, tag, message);
    }

    /**
     * RESULT_FAILED is passed only to get a warning level; nothing is reported to the game.
     */
    public static void logWarn(String tag, String message) {
        Delegate.log(PurchaseKit.RESULT_FAILED, tag, message);
    }

    /**
     * The result is the message followed by " - responseCode: " plus the code and ", debugMessage:
     * " plus the library's text.
     */
    public static String getBillingResultLogMessage(BillingResult result, String message) {
        return message + " - responseCode: " + result.getResponseCode()
                + ", debugMessage: " + result.getDebugMessage();
    }

    /**
     * Logs each purchase history record of each product type.
     */
    public static void logPurchaseHistory(BillingClient billingClient, List<String> productTypes) {
        // type is final so each callback can name the type its answer belongs to.
        for (final String type : productTypes) {
            billingClient.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder().setProductType(type).build(),
                    (result, records) -> {
                        // A null record list is treated as a failure even when the code is OK.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || records == null) {
                            logWarn(TAG, getBillingResultLogMessage(result, "purchase history failed - type: " + type));
                            return;
                        }
                        for (PurchaseHistoryRecord record : records) {
                            logInfo(TAG, "purchase history - type: " + type + ", " + record.getOriginalJson());
                        }
                    });
        }
    }
}
