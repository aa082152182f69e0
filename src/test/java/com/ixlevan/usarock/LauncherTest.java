/*
 * Builds the launcher activity and takes its ListView as the first child of the content view. It
 * searches the items for the Radio100044 title string, clicks that position and checks that the
 * next started activity targets Radio100044.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher lists the station screens by title and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsScreensByTitleAndOpensTheTappedOne() {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // index stays -1 when no item matches, which the assertTrue reports; if the title appears
        // twice, the last match wins.
        int index = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (launcher.getString(R.string.Radio100044_activity_title).equals(list.getItemAtPosition(i))) {
                index = i;
            }
        }
        assertTrue("Radio100044 is listed", index >= 0);
        shadowOf(list).performItemClick(index);
        // The shadow records the started intent; if nothing was started this is null and the next
        // line throws.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Radio100044.class.getName(), started.getComponent().getClassName());
    }

}
