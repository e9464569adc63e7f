/*
 * Fetches Amazon product data for a SKU list in batches and reports once, after every batch has
 * answered. run splits the list, sends one request per batch and registers a Task for each; each
 * answer bumps a success or failure counter shared by all batches. The callback gets every product
 * when all batches succeeded, or null once all have answered and at least one failed. An instance
 * runs only once.
 */
package jp.co.gu3.purchasekit.services.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.Product;
import jp.co.gu3.purchasekit.PurchaseKit;

/**
 * 商品リクエスト処理を集約させる
 *
 */
public class AmazonProductCaller {

    private String[] skuList;
    /**
     * Filled by each successful batch in the order the answers arrive, not in SKU order.
     */
    private ArrayList<Product> productArrayList = new ArrayList<Product>();
    private FinishCallback finishCallback;
    private int requestSplitCount;
    /**
     * Number of batches sent; both finish checks compare the counters against it.
     */
    private int requestCount;
    private String marketPlace;

    private int successCount = 0;
    private int failCount = 0;

    /**
     * Never reset, so a second run on the same instance returns at once.
     */
    private boolean isRunning = false;

    /**
     *
     * @param skuList 問い合わせたい商品のSKUリスト
     * @param marketPlace 通貨コードの決定に使うマーケットプレイス
     * @param finishCallback 処理毎に異なる結果に対してのコールバック
     * @param requestSplitCount 一度のリクエストで問い合わせる商品数
     */
    public AmazonProductCaller(String[] skuList, String marketPlace, int requestSplitCount,FinishCallback finishCallback) {
        this.skuList = skuList;
        this.marketPlace = marketPlace;
        this.requestSplitCount = requestSplitCount;
        this.finishCallback = finishCallback;
    }

    public void run() {
        //同じインスタンスで複数の処理が動かない様にする。
        if (isRunning) {
            return;
        }
        isRunning = true;

        // Example: 250 SKUs with a split count of 100 give three batches of 100, 100 and 50, so
        // requestCount is 3.
        ArrayList<HashSet<String>> splits = splitSkuList(skuList, requestSplitCount);
        requestCount = splits.size();
        for (HashSet<String> splitSku : splits) {
            TaskManager.add(PurchasingService.getProductData(splitSku), new Task() {
                @Override
                public void exec(Task task, RequestId requestId, Object response) {
                    ProductDataResponse productResponse = (ProductDataResponse) response;
                    if (productResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                        try {
                            //商品データを変換
                            Product[] products = AmazonProductData.toData(
                                    marketPlace,
                                    productResponse.getProductData().values());

                            //ArrayListにまとめる。
                            addProductList(Arrays.asList(products));
                            addSuccessCount();

                        } catch (Exception e) {
                            addFailCount();
                            Delegate.log(PurchaseKit.RESULT_FAILED, "java.AmazonAppStoreService.getSkuDetails",
                                    e.getMessage());
                        }
                    } else {
                        Delegate.log(PurchaseKit.RESULT_FAILED, "java.AmazonAppStoreService.getSkuDetails",
                                "failed - RequestId: " + requestId.toString() + ", ProductDataResponse: "
                                        + productResponse.getRequestStatus().toString());
                        addFailCount();

                    }

                    //全ての処理終了している場合のみコールバック
                    if (isSuccess()) {
                        finishCallback.finishGetProduct(getProductArray());
                    } else if (isFail()) {
                        finishCallback.finishGetProduct(null);
                    }
                }
            });
        }
    }

    private void addSuccessCount() {
        this.successCount++;
    }

    private void addFailCount() {
        this.failCount++;
    }

    private void addProductList(Collection<Product> list) {
        this.productArrayList.addAll(list);
    }

    private Product[] getProductArray() {
        return this.productArrayList.toArray(new Product[this.productArrayList.size()]);
    }

    private boolean isSuccess() {
        return this.successCount == requestCount;
    }

    private boolean isFail() {
        return (this.successCount + this.failCount) == requestCount;
    }

    /**
     * Duplicates collapse inside a batch, and a batch closes when it holds splitCount distinct
     * SKUs. Example: a, a, b with splitCount 2 give one batch {a, b}.
     */
    private static ArrayList<HashSet<String>> splitSkuList(String[] skus,int splitCount){
        ArrayList<HashSet<String>> list = new ArrayList<HashSet<String>>();
        HashSet<String> products = new HashSet<String>();
        for (int i = 0;i<skus.length;i++) {
            products.add(skus[i]);
            if(products.size() == splitCount){
                list.add(products);
                products = new HashSet<String>();
            }
        }
        if(products.size()>0){
            list.add(products);
        }
        return list;

    }

    public interface FinishCallback {
        void finishGetProduct(Product[] products);
    }
}
