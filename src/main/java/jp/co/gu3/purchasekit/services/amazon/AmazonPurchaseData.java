/*
 * Wraps Amazon receipts as kit Purchase objects, with the receipt id as the purchase id and the
 * SKU as the product id, and logs each receipt on the way.
 */
package jp.co.gu3.purchasekit.services.amazon;

import com.amazon.device.iap.model.Receipt;

import java.util.List;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.PurchaseKit;

public class AmazonPurchaseData extends Purchase {
	public AmazonPurchaseData(Receipt receipt){
		this.id = receipt.getReceiptId();
		this.productId = receipt.getSku();
	}

	public static Purchase toData(Receipt receipt){
		Delegate.log(PurchaseKit.RESULT_SUCCEEDED, "java.AmazonAppStoreService.AmazonPurchaseData",
				"[-]" + receipt.toString());
		return new AmazonPurchaseData(receipt);
	}

	/**
	 * Keeps the list order; each log line is tagged with the receipt's index, where the
	 * single-receipt form uses "[-]".
	 */
	public static Purchase[] toData(List<Receipt> receiptsData){
		Purchase[] purchases = new Purchase[receiptsData.size()];
		for (int i = 0; i < receiptsData.size(); i++) {
			Receipt r = receiptsData.get(i);
			Delegate.log(PurchaseKit.RESULT_SUCCEEDED, "java.AmazonAppStoreService.AmazonPurchaseData",
					"[" + i + "] " + r.toString());
			purchases[i] = new AmazonPurchaseData(r);
		}
		return purchases;
	}
}
