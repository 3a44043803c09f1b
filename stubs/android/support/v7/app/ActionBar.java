/*
 * Stand-in for the support library's ActionBar (android.support.v7.app), which no served package
 * holds: a thin wrapper over the platform action bar, with the members the app calls.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Only these four setters exist here, while the support ActionBar is an abstract class with many
 * more members.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setIcon(int resId) {
        bar.setIcon(resId);
    }

    public void setIcon(Drawable icon) {
        bar.setIcon(icon);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
