// Stand-in for Google Play's billing service, which can't be had here: a BillingClient that sells
// from StandInCatalog and keeps what it sold. It answers unpaid: a purchase is declined
// (USER_CANCELED) unless a test's own call sets selling. Answers arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.gu3.purchasekit.stubs.StandInCatalog;

public class StandInBillingClient extends BillingClient {
    /** The answer to every connection; OK unless a test sets another. */
    public static int setupResult;
    /** Only a test's own call sets these: a purchase then succeeds, or stays pending. */
    public static boolean selling, pending;
    /** Owned purchases by token, and every purchase made. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static final List<JSONObject> history = new ArrayList<JSONObject>();
    private static StandInBillingClient last;

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    public StandInBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        last = this;
    }

    public static void reset() {
        setupResult = BillingResponseCode.OK;
        selling = false;
        pending = false;
        owned.clear();
        history.clear();
    }

    /** The billing service went away and came back: the kept listener hears both, as a real one does. */
    public static void restartService() {
        BillingClientStateListener kept = last.stateListener;
        last.ready = false;
        kept.onBillingServiceDisconnected();
        post(() -> last.answerSetup(kept));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("stand-in").build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String typeOf(String productId) {
        StandInCatalog.Item item = StandInCatalog.items.get(productId);
        return item == null ? null : item.type;
    }

    private void answerSetup(BillingClientStateListener stateListener) {
        ready = setupResult == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(result(setupResult));
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        post(() -> answerSetup(stateListener));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // This stub reports only SUBSCRIPTIONS as supported, whatever the device; the real client
        // asks the Play Store.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<ProductDetails>();
        for (Object asked : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) asked;
            StandInCatalog.Item item = StandInCatalog.items.get(product.zza());
            if (item != null && item.type.equals(product.zzb())) {
                found.add(unchecked(() -> details(item)));
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    private static ProductDetails details(StandInCatalog.Item item) throws JSONException {
        JSONObject price = new JSONObject().put("priceAmountMicros", item.priceMicros())
                .put("priceCurrencyCode", item.currency).put("formattedPrice", item.formattedPrice());
        // The real client's title adds the app's name in parentheses; this stub adds the package
        // name.
        JSONObject json = new JSONObject().put("productId", item.sku).put("type", item.type)
                .put("name", item.title).put("description", item.description)
                .put("title", item.title + " (" + RuntimeEnvironment.getApplication().getPackageName() + ")");
        if (ProductType.SUBS.equals(item.type)) {
            price.put("billingPeriod", item.period).put("recurrenceMode", 1).put("billingCycleCount", 0);
            json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                    .put("basePlanId", item.sku + "-base").put("offerIdToken", item.sku + "-offer")
                    .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(price))));
        } else {
            json.put("oneTimePurchaseOfferDetails", price);
        }
        return new ProductDetails(json.toString());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product is read and the activity is not used: the real client shows
        // Play's purchase screen on it, while this stub shows nothing.
        String productId = ((BillingFlowParams.ProductDetailsParams) params.zzf().get(0)).zza().getProductId();
        post(() -> {
            for (Purchase purchase : owned.values()) {
                if (purchase.getProducts().contains(productId)) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                    return;
                }
            }
            if (!selling) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = unchecked(() -> purchase(sold(productId)));
            owned.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        // The real client returns an error here when it is not connected; this stub returns OK
        // even before setup has finished or after a failed one, and the outcome comes only through
        // the listener.
        return result(BillingResponseCode.OK);
    }

    /** A pending purchase has no order id yet, as on the real store. */
    private static JSONObject sold(String productId) throws JSONException {
        JSONObject json = new JSONObject()
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", pending ? 4 : 0).put("purchaseToken", UUID.randomUUID().toString())
                .put("quantity", 1).put("acknowledged", false);
        if (!pending) {
            json.put("orderId", "GPA.STANDIN-" + (history.size() + 1));
        }
        history.add(json);
        return json;
    }

    /** Nothing here holds Play's signing key: the SHA-256 of the JSON stands in for the signature. */
    private static String signature(String json) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes()), Base64.NO_WRAP);
    }

    private static Purchase purchase(JSONObject json) throws Exception {
        return new Purchase(json.toString(), signature(json.toString()));
    }

    private static <T> T unchecked(Callable<T> work) {
        try {
            return work.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<Purchase>();
        for (Purchase purchase : owned.values()) {
            if (params.zza().equals(typeOf(purchase.getProducts().get(0)))) {
                found.add(purchase);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> found = new ArrayList<PurchaseHistoryRecord>();
        // The real client gives only the most recent purchase of each product; this stub gives
        // every purchase it recorded of the type, pending ones and repeats included, oldest first.
        for (JSONObject json : history) {
            if (params.zza().equals(typeOf(json.optString("productId")))) {
                found.add(unchecked(() -> new PurchaseHistoryRecord(json.toString(), signature(json.toString()))));
            }
        }
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code = owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onConsumeResponse(result(code), token));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = owned.get(params.getPurchaseToken());
        if (purchase != null) {
            owned.put(purchase.getPurchaseToken(),
                    unchecked(() -> purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true))));
        }
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    // Not called by the library: the stand-in does not serve them.

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
