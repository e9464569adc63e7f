/*
 * Converts billing library ProductDetails into the kit's Product fields. The private constructor
 * copies the id, title, description and type. It then takes price data from the one-time offer for
 * INAPP products, or from the first pricing phase of the first offer for SUBS products. toArray()
 * builds one object per detail, drops subscriptions whose price could not be read, and returns an
 * empty array for null input.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.gu3.purchasekit.Product;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

public class GooglePlayProductData extends Product {
    private static final String TAG = "java.GooglePlayProductData";
    /**
     * Matches a space, a parenthesized part and the end of the string, so "Gold Pack (Sample
     * Game)" becomes "Gold Pack"; a title that doesn't end in ")" is left unchanged.
     */
    private static final Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");

    private GooglePlayProductData(ProductDetails details) {
        id = details.getProductId();
        localizedTitle = titleSuffixRegex.matcher(details.getTitle()).replaceAll("");
        localizedDescription = details.getDescription();
        type = details.getProductType();
        // Types other than INAPP and SUBS match no case, so their price, currency and period
        // fields are not assigned here.
        switch(type) {
            case BillingClient.ProductType.INAPP:
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
                localizedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                // Micros are millionths of the currency unit: 1990000 / 1000000.0 gives 1.99, and
                // dividing by a double literal keeps that fraction.
                price = oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000.0;
                break;
            case BillingClient.ProductType.SUBS:
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    // Only the first offer, and below it that offer's first phase, are read, so
                    // other offers and phases don't affect the stored price.
                    List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
                    if (pricingPhases == null || pricingPhases.isEmpty()) {
                        GooglePlayLogUtil.logWarn(
                                TAG,
                                "pricingPhases is " + (pricingPhases == null ? "null" : "empty") + " - productId: " + id
                        );
                        // Leaves the switch without assigning any price field, which is how
                        // toArray() comes to skip this subscription.
                        break;
                    }

                    ProductDetails.PricingPhase phase = pricingPhases.get(0);
                    localizedPrice = phase.getFormattedPrice();
                    currency = phase.getPriceCurrencyCode();
                    price = phase.getPriceAmountMicros() / 1000000.0;
                    // The billing period comes from the same phase as the price, so both describe
                    // one charge.
                    subscriptionPeriod = phase.getBillingPeriod();
                } else {
                    GooglePlayLogUtil.logWarn(
                            TAG,
                            "subscriptionDetails is " + (subscriptionOfferDetails == null ? "null" : "empty") + " - productId: " + id
                    );
                }
                break;
        }
    }

    /**
     * Products are kept in the collection's iteration order, minus the skipped subscriptions.
     */
    public static GooglePlayProductData[] toArray(Collection<ProductDetails> productDetails) {
        if (productDetails == null) {
            return new GooglePlayProductData[0];
        }

        List<GooglePlayProductData> products = new ArrayList<GooglePlayProductData>();
        for (ProductDetails detail : productDetails) {
            GooglePlayProductData product = new GooglePlayProductData(detail);
            if (BillingClient.ProductType.SUBS.equals(product.type) && product.localizedPrice == null) {
                // サブスクリプションでローカライズ価格がnullの場合はスキップ
                continue;
            }

            products.add(product);
        }
        return products.toArray(new GooglePlayProductData[0]);
    }
}
