package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;

/**
 * One piece of work on the billing client: run once it is connected, or failed when it could not
 * connect.
 */
public interface IBillingClientTask {
    void run(BillingClientHandler handler, BillingClient billingClient);

    void failed(BillingResult result);
}
