/*
 * Tests the Amazon Appstore service through PurchaseKit. ShadowPurchasingService fields (selling,
 * marketplace, pageSize, failingProductRequests) decide how the store answers. Each test asserts
 * on the inherited events, products, purchases and meta fields.
 */
package jp.co.gu3.purchasekit;

import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Test;

import java.util.Arrays;

import jp.co.gu3.purchasekit.services.amazon.AmazonAppStoreService;
import jp.co.gu3.purchasekit.stubs.ShadowPurchasingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AmazonAppStoreServiceTest extends StoreTestBase {
	@Test
	public void initReportsThenFetchesReceipts() {
		ShadowPurchasingService.selling = true;
		start(AMAZON);
		buy("coins");
		// The buy's own report is cleared first, so the list holds only what init causes: its
		// status, then the receipt fetched afterwards.
		events.clear();
		PurchaseKit.init();
		idle();
		assertEquals(Arrays.asList("init 0", "purchase 0"), events);
		// The user id the store returned travels in meta.data0.
		assertEquals("stand-in-user", meta.data0);
	}

	@Test
	public void initWithSkusReportsProductsFirstOrFailsWithTheQuery() {
		PurchaseKit.setService(AMAZON);
		PurchaseKit.init(SKUS);
		idle();
		// This makes the next product request fail. Instead of a products event, the failed query
		// shows up as a failed init.
		ShadowPurchasingService.failingProductRequests = 1;
		PurchaseKit.init(SKUS);
		idle();
		assertEquals(Arrays.asList("products 0", "init 0", "init 1"), events);
	}

	@Test
	public void updateProductsTakesCurrencyFromTheMarketplaceAndParsesThePrice() {
		// Currency follows the marketplace: JP gives JPY. The unknown XX below still succeeds, but
		// with a null currency.
		ShadowPurchasingService.marketplace = "JP";
		PurchaseKit.setService(AMAZON);
		PurchaseKit.updateProducts(new String[] {"coins"});
		idle();
		assertEquals("JPY", products[0].currency);
		assertEquals(1299.99, products[0].price, 0);
		assertEquals("Coins", products[0].localizedTitle);
		ShadowPurchasingService.marketplace = "XX";
		PurchaseKit.updateProducts(new String[] {"coins"});
		idle();
		assertNull(products[0].currency);
		assertEquals(Arrays.asList("products 0", "products 0"), events);
	}

	@Test
	public void manySkusGoInBatchesAndOneFailedBatchFailsThemAll() {
		// There are 150 SKUs, and only "coins" is known, so one product comes back. When one
		// request fails, the whole update reports a single failure.
		String[] skus = new String[150];
		for (int i = 0; i < skus.length; i++) skus[i] = "sku" + i;
		skus[149] = "coins";
		PurchaseKit.setService(AMAZON);
		PurchaseKit.updateProducts(skus);
		idle();
		assertEquals(1, products.length);
		ShadowPurchasingService.failingProductRequests = 1;
		PurchaseKit.updateProducts(skus);
		idle();
		assertEquals(Arrays.asList("products 0", "products 1"), events);
	}

	@Test
	public void purchaseGivesReceiptAndUserOrFailsOrIsOwned() {
		// With selling off the buy fails, then it succeeds, and the third buy gets a different
		// status for a product already bought; events keep call order.
		PurchaseKit.setService(AMAZON);
		buy("coins");
		ShadowPurchasingService.selling = true;
		Purchase purchase = buy("coins");
		buy("coins");
		assertEquals(Arrays.asList("purchase 1", "purchase 0", "purchase 17"), events);
		assertEquals("coins", purchase.productId);
		assertNotNull(purchase.id);
	}

	@Test
	public void consumeFulfillsAndForgets() {
		ShadowPurchasingService.selling = true;
		PurchaseKit.setService(AMAZON);
		// Consuming removes the purchase from orderedPurchases, and resume finds nothing to
		// report, so the second buy adds only its own success.
		PurchaseKit.consume(buy("coins").id);
		idle();
		assertTrue(PurchaseKit.orderedPurchases.isEmpty());
		PurchaseKit.resume();
		idle();
		buy("coins");
		assertEquals(Arrays.asList("purchase 0", "purchase 0"), events);
	}

	@Test
	public void resumeGathersEveryPage() {
		ShadowPurchasingService.selling = true;
		// With one receipt per page, resume must follow both pages, yet it reports both purchases
		// in a single event.
		ShadowPurchasingService.pageSize = 1;
		PurchaseKit.setService(AMAZON);
		buy("coins");
		buy("vip");
		events.clear();
		PurchaseKit.resume();
		idle();
		assertEquals(Arrays.asList("purchase 0"), events);
		assertEquals(2, purchases.length);
	}

	@Test
	public void responseWithAnUnknownRequestIdIsDropped() {
		// This RequestId was never issued by the service, so the response produces no event.
		new AmazonAppStoreService(PurchaseKit.getCurrentActivity()).onUserDataResponse(new UserDataResponseBuilder()
				.setRequestId(new RequestId()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).build());
		idle();
		assertTrue(events.isEmpty());
	}
}
