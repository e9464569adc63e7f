/*
 * Wraps one billing library client: it opens the connection, records which product types the
 * device supports, and runs billing tasks once the client is ready. init() makes the first
 * connection and reports success, unavailability or failure to its listener. execute() later runs
 * an IBillingClientTask at once when the client is ready; otherwise it reconnects first, then
 * either runs the task or passes it the failing result. Both paths call initialize() on a
 * successful setup, which fills productTypes and sets the flag that reconnect() checks.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.listener.PurchasesUpdatedListener;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;
import jp.co.gu3.purchasekit.services.googleplay.task.IBillingClientTask;

public class BillingClientHandler {
    /**
     * Assigned only in the constructor, and every connect and task call goes through this one
     * client.
     */
    private BillingClient billingClient = null;
    /**
     * Filled by initialize() with INAPP first, then SUBS only when subscriptions are supported, so
     * it stays empty until a setup succeeds.
     */
    private List<String> productTypes = new ArrayList<String>();
    /**
     * Set by initialize(); it lets a reconnect that succeeds after a failed init() still fill
     * productTypes before running its task.
     */
    private boolean initialized = false;

    BillingClientHandler(Context context) {
        try {
            // Passes the application context rather than the caller's context, and routes purchase
            // updates to a listener given this handler.
            billingClient = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(new PurchasesUpdatedListener(this))
                    .enablePendingPurchases()
                    .build();
        } catch (Exception e) {
            GooglePlayLogUtil.logWarn("java.BillingClientHandler",
                    "BillingClient build failed: " + e.getMessage());
            // The build failure is logged and passed on unchanged, so no half-built handler is
            // returned; the rethrow compiles because the try body throws only unchecked
            // exceptions.
            throw e;
        }
    }

    /**
     * Returns the live list, not a copy, so callers see the types added later by initialize().
     */
    public List<String> getProductTypes() { return productTypes; }

    public void init(Service.InitializationListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            // Ignores any repeat of the setup callback for this connection, so the listener
            // receives one result.
            private boolean isDone = false;
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (isDone) {
                    return;
                }
                switch (result.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        GooglePlayLogUtil.logInfo("java.BillingClientHandler.init",
                                GooglePlayLogUtil.getBillingResultLogMessage(result,
                                        "purchasekit initialize succeeded"));
                        // Runs before the listener hears of success, so productTypes is already
                        // filled when the caller reacts.
                        initialize();
                        listener.onResult(PurchaseKit.RESULT_SUCCEEDED);
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        GooglePlayLogUtil.logWarn("java.BillingClientHandler.init",
                                GooglePlayLogUtil.getBillingResultLogMessage(result,
                                        "billing unavailable"));
                        listener.onResult(PurchaseKit.RESULT_UNAVAILABLED);
                        break;
                    default:
                        GooglePlayLogUtil.logWarn("java.BillingClientHandler.init",
                                GooglePlayLogUtil.getBillingResultLogMessage(result,
                                        "purchasekit initialize failed"));
                        listener.onResult(PurchaseKit.RESULT_FAILED);
                        break;
                }
                isDone = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection starts a reconnect with no task, and that attempt's setup
                // result is discarded.
                reconnect(null);
            }
        });
    }

    /**
     * When the client is not ready, the task waits on a fresh connection and then gets either
     * run() or failed() from this call, not both.
     */
    public void execute(IBillingClientTask task) {
        if (billingClient.isReady()) {
            task.run(this, billingClient);
        } else {
            reconnect(task);
        }
    }

    private void reconnect(IBillingClientTask task) {
        billingClient.startConnection(new BillingClientStateListener() {
            private boolean isDone = false;
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (isDone) {
                    return;
                }
                // Marked done before the null check, so repeat callbacks are ignored even when no
                // task is waiting.
                isDone = true;

                if (task == null) {
                    return;
                }

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Covers the case where init() never got an OK result, so the supported types
                    // are recorded the first time any connection succeeds.
                    if (!initialized) {
                        initialize();
                    }
                    task.run(BillingClientHandler.this, billingClient);
                } else {
                    task.failed(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing implementation
            }
        });
    }

    /**
     * Called only after an OK setup result, from init() or reconnect(). Example: without
     * subscription support productTypes ends as [INAPP]; with it, as [INAPP, SUBS].
     */
    private void initialize() {
        productTypes.add(BillingClient.ProductType.INAPP);

        BillingResult subsSupport = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (subsSupport.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            productTypes.add(BillingClient.ProductType.SUBS);
        }

        // Logs purchase history for the types just recorded, so it must follow both adds.
        GooglePlayLogUtil.logPurchaseHistory(billingClient, getProductTypes());

        initialized = true;
    }
}
