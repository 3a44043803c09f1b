package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.quavovia.chatgods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void mainActivityOpensWithTitleAndSetupHelper() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Chat Gods", a.getActionBar().getTitle());
        assertEquals("Set your name", ((TextView)a.getWindow().getDecorView().findViewById(R.id.helper_text)).getText().toString());
    }
}
