/*
 * Tests GooglePlayService through PurchaseKit, with StandInBillingClient fields (selling, pending,
 * setupResult) deciding how billing answers. It also tests the product and purchase data
 * converters directly with hand-built library objects. ProductDetailsCache and PurchasesCache are
 * static, so tests remove or clear entries to force fresh fetches.
 */
package jp.co.gu3.purchasekit;

import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.StandInBillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.ProductDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GooglePlayServiceTest extends StoreTestBase {
	/**
	 * data0 holds Base64 text of the purchase JSON. Decoding it lets tests read orderId, productId
	 * and acknowledged.
	 */
	private static JSONObject data0(Purchase purchase) throws Exception {
		return new JSONObject(new String(Base64.decode(purchase.data0, Base64.DEFAULT)));
	}

	@Test
	public void initReportsThenFetchesOwnedPurchasesAndLogsHistory() {
		StandInBillingClient.selling = true;
		start(GOOGLE_PLAY);
		buy("coins");
		// Removing the cached purchase and setting the service again makes init's purchase query
		// fetch it from billing rather than find it cached.
		PurchasesCache.remove("coins");
		PurchaseKit.setService(GOOGLE_PLAY);
		events.clear();
		PurchaseKit.init();
		idle();
		assertEquals(Arrays.asList("init 0", "purchase 0"), events);
		assertEquals("coins", purchases[0].productId);
		assertFalse(ShadowLog.getLogsForTag("java.GooglePlayLogUtil").isEmpty());
	}

	@Test
	public void setupFailuresReportUnavailableOrFailed() {
		PurchaseKit.setService(GOOGLE_PLAY);
		// The two setup failures give two different init statuses, in this order.
		StandInBillingClient.setupResult = BillingResponseCode.BILLING_UNAVAILABLE;
		PurchaseKit.init();
		idle();
		StandInBillingClient.setupResult = BillingResponseCode.ERROR;
		PurchaseKit.init();
		idle();
		assertEquals(Arrays.asList("init 2", "init 1"), events);
	}

	@Test
	public void onlyTheFirstSetupAnswerCounts() {
		PurchaseKit.setService(GOOGLE_PLAY);
		PurchaseKit.init();
		idle();
		StandInBillingClient.setupResult = BillingResponseCode.ERROR;
		// A later setup answer after a successful one must not produce a second init report.
		StandInBillingClient.restartService();
		idle();
		assertEquals(Arrays.asList("init 0"), events);
	}

	@Test
	public void taskAfterFailedSetupFailsOrReconnectsAndRuns() {
		// The first update fails because setup failed; once setup succeeds the handler reconnects,
		// runs the task and returns both products.
		StandInBillingClient.setupResult = BillingResponseCode.ERROR;
		PurchaseKit.setService(GOOGLE_PLAY);
		PurchaseKit.init();
		idle();
		PurchaseKit.updateProducts(SKUS);
		idle();
		StandInBillingClient.setupResult = BillingResponseCode.OK;
		PurchaseKit.updateProducts(SKUS);
		idle();
		assertEquals(Arrays.asList("init 1", "products 1", "products 0"), events);
		assertEquals(2, products.length);
	}

	@Test
	public void initWithSkusReportsProductsBeforeInit() {
		PurchaseKit.setService(GOOGLE_PLAY);
		PurchaseKit.init(SKUS);
		idle();
		assertEquals(Arrays.asList("products 0", "init 0"), events);
	}

	@Test
	public void updateProductsGivesTitlesPricesAndPeriods() {
		// The numbers checked here are coins (inapp, 1299.99 USD, shown as "$1,299.99") and vip
		// (4.99 with period P1W). The cache is cleared after the check so no details leak into
		// later tests.
		start(GOOGLE_PLAY);
		PurchaseKit.updateProducts(SKUS);
		idle();
		assertEquals(Arrays.asList("products 0"), events);
		Product coins = products[0], vip = products[1];
		assertEquals("Coins", coins.localizedTitle);
		assertEquals(1299.99, coins.price, 0);
		assertEquals("$1,299.99", coins.localizedPrice);
		assertEquals("USD", coins.currency);
		assertEquals("inapp", coins.type);
		assertEquals(4.99, vip.price, 0);
		assertEquals("P1W", vip.subscriptionPeriod);
		Collection<ProductDetails> cached = ProductDetailsCache.getValues();
		ProductDetailsCache.clear();
		assertEquals(2, cached.size());
	}

	@Test
	public void subscriptionPriceComesFromTheFirstPhaseAndOneWithoutIsLeftOut() throws Exception {
		// ProductDetails is built through its private String constructor by reflection, from
		// single-quoted JSON.
		Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
		details.setAccessible(true);
		String subs = "{'productId':'%s','type':'subs','title':'%s (Game)','description':'d'%s}";
		String offer = ",'subscriptionOfferDetails':[{'offerIdToken':'t','basePlanId':'b','offerTags':[],'pricingPhases':[%s]}]";
		String phase = "{'priceAmountMicros':%d,'priceCurrencyCode':'JPY','formattedPrice':'p','billingPeriod':'%s','recurrenceMode':1}";
		GooglePlayProductData[] data = GooglePlayProductData.toArray(Arrays.asList(
				details.newInstance(String.format(subs, "none", "None", "")),
				details.newInstance(String.format(subs, "empty", "Empty", String.format(offer, ""))),
				details.newInstance(String.format(subs, "kept", "Kept (a) (b)", String.format(offer,
						String.format(phase, 990000, "P1W") + "," + String.format(phase, 4990000, "P1M"))))));
		// Only "kept" has pricing phases, so the other two are dropped. Its title "Kept (a) (b)
		// (Game)" is expected as "Kept". 990000 micros give 0.99, and the first phase's P1W wins
		// over the second phase's P1M.
		assertEquals(1, data.length);
		assertEquals("Kept", data[0].localizedTitle);
		assertEquals(0.99, data[0].price, 0);
		assertEquals("P1W", data[0].subscriptionPeriod);
	}

	@Test
	public void purchaseGivesOrderIdJsonAndSignature() throws Exception {
		start(GOOGLE_PLAY);
		StandInBillingClient.selling = true;
		Purchase purchase = buy("coins");
		assertEquals(Arrays.asList("purchase 0"), events);
		assertEquals("coins", purchase.productId);
		// The purchase id must equal the orderId inside the decoded JSON.
		assertEquals(data0(purchase).getString("orderId"), purchase.id);
		assertEquals("coins", data0(purchase).getString("productId"));
		assertNotNull(purchase.data1);
	}

	@Test
	public void purchaseCanceledOwnedPendingOrWithoutDetails() {
		start(GOOGLE_PLAY);
		// Six buys give six events in call order. The first is made with selling off. The second
		// succeeds. The third repeats coins, now owned. Two vip buys follow with pending on, and
		// the second one meets the cached PENDING purchase. The last is an unknown product, whose
		// missing details fail inside buy.
		buy("coins");
		StandInBillingClient.selling = true;
		buy("coins");
		buy("coins");
		StandInBillingClient.pending = true;
		buy("vip");
		buy("vip");
		buy("unknown");
		assertEquals(Arrays.asList("purchase 16", "purchase 0", "purchase 17", "purchase 33", "purchase 34", "purchase 1"), events);
	}

	@Test
	public void purchaseWithoutOrderIdGetsTheTokensMd5AndOneWithoutProductsIsDropped() throws Exception {
		// The first purchase has no orderId, so its id comes from its token. The second has no
		// productId and is dropped.
		GooglePlayPurchaseData[] data = GooglePlayPurchaseData.toArray(Arrays.asList(
				new com.android.billingclient.api.Purchase("{'productId':'coins','purchaseToken':'token'}", "s"),
				new com.android.billingclient.api.Purchase("{'purchaseToken':'other'}", "s")));
		assertEquals(1, data.length);
		assertEquals("94a08da1fecbb6e8b46990538c7b50b2", data[0].id);
	}

	@Test
	public void consumeConsumesOrAcknowledgesAndForgets() throws Exception {
		start(GOOGLE_PLAY);
		StandInBillingClient.selling = true;
		String coins = buy("coins").id, vip = buy("vip").id;
		// Consuming an id that matches no purchase leaves both purchases in orderedPurchases.
		PurchaseKit.consume("unknown");
		assertEquals(2, PurchaseKit.orderedPurchases.size());
		PurchaseKit.consume(coins);
		PurchaseKit.consume(vip);
		idle();
		assertTrue(PurchaseKit.orderedPurchases.isEmpty());
		events.clear();
		// coins was consumed and is gone. vip is a subscription, so it was only acknowledged and
		// resume reports it again, with acknowledged set.
		PurchaseKit.resume();
		idle();
		assertEquals(Arrays.asList("purchase 0"), events);
		assertEquals("vip", purchases[0].productId);
		assertTrue(data0(purchases[0]).getBoolean("acknowledged"));
		assertEquals(1, purchases.length);
	}

	@Test
	public void resumeReportsOwnedPurchasesOrNothing() {
		start(GOOGLE_PLAY);
		// With nothing owned, resume reports nothing at all.
		PurchaseKit.resume();
		idle();
		assertEquals(Collections.emptyList(), events);
		StandInBillingClient.selling = true;
		buy("coins");
		// After the cache entry is removed, resume fetches the purchase again, so the buy and the
		// resume each add a success.
		PurchasesCache.remove("coins");
		PurchaseKit.resume();
		idle();
		assertEquals(Arrays.asList("purchase 0", "purchase 0"), events);
		assertEquals("coins", purchases[0].productId);
	}

	@Test
	public void restoreReportsOwnedPurchasesOrEmpty() {
		start(GOOGLE_PLAY);
		// A restore with nothing owned gives its own empty status. After a buy, the restore
		// reports success like the buy itself.
		PurchaseKit.restore();
		idle();
		StandInBillingClient.selling = true;
		buy("coins");
		PurchaseKit.restore();
		idle();
		assertEquals(Arrays.asList("purchase 48", "purchase 0", "purchase 0"), events);
	}
}
