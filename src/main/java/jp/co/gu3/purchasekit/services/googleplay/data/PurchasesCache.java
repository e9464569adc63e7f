/*
 * Keeps a process-wide map from product ID to billing library Purchase, locking the map itself on
 * each access. putAll indexes each purchase by its first product ID and skips any purchase that
 * has none. getPurchasedValues returns a new list of only the purchases in the purchased state.
 * remove drops one product's entry.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

public class PurchasesCache {
    private static final String TAG = "java.PurchasesCache";
    private static final HashMap<String, Purchase> productsWithPurchases = new HashMap<String, Purchase>();

    public static Purchase get(String productId) {
        synchronized (productsWithPurchases) {
            return productsWithPurchases.get(productId);
        }
    }

    /**
     * Purchases in any other state are left out, and callers can change the returned list without
     * touching the cache.
     */
    public static List<Purchase> getPurchasedValues() {
        synchronized (productsWithPurchases) {
            List<Purchase> purchases = new ArrayList<Purchase>();
            for (Purchase purchase : productsWithPurchases.values()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchases.add(purchase);
                }
            }
            return purchases;
        }
    }

    public static void putAll(Collection<Purchase> purchases) {
        synchronized (productsWithPurchases) {
            for (Purchase entry : purchases) {
                List<String> productIds = entry.getProducts();
                // A purchase with no product ID has no key, so it is logged and not stored.
                if (productIds.isEmpty()) {
                    GooglePlayLogUtil.logWarn(
                            TAG,
                            "products is empty - orderId: " + entry.getOrderId()
                    );
                    continue;
                }
                // Only the first ID becomes the key; the other IDs are logged but not indexed, so
                // get() on them finds nothing from this purchase.
                if (productIds.size() > 1) {
                    GooglePlayLogUtil.logWarn(
                            TAG,
                            "products is more than one - orderIds: " + TextUtils.join(", ", productIds)
                    );
                }
                // A later purchase for the same product replaces the earlier entry.
                productsWithPurchases.put(productIds.get(0), entry);
            }
        }
    }

    /**
     * Removing an ID that isn't stored leaves the map unchanged.
     */
    public static void remove(String productId) {
        synchronized (productsWithPurchases) {
            productsWithPurchases.remove(productId);
        }
    }
}
