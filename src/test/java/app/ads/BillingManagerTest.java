/*
 * Drives the BillingManager singleton against a billing client whose setTestPurchase hook decides
 * which product the store reports as owned. Reflection clears the singleton before and after each
 * test, so getInstance builds a new manager that connects again. A recording listener collects
 * purchase outcomes in order. The REMOVE_ADS flag is read with the opposite default to its
 * expected value, so only a value the manager actually wrote can pass.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AppConfig;
import prefs.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Appends "success" or the failure message, so tests can compare the exact sequence of
     * outcomes.
     */
    private final BillingManager.BillingListener listener = new BillingManager.BillingListener() {
        @Override
        public void onPurchaseSuccess() {
            events.add("success");
        }

        @Override
        public void onPurchaseFailure(String message) {
            events.add(message);
        }
    };

    /**
     * Nulls BillingManager's private static instance field by reflection; renaming that field
     * makes every test here fail at this step.
     */
    private static void resetSingleton() throws Exception {
        Field field = BillingManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetSingleton();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the owned test purchase so it cannot reach the next test's connection.
        BillingClient.setTestPurchase(null, false);
        resetSingleton();
    }

    /** The owned purchases and an OK result as the store answers them now. */
    private static List<Purchase> owned(BillingClient client, BillingResult[] ok) {
        // The list is returned right after the query call, so this relies on the callback running
        // before queryPurchasesAsync returns; otherwise the list is empty and ok[0] stays null.
        List<Purchase> out = new ArrayList<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, list) -> {
                    ok[0] = result;
                    out.addAll(list);
                });
        return out;
    }

    @Test
    public void connection_resetsFlag_andReplaysOwnedRemoveAdsPurchase() {
        // The flag is set true first, so the false read below shows that the connection wrote
        // false when nothing was owned.
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
        BillingManager.getInstance(app);
        assertFalse("unpaid: nothing owned", PreferenceManager.getInstance().getBoolean("REMOVE_ADS", true));

        BillingClient.setTestPurchase(AppConfig.removeAdsProductId, false);
        // A new manager connects with the remove-ads product now owned, sets the flag and leaves
        // the purchase acknowledged.
        BillingManager manager = resetAndConnect();
        assertTrue(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false));
        assertTrue("acknowledged", owned(manager.getBillingClient(), new BillingResult[1]).get(0).isAcknowledged());
    }

    @Test
    public void ownedPurchaseOfAnotherProduct_grantsNothing() {
        // An owned purchase of a different product id must not set the flag; reading with default
        // true passes only if false was written.
        BillingClient.setTestPurchase("some.other.product", true);
        resetAndConnect();
        assertFalse(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", true));
    }

    @Test
    public void purchaseFlow_cancelReachesListeners() {
        BillingManager manager = BillingManager.getInstance(app);
        manager.addListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Here the launch ends as canceled: the listener gets just "Purchase canceled" and the
        // flag reads as written false.
        manager.getBillingClient().launchBillingFlow(activity, BillingFlowParams.newBuilder().build());

        assertEquals(Collections.singletonList("Purchase canceled"), events);
        assertFalse(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", true));
    }

    @Test
    public void purchaseUpdate_acknowledgesThenSetsFlagAndTellsListeners_orReportsFailure() {
        BillingManager manager = BillingManager.getInstance(app);
        manager.addListener(listener);
        BillingClient.setTestPurchase(AppConfig.removeAdsProductId, false);
        BillingResult[] ok = new BillingResult[1];
        // Takes the OK result and the owned purchases from the store, so onPurchasesUpdated can be
        // fed by hand.
        List<Purchase> bought = owned(manager.getBillingClient(), ok);

        // An OK result with a null list is a failure: one "Purchase failed" event and no flag.
        manager.onPurchasesUpdated(ok[0], null);
        assertEquals(Collections.singletonList("Purchase failed"), events);
        assertFalse(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", true));

        // With the list, the second event is "success", the purchase is acknowledged and the flag
        // is true.
        manager.onPurchasesUpdated(ok[0], bought);
        assertEquals("success", events.get(1));
        assertTrue(bought.get(0).isAcknowledged());
        assertTrue(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false));
    }

    /**
     * Wraps reflection errors in AssertionError, so callers need no throws clause.
     */
    private BillingManager resetAndConnect() {
        try {
            resetSingleton();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return BillingManager.getInstance(app);
    }
}
