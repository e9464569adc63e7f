/*
 * Gives each test a clean start: it resets StandInBillingClient, ShadowPurchasingService and
 * StandInCatalog, loads a two-product catalogue, clears PurchaseKit's caches, service, lock and
 * order list, and gives it a live Activity. The listener turns every Delegate callback into a
 * "kind status" string in events and keeps the last products, purchase meta and purchases. Store
 * answers wait on the main looper, so results appear only after idle; start and buy wrap that for
 * init and purchase.
 */
package jp.co.gu3.purchasekit;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.StandInBillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.data.ProductDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.stubs.ShadowPurchasingService;
import jp.co.gu3.purchasekit.stubs.StandInCatalog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game: a fresh PurchaseKit over fresh stand-in stores, and every result the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
	static final String GOOGLE_PLAY = "jp.co.gu3.purchasekit.services.googleplay.GooglePlayService";
	static final String AMAZON = "jp.co.gu3.purchasekit.services.amazon.AmazonAppStoreService";
	static final String[] SKUS = {"coins", "vip"};

	final List<String> events = new ArrayList<String>();
	Product[] products;
	Purchase[] purchases;
	MetaPurchase meta;

	@Before
	public void setUp() {
		StandInBillingClient.reset();
		ShadowPurchasingService.reset();
		StandInCatalog.reset();
		// Above a thousand, the coins price formats with a grouping comma as "$1,299.99"; vip
		// gives P1W in place of the P1M default.
		StandInCatalog.add("coins|inapp|Coins|A bag of coins|1299.99|USD");
		StandInCatalog.add("vip|subs|VIP|Daily rewards|4.99|USD|P1W");
		for (String sku : SKUS) PurchasesCache.remove(sku);
		ProductDetailsCache.clear();
		PurchaseKit.service = null;
		PurchaseKit.unlock();
		PurchaseKit.orderedPurchases.clear();
		PurchaseKit.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Delegate.setListener(new Delegate.Listener() {
			@Override
			public void onInitResult(int status) {
				events.add("init " + status);
			}

			@Override
			public void onUpdateProductResult(int status, MetaProduct m, Product[] p) {
				events.add("products " + status);
				products = p;
			}

			@Override
			public void onPurchaseResult(int status, MetaPurchase m, Purchase[] p) {
				events.add("purchase " + status);
				meta = m;
				purchases = p;
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the store and inits it with SKUS, as a game starts; what that reports is dropped. */
	void start(String store) {
		PurchaseKit.setService(store);
		PurchaseKit.init(SKUS);
		idle();
		// Clearing here leaves events with only what the test itself causes.
		events.clear();
	}

	/** The first purchase that the purchase of sku reports, or null. */
	Purchase buy(String sku) {
		// Cleared first so a purchase with no purchase result gives null, not an earlier purchase.
		purchases = null;
		PurchaseKit.purchase(sku, "payload");
		idle();
		return purchases == null ? null : purchases[0];
	}
}
