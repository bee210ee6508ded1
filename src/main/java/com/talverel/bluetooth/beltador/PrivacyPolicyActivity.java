/*
 * Shows the privacy policy in a WebView with a loading dialog on top. onCreate removes the title
 * bar and calls initWebView, which shows the dialog, configures the WebView and starts the load.
 * PolicyWebViewClient keeps followed links inside the view and dismisses the dialog once the page
 * reports full progress, while onDestroy dismisses it if the screen closes first.
 */
package com.talverel.bluetooth.beltador;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AppConfig;
import app.common.LayoutIds;
import app.common.StyleIds;
import app.common.ViewIds;

public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * This screen's loading dialog; dismissed when the page finishes or the screen is destroyed.
     */
    private Dialog loadingDialog;
    private TextView loadingText;
    String loadingMessage = "Fetching Privacy & Policy";
    protected WebView webView;

    private void exitWithoutAnimation() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    private void initWebView() {

        setContentView(LayoutIds.privacyPolicyLayout);
        // Set false on entry and back to true in exitWithoutAnimation.
        AppConfig.showingRateDialog = false;
        showLoadingDialog(loadingMessage);

        webView = findViewById(ViewIds.webView);
        webView.setWebViewClient(new PolicyWebViewClient());
        // clearCache(true) also deletes disk-cached files, so each visit fetches the page again.
        webView.clearCache(true);
        // Wide viewport plus overview mode lays the page out at its own width and zooms out to fit
        // the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl("https://policy.example/privacy");
    }

    private void showLoadingDialog(String loadingMessage) {
        // Each call replaces the field, so dismissLoadingDialog only affects the most recent
        // dialog.
        loadingDialog = new Dialog(this, StyleIds.dialogTheme);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(LayoutIds.loadingLayout);
        loadingText = loadingDialog.findViewById(ViewIds.loadingText);
        loadingText.setText(loadingMessage);
        loadingDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitWithoutAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before initWebView calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * Keeps navigation inside the WebView and hides the loading dialog once the page has loaded.
     */
    private class PolicyWebViewClient extends WebViewClient {

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading all URLs in the WebView provided.
            view.loadUrl(url);
            // Returning true after loading tells the WebView the navigation has been handled, so
            // no other app is asked to open the link.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // If progress is below 100 when a page finishes, for example during a redirect, the
            // dialog stays up until a later finish reports 100.
            if (webView.getProgress() == 100) dismissLoadingDialog();
        }
    }

}
