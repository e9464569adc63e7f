// Stand-in for the Amazon Appstore, which can't be had here: a Robolectric shadow of the SDK's
// PurchasingService that sells from StandInCatalog and keeps the receipts it has not seen
// fulfilled. It answers unpaid: a purchase answers FAILED unless a test's own call sets selling.
// Each call returns a new RequestId and answers the registered listener on the main looper.
package jp.co.gu3.purchasekit.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(value = PurchasingService.class, isInAndroidSdk = false)
public class ShadowPurchasingService {
    /** The Appstore answers FAILED to a product data request of more SKUs than this. */
    static final int MAX_SKUS = 100;

    public static String userId, marketplace;
    /** Receipts in one page of purchase updates. */
    public static int pageSize;
    /** Only a test's own call sets these: purchases then succeed, or the next product data requests fail. */
    public static boolean selling;
    public static int failingProductRequests;

    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static int nextPage;
    private static PurchasingListener listener;

    public static void reset() {
        userId = "stand-in-user";
        marketplace = "US";
        pageSize = 10;
        selling = false;
        failingProductRequests = 0;
        receipts.clear();
        nextPage = 0;
        listener = null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static UserData userData() {
        return new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        RequestId id = new RequestId();
        UserDataResponse response = new UserDataResponseBuilder().setRequestId(id)
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData()).build();
        post(() -> listener.onUserDataResponse(response));
        return id;
    }

    /** The SKUs in the catalogue come back as products, the others as unavailable SKUs. */
    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<String, Product>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            StandInCatalog.Item item = StandInCatalog.items.get(sku);
            if (item == null) {
                unavailable.add(sku);
            } else {
                products.put(sku, new ProductBuilder().setSku(sku).setProductType(typeOf(item))
                        .setTitle(item.title).setDescription(item.description)
                        .setPrice(item.formattedPrice()).setSmallIconUrl("").build());
            }
        }
        boolean failed = skus.size() > MAX_SKUS || failingProductRequests-- > 0;
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(id)
                .setRequestStatus(failed ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(products).setUnavailableSkus(unavailable).build();
        post(() -> listener.onProductDataResponse(response));
        return id;
    }

    private static ProductType typeOf(StandInCatalog.Item item) {
        return "subs".equals(item.type) ? ProductType.SUBSCRIPTION : ProductType.CONSUMABLE;
    }

    /** The receipts not yet fulfilled, a page at a time; reset starts again from the first. */
    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        int from = reset ? 0 : nextPage;
        nextPage = Math.min(from + pageSize, receipts.size());
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(id)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(userData())
                .setReceipts(new ArrayList<Receipt>(receipts.subList(from, nextPage)))
                .setHasMore(nextPage < receipts.size()).build();
        post(() -> listener.onPurchaseUpdatesResponse(response));
        return id;
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        StandInCatalog.Item item = StandInCatalog.items.get(sku);
        PurchaseResponseBuilder response = new PurchaseResponseBuilder().setRequestId(id).setUserData(userData());
        if (item == null) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
        } else if (receipts.stream().anyMatch(receipt -> receipt.getSku().equals(sku))) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
        } else if (!selling) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        } else {
            Receipt receipt = new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
                    .setProductType(typeOf(item)).setPurchaseDate(new Date()).build();
            receipts.add(receipt);
            response.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        }
        PurchaseResponse built = response.build();
        post(() -> listener.onPurchaseResponse(built));
        return id;
    }

    /** FULFILLED ends the receipt: later purchase updates leave it out. */
    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId));
        }
    }
}
