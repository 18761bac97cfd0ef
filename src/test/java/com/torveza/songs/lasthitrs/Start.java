package com.torveza.songs.lasthitrs;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches Audio535668, does the host's part and prints the rows that the screen
 * shows. Run it alone with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        // Bound before the activity starts, so its bindService connects.
        host.bindCacheService();
        final Audio535668 activity = Robolectric.buildActivity(Audio535668.class).setup().get();
        host.run();
        final ListView list = activity.getListView();
        // The list creates its child rows only once it is measured and laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
        // Only checks that at least one row was shown.
        assertTrue(list.getChildCount() > 0);
    }
}
