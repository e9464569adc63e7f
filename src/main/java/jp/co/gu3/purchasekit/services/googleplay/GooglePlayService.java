/*
 * Connects the Google Play Billing library to the Service interface. init is passed straight to
 * the handler. getSkuDetails, buy, the purchase queries and consume each wrap their work in an
 * IBillingClientTask that the handler either runs with a connected BillingClient or fails. Two
 * static caches link the calls: getSkuDetails fills ProductDetailsCache, which buy and consume
 * read, and queries and flows fill PurchasesCache, which buy checks for pending purchases and
 * consume needs for the token. Purchase outcomes go to PurchaseKit.buyResponseListener rather than
 * to a per-call listener.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.ProductDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.listener.PurchasesUpdatedListener;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;
import jp.co.gu3.purchasekit.services.googleplay.task.IBillingClientTask;

/**
 * Google Play service, the default. Every call but init runs as a task through the one
 * BillingClientHandler.
 */
public class GooglePlayService implements Service {
    private static final String TAG = "java.GooglePlayService";
    /**
     * Created once for each service instance and shared by every call, so all tasks go through the
     * same connection.
     */
    private final BillingClientHandler handler;

    public GooglePlayService(Context context) {
        handler = new BillingClientHandler(context);
    }

    @Override
    public void init(InitializationListener listener) {
        // Unlike every other call, init is not wrapped in a task; the listener is given to the
        // handler directly.
        handler.init(listener);
    }

    /**
     * The handler keeps its one client and reconnects it by itself; an ended client can't be
     * started again, so the connection is left as it is.
     */
    @Override
    public void disconnect() {
    }

    /**
     * One query for each product type; the result is reported once all have answered.
     */
    @Override
    public void getSkuDetails(final String[] skuList, final OnSkuDetailsResponseListener listener) {
        handler.execute(new IBillingClientTask() {
            @Override
            public void run(BillingClientHandler handler, BillingClient billingClient) {
                final List<String> types = handler.getProductTypes();
                final List<ProductDetails> found = new ArrayList<ProductDetails>();
                // These are one-element arrays so the per-type lambdas can update them. All
                // callbacks share them. With types [inapp, subs], the first answer makes answered
                // 1, which is less than 2, so it returns; the second answer makes it 2 and
                // reports.
                final int[] answered = {0};
                final boolean[] failed = {false};
                for (String type : types) {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
                    // Every SKU is asked for under every type in one query per type, so each
                    // product is found under whichever type it really has.
                    for (String sku : skuList) {
                        products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku).setProductType(type).build());
                    }
                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                            (result, details) -> {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    found.addAll(details);
                                } else {
                                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "queryProductDetails failed"));
                                    // The failure is remembered, but counting goes on, so the
                                    // result is still reported exactly once, after the last
                                    // answer.
                                    failed[0] = true;
                                }
                                if (++answered[0] < types.size()) {
                                    return;
                                }
                                // If any type failed, the whole result fails: found is dropped and
                                // the cache is left unchanged.
                                if (failed[0]) {
                                    listener.onResult(PurchaseKit.RESULT_FAILED, null, null);
                                } else {
                                    // The details are cached before the listener is told, so a
                                    // purchase started from the callback already finds them.
                                    ProductDetailsCache.putAll(found);
                                    listener.onResult(PurchaseKit.RESULT_SUCCEEDED, null, GooglePlayProductData.toArray(found));
                                }
                            });
                }
            }

            @Override
            public void failed(BillingResult result) {
                // The handler could not connect, so no query was sent.
                listener.onResult(PurchaseKit.RESULT_FAILED, null, null);
            }
        });
    }

    @Override
    public void buy(final String sku, String developerPayload) {
        handler.execute(new IBillingClientTask() {
            @Override
            public void run(BillingClientHandler handler, BillingClient billingClient) {
                // Details exist only after a successful getSkuDetails for this SKU. Buying before
                // updateProducts, or buying an unknown SKU, reports RESULT_FAILED without opening
                // any flow.
                ProductDetails details = ProductDetailsCache.get(sku);
                if (details == null) {
                    GooglePlayLogUtil.logWarn(TAG, "no product details - productId: " + sku);
                    PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_FAILED, null, null);
                    return;
                }
                com.android.billingclient.api.Purchase owned = PurchasesCache.get(sku);
                // Only a cached PENDING purchase blocks a new buy. An owned, already-purchased
                // product goes on to the billing flow and gets its answer from there.
                if (owned != null && owned.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PENDING) {
                    PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_PENDING_EXISTS, null, null);
                    return;
                }
                BillingFlowParams.ProductDetailsParams.Builder params =
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                // Subscriptions need an offer token, and the first offer's token is used. In-app
                // products are sent without one.
                if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
                    params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                BillingResult result = billingClient.launchBillingFlow(PurchaseKit.getCurrentActivity(),
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                                .build());
                // A failed launch never reaches the flow's listener, so its result is mapped
                // through the same listener with no purchases. Only non-OK codes arrive here, so
                // the listener's OK branch, which loops over the purchases, never sees the null
                // list.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    new PurchasesUpdatedListener(handler).onPurchasesUpdated(result, null);
                }
            }

            @Override
            public void failed(BillingResult result) {
                PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_FAILED, null, null);
            }
        });
    }

    @Override
    public void getPurchases() {
        queryPurchases(false);
    }

    @Override
    public void restorePurchases() {
        queryPurchases(true);
    }

    /**
     * Owned purchases of every product type go to the cache, then the purchased ones are reported.
     * With none, a restore reports RESULT_RESTORE_EMPTY_PRODUCTS and anything else reports nothing.
     */
    private void queryPurchases(final boolean restore) {
        handler.execute(new IBillingClientTask() {
            @Override
            public void run(BillingClientHandler handler, BillingClient billingClient) {
                final List<String> types = handler.getProductTypes();
                // This counter works the same way as the one in getSkuDetails: the report is made
                // only after the last type answers.
                final int[] answered = {0};
                for (String type : types) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(type).build(),
                            (result, purchases) -> {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // A failed type is only logged, not treated as a failure of
                                    // the whole query. The report still covers whatever the other
                                    // types and earlier calls put in the cache.
                                    PurchasesCache.putAll(purchases);
                                } else {
                                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "queryPurchases failed"));
                                }
                                if (++answered[0] < types.size()) {
                                    return;
                                }
                                // The report comes from the whole cache, not from this query
                                // alone. It therefore also includes purchases cached by earlier
                                // buys and queries that are still there.
                                List<com.android.billingclient.api.Purchase> purchased = PurchasesCache.getPurchasedValues();
                                if (!purchased.isEmpty()) {
                                    PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_SUCCEEDED, null,
                                            GooglePlayPurchaseData.toArray(purchased));
                                } else if (restore) {
                                    PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_RESTORE_EMPTY_PRODUCTS, null, null);
                                }
                            });
                }
            }

            @Override
            public void failed(BillingResult result) {
                // A connection failure is only logged; the game gets no report for resume or
                // restore.
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "queryPurchases not connected"));
            }
        });
    }

    /**
     * Consumes the purchase, or acknowledges it when it is a subscription; on success it is
     * forgotten.
     */
    @Override
    public void consume(final Purchase purchase) {
        handler.execute(new IBillingClientTask() {
            @Override
            public void run(BillingClientHandler handler, BillingClient billingClient) {
                // The lookup is by product id, not purchase id, so the cache holds at most one
                // purchase per product, and its token is what gets consumed.
                com.android.billingclient.api.Purchase owned = PurchasesCache.get(purchase.productId);
                if (owned == null) {
                    GooglePlayLogUtil.logWarn(TAG, "no purchase to consume - productId: " + purchase.productId);
                    return;
                }
                ProductDetails details = ProductDetailsCache.get(purchase.productId);
                // A subscription is acknowledged instead of consumed. A product with no cached
                // details falls back to consume.
                if (details != null && BillingClient.ProductType.SUBS.equals(details.getProductType())) {
                    // The acknowledge callback passes only a BillingResult, so finished fits it
                    // directly. The consume callback below also gives a token, which is ignored.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(owned.getPurchaseToken()).build(), this::finished);
                } else {
                    billingClient.consumeAsync(ConsumeParams.newBuilder()
                            .setPurchaseToken(owned.getPurchaseToken()).build(), (result, token) -> finished(result));
                }
            }

            private void finished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The purchase is removed from the cache before the game is told, so a query
                    // started from the callback no longer reports it.
                    PurchasesCache.remove(purchase.productId);
                    PurchaseKit.consumeFinishedListener.onFinished(purchase);
                } else {
                    // On failure, the purchase stays cached and PurchaseKit is not told, so it
                    // still treats the purchase as open.
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "consume failed"));
                }
            }

            @Override
            public void failed(BillingResult result) {
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "consume not connected"));
            }
        });
    }
}
