/*
 * Stand-in for the support library's ActionBarActivity (android.support.v7.app), which no served
 * package holds: a platform Activity that hands out its own action bar and fragment manager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class ActionBarActivity extends Activity {
    /**
     * Unlike AppCompat, which returns one bar or null when the window has none, this builds a new
     * wrapper on every call and never returns null.
     */
    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
