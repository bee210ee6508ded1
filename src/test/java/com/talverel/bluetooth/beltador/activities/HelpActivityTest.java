/*
 * One Robolectric test of HelpActivity: it checks that the static instance field points at the
 * live screen and that the back image finishes it.
 */
package com.talverel.bluetooth.beltador.activities;

import static org.junit.Assert.*;

import com.talverel.bluetooth.beltador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void backButtonCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertSame(help, HelpActivity.instance);
        help.findViewById(R.id.img_back).performClick();
        assertTrue(help.isFinishing());
    }
}
