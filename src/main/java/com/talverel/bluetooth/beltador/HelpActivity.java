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

import b7.BannerAds;
import b7.ExitAd;

import z6.AppState;
import z6.SelectedDeviceData;

/**
 * Shows SelectedDeviceData.helpText. Back goes through an exit ad or closes directly, depending on
 * AppState.showBackAd.
 */
public class HelpActivity extends AppCompatActivity {
    
    /**
     * Static so that FoundDoneActivity can finish this screen.
     */
    public static Activity helpActivity;
    
    ExitAd backHelper;
    
    ImageView backButton;
    
    TextView helpText;

    private void reloadAd() {
        loadBannerAd();
    }

    private void closeScreen() {
        AppState.skipAd = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void loadBannerAd() {
        BannerAds.showBanner(this, (RelativeLayout) findViewById(R.id.ad_layout));
    }

    /**
     * When the exit ad is dismissed, the screen closes through onAdClosed.
     */
    private void initBackHelper() {
        this.backHelper = new ExitAd(this) {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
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
        AppState.skipAd = true;
        initBackHelper();
        backButton = (ImageView) findViewById(R.id.img_back);
        helpText = (TextView) findViewById(R.id.txt_help);
        helpText.setText(SelectedDeviceData.helpText);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // FindActivity clears showBackAd before opening this screen, so back skips the ad in that
        // case. When the flag is set, the ad shows if one was built, and super.onBackPressed
        // follows.
        if (AppState.showBackAd) {
            ExitAd exitAd = this.backHelper;
            if (exitAd != null) {
                exitAd.show(this);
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
        // 16908332 is android.R.id.home, the action bar's up button, which is handled like back.
        if (menuItem.getItemId() == 16908332) {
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
