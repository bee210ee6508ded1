/*
 * Robolectric tests of FoundDoneActivity. setUp opens the search, find and help screens first, so
 * the tests can check that leaving the done screen finishes all of them. start clears the static
 * throttle field before each launch. The last test counts the dialogs shown across three launches.
 */
package com.talverel.bluetooth.beltador.activities;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.talverel.bluetooth.beltador.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.DialogThrottle;

@RunWith(RobolectricTestRunner.class)
public class FoundDoneActivityTest {
    private Activity search, find, help;

    @Before
    public void setUp() {
        bluetoothReady();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        find = Robolectric.buildActivity(FindActivity.class,
                new Intent(app(), FindActivity.class).putExtra("mac", "AA:BB:CC:DD:EE:FF").putExtra("type", 1)).setup().get();
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    private FoundDoneActivity start() {
        // Zeroing the static lastShownMillis before each launch removes any effect of earlier
        // launches through that field.
        DialogThrottle.lastShownMillis = 0;
        Intent i = new Intent(app(), FoundDoneActivity.class).putExtra("device_name", "Tracker").putExtra("device_distance", "2m");
        return Robolectric.buildActivity(FoundDoneActivity.class, i).setup().get();
    }

    @Test
    public void showsFoundDeviceAndDoneClosesTheSearchChain() {
        FoundDoneActivity done = start();
        assertEquals("Tracker", text(done, R.id.txt_found_name));
        assertEquals("2m", text(done, R.id.txt_found_distance));
        // A freshly started done screen is expected to show a dialog straight away.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        done.findViewById(R.id.btn_close).performClick();
        assertTrue(search.isFinishing() && find.isFinishing() && help.isFinishing() && done.isFinishing());
    }

    @Test
    public void backAlsoClosesTheSearchChain() {
        FoundDoneActivity done = start();
        // The back key is expected to close the same chain as the close button.
        done.onBackPressed();
        assertTrue(search.isFinishing() && find.isFinishing() && help.isFinishing() && done.isFinishing());
    }

    @Test
    public void rateDialogOnlyOnFirstTwoCompletions() {
        start();
        start();
        int shown = ShadowDialog.getShownDialogs().size();
        // Two launches give two dialogs. Because start clears the throttle field each time, the
        // third launch adding none points to a cap on completions rather than on time.
        assertEquals(2, shown);
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
