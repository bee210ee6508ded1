package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdsApplication;
import app.ads.InterstitialManager;

import app.common.AppConfig;
import app.common.AppState;

/**
 * Shows AppState.helpText. Back goes through an exit ad or closes directly, depending on
 * AppConfig.adsEnabled.
 */
public class HelpActivity extends AppCompatActivity {
    
    /**
     * Static so that FoundDoneActivity can finish this screen.
     */
    public static Activity helpActivity;
    
    InterstitialManager exitAd;
    
    ImageView backButton;
    
    TextView helpText;

    private void reloadAd() {
        loadBannerAd();
    }

    private void closeScreen() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void loadBannerAd() {
        AdsApplication.loadBannerAd(this, (RelativeLayout) findViewById(R.id.ad_layout));
    }

    /**
     * When the exit ad is dismissed, the screen closes through onAdDismissed.
     */
    private void initExitAd() {
        this.exitAd = new InterstitialManager(this) {
            @Override
            public void onAdFailedToShow() {
                closeScreen();
            }

            @Override
            public void onAdDismissed() {
                closeScreen();
            }
        };
    }

    /**
     * Called from onCreate after super.onCreate. The help text is read only once, at creation.
     */
    private void setupViews() {
        setContentView(R.layout.activity_help);
        helpActivity = this;
        AppConfig.showingRateDialog = true;
        initExitAd();
        backButton = (ImageView) findViewById(R.id.img_back);
        helpText = (TextView) findViewById(R.id.txt_help);
        helpText.setText(AppState.helpText);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // FindActivity clears adsEnabled before opening this screen, so back skips the ad in that
        // case. When the flag is set, the ad shows if one was built and its callbacks close the
        // screen; without one, super.onBackPressed follows.
        if (AppConfig.adsEnabled) {
            if (exitAd != null) {
                exitAd.showIfStarted(this);
                return;
            } else {
                closeScreen();
            }
            super.onBackPressed();
            overridePendingTransition(0, 0);
            return;
        }
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up button is handled like back.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadAd();
    }
}
