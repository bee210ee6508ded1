/*
 * Checks StartActivity's path from back to the exit screen, and the exit screen's ad area and its
 * Home and Exit buttons, with ads turned on through preferences and connectivity. setUp runs the
 * androidx startup initializers and sets the online state and both ad preferences before anything
 * is built. tearDown clears the static AdConfig.homeActivity so that no home screen carries into
 * the next test.
 */
package rb.exit.nativelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.startup.InitializationProvider;

import com.google.android.gms.ads.AdView;
import com.talverel.bluetooth.beltador.activities.BtTestSupport;
import com.talverel.bluetooth.beltador.activities.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import exitads.AdConfig;
import exitads.AdsManager;
import exitads.Ids;
import prefs.PreferenceManager;

/** Back on home with ads allowed opens the exit screen through AdsManager; Exit leaves, Home returns home. */
@RunWith(RobolectricTestRunner.class)
public class ExitAppActivityTest {

    @Before
    public void setUp() {
        // Creating the provider runs the initializers registered under this authority, as app
        // start would on a device.
        Robolectric.buildContentProvider(InitializationProvider.class)
                .create("com.talverel.bluetooth.beltador.androidx-startup");
        BtTestSupport.online(true);
        // Together these two preferences allow ads in these tests: Play Store users only is true
        // and ads are not removed.
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
    }

    @After
    public void tearDown() {
        AdConfig.homeActivity = null;
    }

    @Test
    public void backOnHomeOpensExitScreenWhereHomeReturnsAndExitLeaves() {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.onBackPressed();
        // Robolectric records the intent instead of launching it, so the exit screen is built next
        // from that same intent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ExitAppActivity.class.getName(), started.getComponent().getClassName());

        ExitAppActivity exit = Robolectric.buildActivity(ExitAppActivity.class, started).setup().get();
        RelativeLayout ad = exit.findViewById(Ids.ad_container);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // An AdView is expected as the container's first child, which shows the ad was actually
        // added.
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // Home starts StartActivity again and finishes the exit screen.
        exit.findViewById(Ids.home_layout).performClick();
        assertEquals(StartActivity.class.getName(),
                shadowOf(exit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exit.isFinishing());

        // A fresh exit screen is used because the first one is already finishing; Exit finishes it
        // without starting anything.
        ExitAppActivity again = Robolectric.buildActivity(ExitAppActivity.class, started).setup().get();
        again.findViewById(Ids.exit_layout).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void adAreaHiddenWhenAdsRemovedOrOffline() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity serves as the home screen for AdsManager here.
        AdsManager.init(home);
        // With the first argument true, the ad area is expected to be gone.
        AdsManager.showExitAd(true, true, "unit");
        ExitAppActivity exit = Robolectric.buildActivity(ExitAppActivity.class).setup().get();
        assertEquals(View.GONE, exit.findViewById(Ids.ad_container).getVisibility());

        // The first argument is set false, and a null active network makes the device offline; the
        // area is still expected to be gone.
        AdsManager.showExitAd(false, true, "unit");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        exit = Robolectric.buildActivity(ExitAppActivity.class).setup().get();
        assertEquals(View.GONE, exit.findViewById(Ids.ad_container).getVisibility());
    }

    @Test
    public void homeWithoutHomeScreenClosesTheTask() {
        // Built without an intent and, after tearDown, with no home screen recorded, so Home only
        // finishes and starts nothing.
        ExitAppActivity exit = Robolectric.buildActivity(ExitAppActivity.class).setup().get();
        exit.findViewById(Ids.home_layout).performClick();
        assertTrue(exit.isFinishing());
        assertEquals(null, shadowOf(exit).getNextStartedActivity());
    }
}
