/*
 * Builds the search, find, help and found screens in turn, as the app opens them. It then checks
 * that back on the found screen does nothing and that its close button finishes all four.
 */
package com.talverel.bluetooth.beltador;

import static com.talverel.bluetooth.beltador.activities.BtTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootFoundDoneActivityTest {
    @Test
    public void backDoesNothingAndCloseFinishesTheChain() {
        bluetoothReady();
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // FindActivity is given a mac and a type, as a search row passes them.
        Activity find = Robolectric.buildActivity(FindActivity.class,
                new Intent(app(), FindActivity.class).putExtra("mac", "AA:BB:CC:DD:EE:FF").putExtra("type", 1)).setup().get();
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        FoundDoneActivity done = Robolectric.buildActivity(FoundDoneActivity.class).setup().get();

        done.onBackPressed();
        // After back, neither the found screen nor the first screen is finishing.
        assertFalse(done.isFinishing() || search.isFinishing());
        done.findViewById(R.id.btn_close).performClick();
        assertTrue(search.isFinishing() && find.isFinishing() && help.isFinishing() && done.isFinishing());
    }
}
