/*
 * Tests Purchase against a StoreBillingService that Robolectric returns when the app binds the
 * billing intent. The store holds a one-time product, gem_100, and a subscription, pass_month.
 * Every callback is recorded as one line in heard, so the tests compare those lines and the text
 * of the latest AlertDialog. setUp clears the shared instance so each test starts uninitialised,
 * and most tests call initPurchase and then idle the main looper so the connection and the store's
 * answers are handled. openBuyScreen builds PurchaseActivity from the intent that startPurchase
 * starts, and answer feeds the store buy screen's result back into it.
 */
package com.renralia.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private final ArrayList<String> products = new ArrayList<String>(Arrays.asList("gem_100", "pass_month"));
	/** what the listener heard, one line a call */
	private final List<String> heard = new ArrayList<String>();
	private Activity activity;
	private StoreBillingService store;
	private Purchase purchase;

	@Before
	public void setUp() throws Exception {
		// Purchase is a process-wide singleton: each test starts from a new one
		Field instance = Purchase.class.getDeclaredField("sPurchaseInstance");
		// sPurchaseInstance is private, so reflection opens it and sets it to null, and the next
		// sharedManager call gives a fresh instance.
		instance.setAccessible(true);
		instance.set(null, null);

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the device's store, as the app finds it when it binds; as on a device, unbinding
		// calls no onServiceDisconnected
		shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		store = new StoreBillingService(activity.getApplication());
		store.addProduct("gem_100", "inapp", "100 gems", "A bag of gems", "¥120");
		store.addProduct("pass_month", "subs", "Monthly pass", "A month of play", "¥480");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "StoreBillingService"), store);

		// The listener goes on the fresh instance before any request is made, so no callback is
		// lost.
		purchase = Purchase.sharedManager();
		purchase.listener = new Purchase.PurchaseListener() {
			public void getProductsListener(String productsInfo) {
				heard.add("products " + productsInfo);
			}
			public void checkPurchasedListener(String purchasedProducts) {
				heard.add("owned " + purchasedProducts);
			}
			public void purchasedListener(String productId, String purchaseData, String dataSignature, boolean isRestore) {
				heard.add("purchased " + productId + " " + dataSignature + " " + isRestore);
			}
			public void failedListener(int errorType) {
				heard.add("failed " + errorType);
			}
		};
	}

	@Test
	public void productsCarryPriceDescriptionAndTitle() throws Exception {
		purchase.initPurchase(activity, true);
		purchase.getProducts(products, activity);
		idle();

		// The products callback carries one JSON object keyed by product ID, and each entry holds
		// price, description and title.
		JSONObject json = new JSONObject(heard.get(0).substring("products ".length()));
		assertEquals("¥120", json.getJSONObject("gem_100").getString("price"));
		assertEquals("A bag of gems", json.getJSONObject("gem_100").getString("description"));
		assertEquals("Monthly pass", json.getJSONObject("pass_month").getString("title"));
	}

	@Test
	public void ownedCheckIsFalseUntilTheStoreHoldsAPurchase() throws Exception {
		purchase.initPurchase(activity, true);
		purchase.checkPurchased(products, activity);
		idle();
		// The first check runs while the store holds nothing, so both IDs read false. After
		// setPurchase, gem_100 reads true while pass_month stays false.
		store.setPurchase("gem_100", "payload");
		purchase.checkPurchased(products, activity);
		idle();

		assertEquals(Arrays.asList("owned {\"gem_100\":false,\"pass_month\":false}",
				"owned {\"gem_100\":true,\"pass_month\":false}"), heard);
	}

	@Test
	public void buyScreenResultWithReceiptIsPurchasedAndConfirmed() throws Exception {
		PurchaseActivity buyScreen = openBuyScreen("gem_100");
		// A receipt carries the purchase JSON and its signature. With RESULT_OK this is reported
		// as a new purchase with isRestore false, and the buy screen finishes and thanks the user.
		Intent receipt = new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_100\",\"purchaseToken\":\"t-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
		answer(buyScreen, Activity.RESULT_OK, receipt);

		assertEquals(Arrays.asList("purchased gem_100 sig false"), heard);
		assertTrue(buyScreen.isFinishing());
		assertEquals("Thank you for your purchase.", alertMessage());
	}

	@Test
	public void ownedProductIsRestoredWithoutBuyScreen() throws Exception {
		store.setPurchase("gem_100", "payload");
		purchase.initPurchase(activity, true);
		purchase.startPurchase("gem_100", "payload", activity);
		idle();

		// The store already holds gem_100, so startPurchase reports it as restored, with isRestore
		// true and an empty signature (hence the two spaces), and starts no activity.
		assertEquals(Arrays.asList("purchased gem_100  true"), heard);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void finishConsumesThePurchaseAtTheStore() throws Exception {
		store.setPurchase("gem_100", "payload");
		purchase.initPurchase(activity, true);
		purchase.finishPurchase("gem_100", true, activity);
		idle();

		// Finishing with true is expected to consume gem_100, so the store's list of owned inapp
		// items comes back empty.
		assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void errorsReachTheListenerWithTheirAlertText() throws Exception {
		// not initialised
		purchase.getProducts(products, activity);
		// Before initPurchase, a request fails at once with 100.
		assertEquals(Arrays.asList("failed 100"), heard);

		// a second request while the first is connecting; the first still finishes
		purchase.initPurchase(activity, true);
		purchase.getProducts(products, activity);
		// checkPurchased arrives while getProducts is still connecting, because the looper has not
		// run yet, so it fails with 102 and shows an alert. The idle afterwards still lets
		// getProducts deliver its products.
		purchase.checkPurchased(products, activity);
		assertEquals("failed 102", heard.get(1));
		assertEquals("A purchase request is already in progress.", alertMessage());
		idle();
		assertTrue(heard.get(2).startsWith("products "));

		// buy screen cancelled: no receipt
		answer(openBuyScreen("gem_100"), Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// A cancelled result with RESPONSE_CODE 1 is reported as 3.
		assertEquals("failed 3", heard.get(3));
		assertEquals("The purchase was cancelled.", alertMessage());

		// buy screen gone with no data at all
		answer(openBuyScreen("gem_100"), Activity.RESULT_CANCELED, null);
		// A result with no data at all is reported as 1, the unknown error.
		assertEquals("failed 1", heard.get(4));
		assertEquals("An unknown error occurred.", alertMessage());

		// the store has no such product to sell
		assertTrue(openBuyScreen("gem_999").isFinishing());
		assertEquals("failed 0", heard.get(5));
		assertEquals("A network error occurred.", alertMessage());
	}

	/** startPurchase as the game calls it, then PurchaseActivity as Android starts it */
	private PurchaseActivity openBuyScreen(String productId) {
		// initPurchase runs before every purchase, even on an instance that was already
		// initialised earlier in the same test.
		purchase.initPurchase(activity, true);
		purchase.startPurchase(productId, "payload", activity);
		idle();
		// getNextStartedActivity takes the intent that startPurchase started, and the class check
		// fails fast if that intent targets anything other than PurchaseActivity.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
	}

	/** the store's buy screen ends with this result */
	private static void answer(PurchaseActivity buyScreen, int resultCode, Intent data) {
		// PurchaseActivity started the store's buy screen for a result, and receiveResult hands
		// resultCode and data back to it as if that screen had closed.
		ShadowActivity shadow = shadowOf(buyScreen);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
	}

	private static String alertMessage() {
		// Reads the message of the most recent AlertDialog shown.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
