/*
 * Checks the three ad loaders against the gates that allow ads. Each test starts from a resumed
 * plain activity with every gate open, closes gates through allow, calls a loader and then reads
 * the container's visibility and children. Idling the main looper lets posted load results arrive
 * before the asserts. A shadow on the ad view base class records which ad unit a load asks for.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.talverel.bluetooth.beltador.activities.BtTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowLooper;

import app.common.AppConfig;
import app.common.LayoutIds;
import prefs.PreferenceManager;

/** Ads gating: banner, inline banner and native load only for a store install, online, not purchased. */
@RunWith(RobolectricTestRunner.class)
public class AdsApplicationTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so views and inflaters can
        // be built against it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every gate starts open; each test closes only the gates it is about.
        allow(true, true, false);
    }

    /**
     * Arguments follow the order of the case rows below: store install, online, purchased. Offline
     * is made by clearing the active network info on the shadowed ConnectivityManager.
     */
    private void allow(boolean storeInstall, boolean online, boolean purchased) {
        PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", storeInstall);
        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", purchased);
        if (online) BtTestSupport.online(true);
        else shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void bannerLoadsWhenAllowedAndNoFillKeepsContainer() {
        RelativeLayout container = new RelativeLayout(activity);
        container.setVisibility(View.GONE);
        AdsApplication.loadBannerAd(activity, container);
        // Runs posted main-thread work, so the load result has arrived before the container is
        // checked; the container stays visible with exactly one AdView child.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);

        RelativeLayout inline = new RelativeLayout(activity);
        // Checked without idling: the AdView child is already there when the call returns.
        AdsApplication.loadInlineBannerAd(activity, inline);
        assertTrue(inline.getChildAt(0) instanceof AdView);
    }

    /**
     * Replaces setAdUnitId on every ad view and keeps the last id given in the static unit;
     * instrumentedPackages lets the shadow apply to the ads library classes.
     */
    @Implements(BaseAdView.class)
    public static class UnitShadow extends ShadowViewGroup {
        public static String unit;
        @Implementation protected void setAdUnitId(String id) { unit = id; }
    }

    @Test
    @Config(shadows = UnitShadow.class, instrumentedPackages = "com.google.android.gms.ads")
    public void inlineBannerRequestsTheBannerUnit() {
        AdsApplication.loadInlineBannerAd(activity, new RelativeLayout(activity));
        assertEquals(AppConfig.bannerAdUnitId, UnitShadow.unit);
    }

    @Test
    public void eachFailedCheckHidesBannerAndInlineContainers() {
        // Each row closes exactly one gate, for example {true, false, false} is a store install
        // that is offline and not purchased.
        boolean[][] cases = {{false, true, false}, {true, false, false}, {true, true, true}};
        for (boolean[] c : cases) {
            allow(c[0], c[1], c[2]);
            RelativeLayout banner = new RelativeLayout(activity);
            RelativeLayout inline = new RelativeLayout(activity);
            AdsApplication.loadBannerAd(activity, banner);
            AdsApplication.loadInlineBannerAd(activity, inline);
            // A new RelativeLayout starts visible, so GONE here means the loader hid it, and zero
            // children means no ad view was added.
            assertEquals(View.GONE, banner.getVisibility());
            assertEquals(0, banner.getChildCount());
            assertEquals(View.GONE, inline.getVisibility());
            assertEquals(0, inline.getChildCount());
        }
    }

    @Test
    public void nativeHidesItsHideLayoutWhenNotAllowedAndStaysEmptyOnNoFill() {
        NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(LayoutIds.nativeAdLayout, null);
        FrameLayout frame = new FrameLayout(activity);
        RelativeLayout hide = new RelativeLayout(activity);
        AdsApplication.loadNativeAd(activity, frame, hide, adView);
        ShadowLooper.idleMainLooper();
        // With all gates open and the looper idled, the hide layout stays visible and the frame
        // gets no child.
        assertEquals(View.VISIBLE, hide.getVisibility());
        assertEquals(0, frame.getChildCount());

        // Marking the purchase closes a gate: the second call hides the hide layout straight away,
        // with no idling, and leaves the frame visible.
        allow(true, true, true);
        AdsApplication.loadNativeAd(activity, frame, hide, adView);
        assertEquals(View.GONE, hide.getVisibility());
        assertEquals(View.VISIBLE, frame.getVisibility());
    }
}
