/*
 * Tests InterstitialManager, which keeps its ad in the static interstitialAd shared by all
 * instances. Building a manager starts a load when ads are allowed, and showIfStarted either shows
 * that ad or calls onAdDismissed straight away. A fake ad stands in for a loaded one: it keeps the
 * content callback it is given and dismisses as soon as it is shown. Because the field is static,
 * tearDown clears it so no ad passes from one test to the next.
 */
package app.ads;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import prefs.PreferenceManager;

/** The interstitial loads only when ads are allowed; when they are not, back closes the screen at once. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    private Activity activity;
    /**
     * Counts onAdDismissed calls, showing whether back closed the screen.
     */
    private int dismissed;

    private FullScreenContentCallback adCallback;

    /**
     * show calls the stored callback's dismiss at once, so one show adds exactly one to dismissed.
     */
    private final InterstitialAd heldAd = new InterstitialAd() {
        @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { adCallback = callback; }
        @Override public void show(Activity a) { adCallback.onAdDismissedFullScreenContent(); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        online(true);
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
    }

    @After
    public void tearDown() {
        InterstitialManager.interstitialAd = null;
    }

    private InterstitialManager create() {
        return new InterstitialManager(activity) {
            @Override public void onAdDismissed() { dismissed++; }
            @Override public void onAdFailedToShow() { }
        };
    }

    @Test
    public void loadsOnlyWhenAllowedAndNoFillClearsTheAd() {
        // With REMOVE_ADS set, building a manager does not load, so the ad placed beforehand is
        // still the same object after idling.
        InterstitialManager.interstitialAd = heldAd;
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
        create();
        ShadowLooper.idleMainLooper();
        assertSame(heldAd, InterstitialManager.interstitialAd);

        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
        // With every gate open the load runs; once the looper is idled the result sets the static
        // ad to null.
        create();
        ShadowLooper.idleMainLooper();
        assertNull(InterstitialManager.interstitialAd);
    }

    @Test
    public void backClosesDirectlyWhenPurchasedOrNotFromStore() {
        InterstitialManager manager = create();
        ShadowLooper.idleMainLooper();
        // The gates are read when showIfStarted is called, not at construction, so a purchase made
        // afterwards already skips the ad.
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
        manager.showIfStarted(activity);
        assertEquals(1, dismissed);

        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
        // Turning off the store-install flag also closes directly, bringing the count to 2.
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        manager.showIfStarted(activity);
        assertEquals(2, dismissed);
    }

    @Test
    public void backClosesDirectlyWhenNoAdLoaded() {
        InterstitialManager manager = create();
        ShadowLooper.idleMainLooper();
        // Loading left no ad, so showIfStarted closes the screen straight away.
        manager.showIfStarted(activity);
        assertEquals(1, dismissed);
    }

    @Test
    public void anAdLoadedEarlierClosesTheScreenThatShowsIt() {
        InterstitialManager manager = create();
        ShadowLooper.idleMainLooper();
        // The ad is placed after construction, standing in for one loaded earlier by another
        // screen.
        InterstitialManager.interstitialAd = heldAd;
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Puts the process lifecycle at STARTED so showIfStarted takes the show path; the finally
        // block resets it to CREATED so other tests are not affected.
        process.setCurrentState(Lifecycle.State.STARTED);
        try {
            manager.showIfStarted(activity);
        } finally {
            process.setCurrentState(Lifecycle.State.CREATED);
        }
        assertEquals(1, dismissed);
    }
}
