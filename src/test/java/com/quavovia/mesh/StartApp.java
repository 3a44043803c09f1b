/*
 * Opens MainActivity against the server and waits until its progress view is gone. It then prints
 * the title, the profile, the helper text and every row of the top list, asserting only that the
 * static list is not empty.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovia.chatgods.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher screen against the stand-in server and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() throws Exception {
        App.reset();
    }

    @Test
    public void start() throws Exception {
        App.ensureServer();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress view turning GONE is taken as the end of loading.
        App.waitFor(() -> a.findViewById(R.id.mainProgress).getVisibility() == View.GONE);
        ListView list = a.findViewById(R.id.topList);
        StringBuilder s = new StringBuilder("\n== " + a.getActionBar().getTitle() + " ==\n");
        s.append("name: ").append(((TextView)a.findViewById(R.id.profileName)).getText())
                .append("   points: ").append(((TextView)a.findViewById(R.id.profileCoins)).getText()).append('\n');
        s.append("helper: ").append(((TextView)a.getWindow().getDecorView().findViewById(R.id.helper_text)).getText()).append('\n');
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            // Passing null as the view to reuse asks the adapter for a new row view at each
            // position.
            View row = list.getAdapter().getView(n, null, list);
            s.append(" - ").append(((TextView)row.findViewById(R.id.profileName)).getText()).append("  ")
                    .append(((TextView)row.findViewById(R.id.top_coins)).getText()).append("  ")
                    .append(((TextView)row.findViewById(R.id.lastMessage)).getText()).append('\n');
        }
        System.out.println(s);
        assertFalse(MainActivity.list.isEmpty());
    }
}
