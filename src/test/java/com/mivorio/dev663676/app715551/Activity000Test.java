/*
 * Launches Activity000 under Robolectric and checks that its content view is a list with exactly
 * seven rows, in order. Each row must show the title string of its screen and must start that
 * screen's activity when tapped.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheSevenScreensAndOpensTheTappedOne() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) shadowOf(launcher).getContentView();
        String[] screens = {"Audio233022", "Audio233024", "Audio233030", "Audio233031", "Audio233033",
                "Audio233449", "Audio233450"};
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // The title is looked up by the name "<screen>_activity_title". A screen without that
            // string gets id 0, and getString then throws, so the test fails.
            int title = launcher.getResources().getIdentifier(screens[i] + "_activity_title", "string",
                    launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            // getNextStartedActivity takes the oldest started intent off the queue, so each pass
            // checks only the activity started by its own tap.
            assertEquals("com.mivorio.dev663676.app715551." + screens[i],
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
