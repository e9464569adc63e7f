/*
 * Tests three PurchaseKit rules on StoreTestBase's fresh setup: the default store service and what
 * a bad class name does, one purchase at a time, and the log level Delegate.log picks from a
 * status.
 */
package jp.co.gu3.purchasekit;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import jp.co.gu3.purchasekit.services.amazon.AmazonAppStoreService;
import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PurchaseKitTest extends StoreTestBase {
	@Test
	public void pickStoreDefaultsToGooglePlayAndKeepsTheOldOneWhenANewOneCantBeBuilt() {
		assertTrue(PurchaseKit.getService() instanceof GooglePlayService);
		PurchaseKit.setService(AMAZON);
		// A class name with no class behind it must leave the Amazon service in place.
		PurchaseKit.setService("jp.co.gu3.purchasekit.NoSuchService");
		assertTrue(PurchaseKit.getService() instanceof AmazonAppStoreService);
	}

	@Test
	public void purchaseInFlightRefusesAnotherWithoutReachingTheStore() {
		PurchaseKit.setService(AMAZON);
		assertTrue(PurchaseKit.purchase("coins", "payload"));
		assertFalse(PurchaseKit.purchase("coins", "payload"));
		// Idle delivers the first purchase's answer; a single event shows the refused call reached
		// nothing, and the accepted third call shows the lock was released.
		idle();
		assertEquals(Arrays.asList("purchase 1"), events);
		assertTrue(PurchaseKit.purchase("coins", "payload"));
	}

	@Test
	public void logWritesStatusZeroAsInfoAndOthersAsWarnings() {
		Delegate.log(0, "test.log", "fine");
		Delegate.log(1, "test.log", "failed");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("test.log");
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals(Log.WARN, logs.get(1).type);
	}
}
