/*
 * Converts Amazon product records into the kit's Product type, adding a numeric price parsed from
 * the localized price string and a currency code derived from the marketplace.
 */
package jp.co.gu3.purchasekit.services.amazon;

import java.util.Collection;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.Product;
import jp.co.gu3.purchasekit.PurchaseKit;

/**
 * Productを変換
 * @see Product
 */
public class AmazonProductData extends Product {

	public AmazonProductData(String currency, com.amazon.device.iap.model.Product product) {
		id = product.getSku();
		localizedTitle = product.getTitle();
		localizedDescription = product.getDescription();
		localizedPrice = product.getPrice();
		this.currency = currency;
		price = getPrice(localizedPrice);
	}

	static final Pattern regex = Pattern.compile("[0-9,]+(?:\\.[0-9]+)?");
	/**
	 * Takes the first run of digits and commas with an optional decimal part, then drops the
	 * commas: "¥1,200" gives 1200.0 and "$0.99" gives 0.99. A string with no digits gives 0.
	 */
	static double getPrice(String localizedPrice) {
		final Matcher matcher = regex.matcher(localizedPrice);
		if (matcher.find()) {
			String strPrice = matcher.group(0).replace(",", "");
			return Double.parseDouble(strPrice);
		}
		return 0;
	}

	/**
	 * Treats the marketplace as a country code, so "US" yields USD; an unsupported country is
	 * logged and gives null, which then becomes the currency of every product in the batch.
	 */
	static String getCurrencyCode(String marketPlace) {
		try {
			Locale loc = new Locale("", marketPlace);
			Currency c = Currency.getInstance(loc);
			return c.getCurrencyCode();
		} catch (java.lang.IllegalArgumentException e) {
			Delegate.log(PurchaseKit.RESULT_FAILED,
					"java.AmazonAppStoreService.AmazonProductData.getCurrencyCode",
					"locale's country: " + marketPlace
							+ " is not a supported ISO 3166 country. ");
			return null;
		}
	}

	static public Product[] toData(String marketplace, Collection<com.amazon.device.iap.model.Product> rawProducts){
		String currencyCode = getCurrencyCode(marketplace);
		com.amazon.device.iap.model.Product[] rawProductArray = rawProducts.toArray(new com.amazon.device.iap.model.Product[rawProducts.size()]);
		Product[] products = new Product[rawProductArray.length];
		for (int i = 0; i < rawProductArray.length; i++) {
			products[i] = new AmazonProductData(currencyCode, rawProductArray[i]);
		}
		return products;
	}
}
