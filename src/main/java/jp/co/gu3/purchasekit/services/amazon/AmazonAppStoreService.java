/*
 * Adapts the Amazon in-app purchasing API to the kit's Service interface. The constructor
 * registers this object as the PurchasingListener, so Amazon responses arrive in the callbacks at
 * the bottom. Requests for user data, product data and purchase updates are paired with a Task in
 * TaskManager under their RequestId, and the matching callback runs that task. Purchase responses
 * skip TaskManager and go straight to PurchaseKit.buyResponseListener. init succeeds at once,
 * while disconnect and restorePurchases do nothing.
 */
package jp.co.gu3.purchasekit.services.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.MetaPurchase;
import jp.co.gu3.purchasekit.Product;
import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.Service;

public class AmazonAppStoreService implements PurchasingListener, Service {
	/**
	 * Maximum number of SKUs per product-data request; AmazonProductCaller splits longer lists
	 * into batches of this size.
	 */
	private static final int PRODUCT_SPLIT_COUNT = 100;

	public AmazonAppStoreService(Context context){
		PurchasingService.registerListener(context.getApplicationContext(), this);
	}

	@Override
	public void init(InitializationListener listener) {
		Delegate.log(PurchaseKit.RESULT_SUCCEEDED, "java.AmazonAppStoreService.init",
				"success");
		listener.onResult(PurchaseKit.RESULT_SUCCEEDED);
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void getSkuDetails(final String[] skuList, final OnSkuDetailsResponseListener listener) {
		// The marketplace in the user data decides the currency code, so product data is requested
		// only after the user-data request succeeds.
		TaskManager.add(PurchasingService.getUserData(), new Task() {
			@Override
			public void exec(Task t, RequestId id, Object response) {
				UserDataResponse r = (UserDataResponse)response;
				if (r.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
					final String marketPlace = r.getUserData().getMarketplace();
					final AmazonProductCaller caller = new AmazonProductCaller(skuList, marketPlace, PRODUCT_SPLIT_COUNT, new AmazonProductCaller.FinishCallback() {
						@Override
						public void finishGetProduct( Product[] products) {
							// A null array means at least one batch failed, and it is reported as
							// RESULT_FAILED.
							if (products != null) {
								listener.onResult(PurchaseKit.RESULT_SUCCEEDED, null, products);
							} else {
								listener.onResult(PurchaseKit.RESULT_FAILED, null, null);
							}
						}
					});
					caller.run();
				} else {
					// A failed user-data request fails the whole lookup without requesting any
					// product data.
					Delegate.log(PurchaseKit.RESULT_FAILED, 
							"java.AmazonAppStoreService.getUserData",
							"failed - RequestId: " + id.toString()
							+ ", UserDataResponseStatus: "
							+ r.getRequestStatus().toString());
					listener.onResult(PurchaseKit.RESULT_FAILED, null, null);
				}
			}
		});
	}

	@Override
	public void buy(String sku, String developerPayload) {
		Delegate.log(PurchaseKit.RESULT_SUCCEEDED, "java.AmazonAppStoreService.buy",
				"call - productId: " + sku);
		// The outcome does not come back here; it arrives later in onPurchaseResponse.
		RequestId requestId = PurchasingService.purchase(sku);
		Delegate.log(PurchaseKit.RESULT_SUCCEEDED, "java.AmazonAppStoreService.buy",
				"called - productId: " + sku + ", requestId: "
						+ requestId.toString());
	}

	@Override
	public void getPurchases() {
		// Collects receipts across pages; the task below closes over it, so each getPurchases call
		// has its own list.
		final ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();

		// Passing true asks Amazon for the full purchase history rather than only the changes
		// since the last query.
		RequestId requestId = PurchasingService.getPurchaseUpdates(true);
		Delegate.log(PurchaseKit.RESULT_SUCCEEDED, "java.AmazonAppStoreService.getPurchases",	"called - RequestId: " + requestId.toString());
		TaskManager.add(requestId, new Task() {
			@Override
			public void exec(Task task, RequestId requestId, Object response) {
				PurchaseUpdatesResponse purchasesResponse = (PurchaseUpdatesResponse) response;
				if (purchasesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
					Collections.addAll(purchaseList,AmazonPurchaseData.toData(purchasesResponse.getReceipts()));
					if (purchasesResponse.hasMore()) {
						// More pages remain, so the same task is registered again under the id of
						// the follow-up request, which continues from the previous page.
						TaskManager.add(PurchasingService.getPurchaseUpdates(false), task);
					} else {
						//全部の更新を取得
						int size = purchaseList.size();
						// When no receipts came back at all, nothing is reported to the listener.
						if (size > 0) {
							MetaPurchase meta = new MetaPurchase();
							// The Amazon user id reaches the listener in data0.
							meta.data0 = purchasesResponse.getUserData().getUserId();
							PurchaseKit.buyResponseListener.onResult(
									PurchaseKit.RESULT_SUCCEEDED,
									meta,
									purchaseList.toArray(new Purchase[size]));
						}
					}
				}
				else{
					Delegate.log(PurchaseKit.RESULT_FAILED,
							"java.AmazonAppStoreService.getPurchases",
							"failed - RequestId: " + requestId.toString()
							+ ", PurchaseUpdatesResponseStatus: "
							+ purchasesResponse.getRequestStatus().toString());
				}
			}
		});
	}

	@Override
	public void consume(Purchase purchase) {
		String receiptId = purchase.id;
		Delegate.log(PurchaseKit.RESULT_SUCCEEDED,
				"java.AmazonAppStoreService.consume",
				"notifyFulfillment call - receiptId: " + receiptId);		
		// Completion is reported at once, without waiting for any Amazon response, and this
		// removes the purchase from PurchaseKit.orderedPurchases.
		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		PurchaseKit.consumeFinishedListener.onFinished(purchase);
	}

	@Override
	public void restorePurchases() {
	}

	// [START] PurchasingListener

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// TaskManager.exec throws when no task holds this request id; the error is only logged, so
		// the response is dropped.
		try {
			TaskManager.exec(response.getRequestId(), response);
		} catch (Exception error) {
			Delegate.log(PurchaseKit.RESULT_FAILED,
					"java.AmazonAppStoreService.onUserDataResponse",
					error.getMessage());
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		try {
			// Same dispatch as onUserDataResponse; here the task is one batch of an
			// AmazonProductCaller.
			TaskManager.exec(response.getRequestId(), response);
		} catch (Exception error) {
			Delegate.log(PurchaseKit.RESULT_FAILED,
					"java.AmazonAppStoreService.onProductDataResponse",
					error.getMessage());
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		try {
			// Each page of a getPurchases query arrives here and runs the paging task.
			TaskManager.exec(response.getRequestId(), response);
		} catch (Exception error) {
			Delegate.log(PurchaseKit.RESULT_FAILED,
					"java.AmazonAppStoreService.onPurchaseUpdatesResponse",
					error.getMessage());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String reqId = response.getRequestId().toString();
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			Delegate.log(
					PurchaseKit.RESULT_SUCCEEDED,
					"java.AmazonAppStoreService.onPurchasesResponse",
					"succeeded - RequestId: " + reqId);

			// A successful response carries one receipt, which is passed on as a single-element
			// array.
			Purchase data = AmazonPurchaseData.toData(response.getReceipt());
			MetaPurchase meta = new MetaPurchase();
			meta.data0 = response.getUserData().getUserId();
			PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_SUCCEEDED,
					meta, new Purchase[] { data });
			break;
		case ALREADY_PURCHASED:
			Delegate.log(PurchaseKit.RESULT_SUCCEEDED,
					"java.AmazonAppStoreService.onPurchasesResponse",
					"already owned - RequestId: " + reqId);
			// Every other status below is reported as RESULT_FAILED.
			PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_ALREADY_OWNED,
					null, null);
			break;
		default:
			Delegate.log(PurchaseKit.RESULT_FAILED,
					"java.AmazonAppStoreService.onPurchasesResponse",
					"failed - RequestId: " + reqId
							+ ", PurchaseResponseStatus: "
							+ response.getRequestStatus());
			PurchaseKit.buyResponseListener.onResult(PurchaseKit.RESULT_FAILED,
					null, null);
			break;
		}
	}
	// [END] PurchasingListener
}
