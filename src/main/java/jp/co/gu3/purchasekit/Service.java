package jp.co.gu3.purchasekit;

/**
 * One market. Each call answers later through the listener it is given, or through
 * PurchaseKit.buyResponseListener and PurchaseKit.consumeFinishedListener.
 */
public interface Service {
	void init(InitializationListener listener);

	void disconnect();

	void getSkuDetails(String[] skuList, OnSkuDetailsResponseListener listener);

	void buy(String sku, String developerPayload);

	void getPurchases();

	void consume(Purchase purchase);

	void restorePurchases();

	interface InitializationListener {
		void onResult(int status);
	}

	interface OnSkuDetailsResponseListener {
		void onResult(int status, MetaProduct meta, Product[] products);
	}

	interface OnBuyResponseListener {
		void onResult(int status, MetaPurchase meta, Purchase[] purchases);
	}

	interface OnConsumeFinishedListener {
		void onFinished(Purchase purchase);
	}
}
