/*
 * Checks that HelpActivity shows AppState.helpText and that the back image finishes it, with ads
 * switched off through the static AppConfig flag before the activity is built.
 */
package com.talverel.bluetooth.beltador;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.AppConfig;
import app.common.AppState;

@RunWith(RobolectricTestRunner.class)
public class RootHelpActivityTest {
    @Test
    public void showsHelpTextAndBackCloses() {
        AppConfig.adsEnabled = false;
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(AppState.helpText, ((TextView) help.findViewById(R.id.txt_help)).getText().toString());
        help.findViewById(R.id.img_back).performClick();
        assertTrue(help.isFinishing());
    }
}
