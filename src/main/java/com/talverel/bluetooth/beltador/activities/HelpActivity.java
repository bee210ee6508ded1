/*
 * A static help screen with a banner ad. The back button, the toolbar home item and the system
 * back all close it through onBackPressed, with no transition. onCreate styles the status and
 * navigation bars before setupView inflates the layout.
 */
package com.talverel.bluetooth.beltador.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.ads.AdsApplication;
import app.common.AppConfig;
import app.common.LayoutIds;
import app.common.MenuRes;
import app.common.ValueIds;
import app.common.ViewIds;

public class HelpActivity extends AppCompatActivity {
    /**
     * Cleared in onDestroy only if it still refers to this object; FoundDoneActivity finishes the
     * screen through it.
     */
    public static Activity instance;

    ImageView backButton;
    TextView titleText;
    private void showAd(){
        loadBannerAd();
    }
    private void finishWithoutAnimation() {
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }
    private void loadBannerAd() {
        RelativeLayout banner = findViewById(ViewIds.adContainer);
        AdsApplication.loadBannerAd(this,banner);
    }
    /**
     * Must run before any view is used, because it sets the content view that the lookups below
     * depend on.
     */
    private void setupView(){
        setContentView(LayoutIds.activityHelp);
        instance = this;

        AppConfig.showingRateDialog=true;

        backButton=findViewById(ViewIds.backButton);
        titleText = findViewById(ViewIds.titleText);

        // Routed through onBackPressed, so a tap closes the screen the same way as the system
        // back.
        backButton.setOnClickListener(v->{
            this.onBackPressed();
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithoutAnimation();
    }
    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(
                ContextCompat.getColor(this, ValueIds.statusBarColor)
        );

        getWindow().setNavigationBarColor(
                ContextCompat.getColor(this, ValueIds.statusBarColor)
        );

        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(
                        getWindow(),
                        getWindow().getDecorView()
                );

        windowInsetsController.setAppearanceLightStatusBars(true);
        windowInsetsController.setAppearanceLightNavigationBars(true);


        setupView();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.helpMenu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home item closes the screen, and the result of super is still returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The banner is requested again on every resume.
     */
    @Override public void onResume(){
        super.onResume();
        showAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }
}
