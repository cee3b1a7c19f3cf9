/*
 * Checks that the recorder's options menu item with id 1 starts AboutActivity. It also checks that
 * AboutActivity, built from that same intent, has no Next button but otherwise passes
 * EntryActivityTest's shared checks for the page, Other apps and OK.
 */
package com.daltatec.productivity.android.sound.recorder.minus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest
{
    @Test
    public void openedFromTheRecorderMenuWithoutNext()
    {
        SoundRecorderActivity recorder = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
        shadowOf(recorder).clickMenuItem(1);
        Intent about = shadowOf(recorder).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // A null lookup means no view with the Next id is in this screen's hierarchy when it is
        // started from the menu intent.
        assertNull(activity.findViewById(R.id.nextButton));
        EntryActivityTest.assertPageOtherAppsAndOk(activity);
    }
}
