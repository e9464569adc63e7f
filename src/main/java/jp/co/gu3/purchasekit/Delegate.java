package jp.co.gu3.purchasekit;

import android.util.Log;

/**
 * The way results reach the game: the game hands in the Listener that receives them.
 */
public class Delegate {
	public interface Listener {
		void onInitResult(int status);

		void onUpdateProductResult(int status, MetaProduct meta, Product[] products);

		void onPurchaseResult(int status, MetaPurchase meta, Purchase[] purchases);
	}

	private static Listener listener = null;

	public static void setListener(Listener l) {
		listener = l;
	}

	/**
	 * RESULT_SUCCEEDED is written as info, any other status as a warning.
	 */
	public static void log(int status, String tag, String message) {
		if (status == PurchaseKit.RESULT_SUCCEEDED) {
			Log.i(tag, message);
		} else {
			Log.w(tag, message);
		}
	}

	public static void initResult(int status) {
		if (listener != null) listener.onInitResult(status);
	}

	public static void updateProductResult(int status, MetaProduct meta, Product[] products) {
		if (listener != null) listener.onUpdateProductResult(status, meta, products);
	}

	public static void purchaseResult(int status, MetaPurchase meta, Purchase[] purchases) {
		if (listener != null) listener.onPurchaseResult(status, meta, purchases);
	}
}
