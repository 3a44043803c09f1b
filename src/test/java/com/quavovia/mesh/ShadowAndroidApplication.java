/*
 * Stands in for libGDX's GL surface only: Robolectric has neither EGL nor the backend's native
 * library, so AndroidApplication loads no natives here, hands back a plain view for the game, and
 * runs the Activity lifecycle without the GL, input and audio parts. GdxGame itself is real.
 */
package com.quavovia.mesh;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AndroidApplication.class)
public class ShadowAndroidApplication extends ShadowActivity {
    @RealObject
    AndroidApplication real;

    /**
     * An empty static initializer, so no native library load is attempted when the class is first
     * used.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        // The listener and config are ignored, so nothing here drives the game's render loop.
        return new View(real);
    }

    @Implementation
    protected void onResume() {
        // Calls Activity's own onResume and skips AndroidApplication's. Android still requires the
        // super call, or it throws.
        reflector(ActivityReflector.class, real).onResume();
    }

    @Implementation
    protected void onPause() {
        reflector(ActivityReflector.class, real).onPause();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onResume();

        @Direct
        void onPause();
    }
}
