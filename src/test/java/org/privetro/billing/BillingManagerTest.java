/*
 * Tests BillingManager by feeding purchase updates straight into onPurchasesUpdated and recording
 * each listener callback as a string in calls. Each test builds the manager, then idles the main
 * looper so the startup connection has answered before any update is fed in. The first test shows
 * that a donation bought before any listener is attached is reported once, on attach. It also
 * shows that pending purchases, unknown products and a null list report nothing. The second test
 * maps response codes to error string ids and shows that a user cancel is silent.
 */
package org.privetro.billing;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.pro.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	/**
	 * Callbacks in arrival order; the assertions compare the whole list, so an extra or repeated
	 * callback fails a test.
	 */
	private final List<String> calls = new ArrayList<>();
	private final BillingUpdatesListener listener = new BillingUpdatesListener() {
		public void onBillingError(int result) {
			calls.add("error " + result);
		}

		public void onProPurchased() {
			calls.add("pro");
		}

		public void onProNotPurchased() {
			calls.add("not pro");
		}
	};

	private static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	/** purchaseState 4 is pending; any other is purchased. */
	private static List<Purchase> purchase(String sku, int state) throws Exception {
		// The Purchase constructor parses this JSON and declares a checked JSONException, which is
		// why this helper and its callers throw Exception.
		return Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
				+ ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature"));
	}

	private BillingManager manager() {
		BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());
		// The library answers here that there is no billing service: nothing is bought.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	public void aBoughtDonationMakesItProOnceAndAPendingOneDoesNot() throws Exception {
		BillingManager manager = manager();
		// No listener is attached yet, so nothing is reported; the purchased state must be kept
		// until the next attach.
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), purchase("donate_5", 0));
		assertEquals(Collections.emptyList(), calls);
		manager.attachListener(listener);
		// A second attach of the same listener adds no second "pro": the list still holds exactly
		// one entry.
		manager.attachListener(listener);
		assertEquals(Collections.singletonList("pro"), calls);

		calls.clear();
		// State 4 is pending and "other" is not a donate_ product, so neither of these, nor the
		// null list, calls the listener.
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), purchase("donate_3", 4));
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), purchase("other", 0));
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
		assertEquals(Collections.emptyList(), calls);
		// A later completed donation reports "pro" again, so earlier reports do not block it.
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), purchase("donate_100", 0));
		assertEquals(Collections.singletonList("pro"), calls);
		manager.detachListener();
		manager.destroy();
	}

	@Test
	public void serviceErrorsReachTheListener() {
		BillingManager manager = manager();
		manager.attachListener(listener);
		// Three failures in a row; only two errors are expected, because USER_CANCELED produces no
		// callback.
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null);
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
		manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null);
		// Runs anything posted to the main looper before the results are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("error " + R.string.err_no_internet, calls.get(0));
		assertEquals("error " + R.string.err_service_disconnected, calls.get(1));
		assertEquals(2, calls.size());
	}
}
