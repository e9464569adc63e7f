/*
 * Turns a billing result into PurchaseKit.buyResponseListener statuses. On OK it caches every
 * purchase, reports all purchased ones in one success, and then, if any is pending, sends a
 * separate pending report. A single update can therefore give two reports or none. Cancel and
 * already-owned get their own statuses, and every other code fails. GooglePlayService also passes
 * failed launch results through here.
 */
package jp.co.gu3.purchasekit.services.googleplay.listener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * Receives the result of a purchase flow and hands it to PurchaseKit.buyResponseListener.
 */
public class PurchasesUpdatedListener implements com.android.billingclient.api.PurchasesUpdatedListener {
    private static final String TAG = "java.PurchasesUpdatedListener";

    public PurchasesUpdatedListener(BillingClientHandler handler) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Every result is logged at info level, including failures.
        GooglePlayLogUtil.logInfo(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "purchases updated"));
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // Pending purchases are cached too, which is what lets a later buy of the same
                // product see PENDING and refuse it.
                PurchasesCache.putAll(purchases);
                List<Purchase> purchased = new ArrayList<Purchase>();
                boolean pending = false;
                // Purchases in any other state are cached but not reported.
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchased.add(purchase);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        pending = true;
                    }
                }
                if (!purchased.isEmpty()) {
                    PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_SUCCEEDED, null,
                            GooglePlayPurchaseData.toArray(purchased));
                }
                // The pending report comes after the success report, and it carries no purchases.
                if (pending) {
                    PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_PENDING, null, null);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_CANCELED, null, null);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_ALREADY_OWNED, null, null);
                break;
            default:
                PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_FAILED, null, null);
                break;
        }
    }
}
