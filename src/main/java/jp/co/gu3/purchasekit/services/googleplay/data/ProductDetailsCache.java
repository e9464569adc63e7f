package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.ProductDetails;

import java.util.Collection;
import java.util.HashMap;

/**
 * Process-wide map from product ID to details; all access holds the map's own lock.
 */
public class ProductDetailsCache {
    private static final HashMap<String, ProductDetails> productsWithProductDetails =
            new HashMap<String, ProductDetails>();

    public static void clear() {
        synchronized (productsWithProductDetails) {
            productsWithProductDetails.clear();
        }
    }

    public static ProductDetails get(String id) {
        synchronized (productsWithProductDetails) {
            return productsWithProductDetails.get(id);
        }
    }

    public static Collection<ProductDetails> getValues() {
        synchronized (productsWithProductDetails) {
            // Returns the map's values view rather than a copy, so later cache changes show
            // through it.
            return productsWithProductDetails.values();
        }
    }

    public static void putAll(Collection<ProductDetails> values) {
        synchronized (productsWithProductDetails) {
            for (ProductDetails entry : values) {
                // A later entry with the same product ID replaces the earlier one.
                productsWithProductDetails.put(entry.getProductId(), entry);
            }
        }
    }
}
