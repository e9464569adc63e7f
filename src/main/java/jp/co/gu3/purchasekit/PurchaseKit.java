/*
 * Static front end of the purchase kit. It picks a market Service, creating the Google Play one by
 * reflection if none is set, and forwards init, product, purchase, consume and restore calls to
 * it. Results come back through the shared listeners here, which hand them to Delegate and
 * disconnect the service. A purchase sets the isProcessing flag and buyResponseListener clears it,
 * so only one purchase runs at a time. Purchases reported as bought are kept in orderedPurchases
 * by id until a consume finishes them.
 */
package jp.co.gu3.purchasekit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

public class PurchaseKit {
	public final static int RESULT_SUCCEEDED = 0;
	public final static int RESULT_FAILED = 1;
	public final static int RESULT_UNAVAILABLED = 2;
	public final static int RESULT_ALREADY_OWNED = 17;
	public static final int RESULT_DEFERRED = 32;
	public static final int RESULT_PENDING_EXISTS = 34;
	public static final int RESULT_CANCELED = 16;
	
	public static final int RESULT_PENDING = 33;
	
	/**
	 * 復元処理にて権限が付与された商品IDリストが空
	 */
	public static final int RESULT_RESTORE_EMPTY_PRODUCTS = 48;

    /**
     * Set by purchase and cleared by buyResponseListener or unlock; while it is true, purchase
     * refuses new requests.
     */
    protected static boolean isProcessing = false;

	protected static Activity currentActivity = null;

	public static void setCurrentActivity(Activity a) {
		currentActivity = a;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	// Any market service implementing the Service interface can be set,
	// e.g. AmazonAppStoreService or GooglePlayService (the default).

	static Service service = null;

    static void lock() { isProcessing = true; }
    public static void unlock() { isProcessing = false; }

	/**
	 * Loads the class by name and calls its one-argument Context constructor with the stored
	 * activity, which is null if setCurrentActivity was never called. Any failure is logged and
	 * the previous service stays in place.
	 */
	public static void setService(String serviceClassName){
		try{
			Class<?> clazz = Class.forName(serviceClassName);
			Constructor<?> constructor = clazz.getConstructor(Context.class);
			setService((Service)constructor.newInstance(getCurrentActivity()));
		}
		catch(Exception ex){
			Log.e("PurchaseKit","Couldn't set service: " + ex.getMessage());
		}
	}

	public static void setService(Service s) {
		service = s;
	}

	/**
	 * Falls back to the Google Play service on first use; if that reflective setup fails, this
	 * still returns null.
	 */
	public static Service getService(){
		if(service == null){
			setService("jp.co.gu3.purchasekit.services.googleplay.GooglePlayService");
		}
		return service;
	}

	public static void init() {
		init(null);
	}
	/**
	 * With no skuList, a successful init reports success and then asks for existing purchases.
	 * With a skuList, product details are fetched first and passed to skuDetailsResponseListener,
	 * and only after that are success and the purchase query reported. Any failure disconnects and
	 * reports; a failed detail fetch is reported as RESULT_FAILED whatever its own status was.
	 */
	public static void init(final String[] skuList) {
		getService().init(new Service.InitializationListener() {
			@Override
			public void onResult(int status) {
				if (status == RESULT_SUCCEEDED)
					onSucceeded();
				else {
					getService().disconnect();
					Delegate.initResult(status);
				}
			}

			void onSucceeded() {
				if (skuList == null) {
					Delegate.initResult(RESULT_SUCCEEDED);
					Delegate.log(RESULT_SUCCEEDED,
							"java.PurchaseKit.init.onSucceeded",
							"call getPurchases()");
					getService().getPurchases();
				} else {
					getService().getSkuDetails(skuList,
							new Service.OnSkuDetailsResponseListener() {
								@Override
								public void onResult(int status,
										MetaProduct meta, Product[] products) {
									if (status == RESULT_SUCCEEDED) {
										skuDetailsResponseListener.onResult(
												status, meta, products);
										Delegate.initResult(RESULT_SUCCEEDED);
										Delegate.log(
												RESULT_SUCCEEDED,
												"java.PurchaseKit.init.onSucceeded.getSkuDetails.onResult",
												"call getPurchases()");
										getService().getPurchases();
									} else {
										getService().disconnect();
										Delegate.initResult(RESULT_FAILED);
									}
								}
							});
				}
			}
		});
	}

	/**
	 * Shared by updateProducts and the init path: it disconnects, then hands the result to
	 * Delegate.updateProductResult.
	 */
	private final static Service.OnSkuDetailsResponseListener skuDetailsResponseListener = new Service.OnSkuDetailsResponseListener() {
		@Override
		public void onResult(int status, MetaProduct meta, Product[] products) {
			getService().disconnect();
			Delegate.updateProductResult(status, meta, products);
		}
    };

	public static void updateProducts(String[] skuList){
		getService().getSkuDetails(skuList, skuDetailsResponseListener);
	}
	
	 public static void resume(){
		 getService().getPurchases();
	 }

	/**
	 * Bought or restored purchases keyed by purchase id; consume looks them up here and
	 * consumeFinishedListener removes them.
	 */
	final static ConcurrentHashMap<String, Purchase> orderedPurchases = new ConcurrentHashMap<String, Purchase>();

	/**
	 * Also receives the results of getPurchases, not only of buy. The purchases array is read only
	 * on success, because failure reports can carry a null array. The lock is cleared on every
	 * call.
	 */
	public static final Service.OnBuyResponseListener buyResponseListener = new Service.OnBuyResponseListener() {
		@Override
		public void onResult(int status, MetaPurchase meta, Purchase[] purchases) {
			if (status == RESULT_SUCCEEDED) {
				for (int i = 0; i < purchases.length; i++) {
					Purchase p = purchases[i];
					orderedPurchases.put(p.id, p);
					Delegate.log(RESULT_SUCCEEDED,
							"java.PurchaseKit.Service.OnBuyResponseListener.onResult",
							"productId:" + p.productId + ",id:" + p.id);
				}
			} else {
				Delegate.log(RESULT_SUCCEEDED,
						"java.PurchaseKit.Service.OnBuyResponseListener.onResult",
						"failed status: " + status);
			}
			Delegate.purchaseResult(status, meta, purchases);
			getService().disconnect();
            unlock();
		}
	};

	public static final Service.OnConsumeFinishedListener consumeFinishedListener = new Service.OnConsumeFinishedListener() {
		@Override
		public void onFinished(Purchase purchase) {
			getService().disconnect();
			orderedPurchases.remove(purchase.id);
		}
	};

    /**
     * Returns false without calling the service while an earlier purchase is still in progress.
     */
    public static boolean purchase(String sku, String developerPayload) {
        if (isProcessing) return false;
        lock();
        getService().buy(sku, developerPayload);
        return true;
    }

    /**
     * Ids that are not in orderedPurchases are ignored without any report.
     */
    public static void consume(String id) {
		if (orderedPurchases.containsKey(id)) {
			Purchase purchase = orderedPurchases.get(id);
			getService().consume(purchase);
		}
	}
	 
	 public static void restore(){
		 getService().restorePurchases();
	 }
}
