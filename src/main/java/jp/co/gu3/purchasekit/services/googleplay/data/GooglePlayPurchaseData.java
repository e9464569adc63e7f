/*
 * Converts billing library Purchase objects into the kit's Purchase fields. The constructor uses
 * the order ID as id, falling back to an MD5 hex digest of the purchase token when the order ID is
 * null or empty. It copies the first product ID, the Base64-encoded original JSON and the
 * signature. toArray() keeps only purchases that got a product ID, and returns an empty array for
 * null input.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

public class GooglePlayPurchaseData extends Purchase {
    private static final String TAG = "java.GooglePlayPurchaseData";

    private GooglePlayPurchaseData(com.android.billingclient.api.Purchase purchase) {
        id = purchase.getOrderId();
        if (id == null || id.length() == 0) {
            // The digest depends only on the token, so the same token yields the same id each
            // time.
            id = getHash(purchase.getPurchaseToken());
        }

        List<String> productIds = purchase.getProducts();
        if (productIds.isEmpty()) {
            GooglePlayLogUtil.logWarn(
                    TAG,
                    "products is empty - orderId: " + id
            );
        } else {
            productId = productIds.get(0);
            // NO_WRAP keeps the Base64 output as one line with no line breaks.
            data0 = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
            data1 = purchase.getSignature();
        }
    }

    /**
     * Writes each digest byte as exactly two lowercase hex digits.
     */
    private String getHash(String val) {
        byte[] buffer = null;
        try {
            buffer = MessageDigest.getInstance("MD5").digest(val.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        StringBuilder builder = new StringBuilder(buffer.length * 2);
        int l = 0;
        for (int i = 0; i < buffer.length; i += 1) {
            // Masking turns the signed byte into 0 to 255, so byte -1 becomes 255 and prints as
            // "ff".
            l = buffer[i] & 0xff;
            // toHexString gives one digit below 16, so 10 is padded to "0a".
            if (l < 16) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(l));
        }
        return builder.toString();
    }

    public static GooglePlayPurchaseData[] toArray(Collection<com.android.billingclient.api.Purchase> purchases) {
        if (purchases == null) {
            return new GooglePlayPurchaseData[0];
        }

        List<GooglePlayPurchaseData> ret = new ArrayList<GooglePlayPurchaseData>();
        for (com.android.billingclient.api.Purchase entry : purchases) {
            GooglePlayPurchaseData p = new GooglePlayPurchaseData(entry);
            if (p.productId == null) {
                // Skip purchases without a product ID.
                continue;
            }

            ret.add(p);
        }
        return ret.toArray(new GooglePlayPurchaseData[0]);
    }
}
