/*
 * Exercises the root StartActivity by clicking its views and feeding back each result the activity
 * waits for. The search button runs a chain: a permission request, then a Bluetooth enable request
 * (code 11), then a location alert that opens settings (code 12), then SearchActivity for a result
 * (code 13). The permission result is sent back by hand with code 10. The other tests check the
 * help, favourites and info screens, the ad-free purchase dialog and the exit dialog on back.
 * setUp resets static state so that no test depends on an earlier one.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.location;
import static com.talverel.bluetooth.beltador.activities.BtTestSupport.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.common.DialogThrottle;
import prefs.PreferenceManager;

/** The root StartActivity (another version's home screen) and its own chain. */
@RunWith(RobolectricTestRunner.class)
public class RootStartActivityTest {

    /**
     * Three entries, which matches the length asserted after the search click; all three are
     * granted before the permission result is delivered.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        // lastShownMillis is a static field and outlives a single activity, so it is zeroed to
        // keep an earlier test's dialog time out of this one.
        DialogThrottle.lastShownMillis = 0;
        // Offline by default, so the ad-free image starts hidden unless a test goes online.
        online(false);
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static String opened(Activity a) {
        // Pops the next started intent, so calling it twice in a row reads two different starts;
        // it throws if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Fails unless a dialog exists and is still showing, then returns it for further checks.
     */
    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    @Test
    public void searchGoesThroughPermissionsBluetoothAndLocationToTheRootSearch() {
        // The adapter is off and location is off, so every step of the chain has to be passed
        // rather than skipped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        location(false);
        StartActivity a = start();
        a.findViewById(R.id.rl_search_device).performClick();
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);

        // The grant is made in the shadow application before the result is delivered, so that any
        // later checkSelfPermission call agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        a.onRequestPermissionsResult(10, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, enable.requestCode);

        // The adapter is turned on before RESULT_OK is delivered, so the activity finds Bluetooth
        // enabled and moves on to the location step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's follow-up is posted to the main looper, so it must be idled before the
        // settings intent exists.
        ShadowLooper.idleMainLooper();
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12, settings.requestCode);

        // Location is turned on before returning from settings; otherwise the chain would stop at
        // the location step instead of opening the search screen.
        location(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(13, search.requestCode);

        // A result code of 1 from the search screen is expected to leave a dialog showing.
        shadowOf(a).receiveResult(search.intent, 1, null);
        latestDialog();
    }

    @Test
    public void helpFavouritesAndInfoOpenTheirScreens() {
        StartActivity a = start();
        a.findViewById(R.id.ll_help).performClick();
        assertEquals(HelpActivity.class.getName(), opened(a));
        a.findViewById(R.id.ll_fav).performClick();
        assertEquals(FavouriteDeviceActivity.class.getName(), opened(a));
        a.findViewById(R.id.img_info).performClick();
        assertEquals(InfoActivity.class.getName(), opened(a));
    }

    @Test
    public void adFreeImageOpensThePurchaseDialogAndTheStandInAnswersUnpaid() {
        StartActivity a = start();
        // While offline the ad-free image is gone; the activity is then rebuilt online with the
        // store flag set to show it.
        assertEquals(View.GONE, a.findViewById(R.id.img_ad_free).getVisibility());

        online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        a = start();
        View adFree = a.findViewById(R.id.img_ad_free);
        assertEquals(View.VISIBLE, adFree.getVisibility());

        adFree.performClick();
        Dialog dialog = latestDialog();
        assertEquals("In-App Purchase", ((TextView) dialog.findViewById(R.id.dialog_conform_txt_header)).getText().toString());
        // Confirms the purchase. After the looper runs, the dialog has closed, REMOVE_ADS is still
        // false and the image stays visible.
        dialog.findViewById(R.id.dialog_conform_btn_yes).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertFalse(PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false));
        assertEquals(View.VISIBLE, adFree.getVisibility());
    }

    @Test
    public void backShowsTheExitDialog() {
        StartActivity a = start();
        a.onBackPressed();
        Dialog exit = latestDialog();
        assertEquals("Do you want to exit the app?",
                ((TextView) exit.findViewById(app.common.ViewIds.exitDialogMessage)).getText().toString());
        // The OK button on the exit dialog has to finish the activity.
        exit.findViewById(app.common.ViewIds.exitDialogOkButton).performClick();
        assertTrue(a.isFinishing());
    }
}
