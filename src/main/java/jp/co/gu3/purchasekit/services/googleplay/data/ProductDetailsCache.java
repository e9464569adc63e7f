/*
 * Keeps a process-wide map from product ID to ProductDetails, shared through static methods. Every
 * method locks the same map, so calls from different threads don't interleave. putAll replaces any
 * earlier entry that has the same product ID.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ProductDetailsCache {
    private static final HashMap<String, ProductDetails> productsWithProductDetails =
            new HashMap<String, ProductDetails>();

    public static void clear() {
        synchronized (productsWithProductDetails) {
            productsWithProductDetails.clear();
        }
    }

    /**
     * Returns null for an ID that was never stored or has been cleared.
     */
    public static ProductDetails get(String id) {
        synchronized (productsWithProductDetails) {
            return productsWithProductDetails.get(id);
        }
    }

    public static Collection<ProductDetails> getValues() {
        synchronized (productsWithProductDetails) {
            // Returns a copy taken under the lock, so later cache changes don't show through it.
            return new ArrayList<ProductDetails>(productsWithProductDetails.values());
        }
    }

    /**
     * The whole batch goes in under one lock, so a reader sees none of it or all of it.
     */
    public static void putAll(Collection<ProductDetails> values) {
        synchronized (productsWithProductDetails) {
            for (ProductDetails entry : values) {
                productsWithProductDetails.put(entry.getProductId(), entry);
            }
        }
    }
}
