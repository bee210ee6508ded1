/*
 * Checks that PrivacyPolicyActivity loads its policy URL in a WebView behind a loading dialog, and
 * that the dialog closes only once the page reports a full load. The Config annotation puts a
 * custom shadow on every WebView so the test can set the load progress. The test then calls the
 * activity's WebViewClient directly to simulate page-finished events.
 */
package com.talverel.bluetooth.beltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.common.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrivacyPolicyActivityTest.LoadingWebView.class)
public class PrivacyPolicyActivityTest {

    /** The host's WebView loads nothing; this one reports the load progress a test gives it. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances itself; the test sets the value
         * without holding one. It starts at 0.
         */
        static int progress;

        /**
         * Replaces WebView.getProgress, so the activity's client sees whatever progress the test
         * last set.
         */
        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    @Test
    public void loadsPolicyBehindLoadingDialog_thatClosesWhenPageFinishes() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(ViewIds.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://policy.example/privacy", url);

        // The loading dialog is open as soon as setup ends, before any page finishes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Fetching Privacy & Policy",
                ((TextView) loading.findViewById(ViewIds.loadingText)).getText().toString());

        // A redirect finishes its page before the load is complete: the dialog stays.
        LoadingWebView.progress = 60;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(loading.isShowing());

        LoadingWebView.progress = 100;
        // At 100 the load counts as done and the dialog is dismissed.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(loading.isShowing());
    }
}
