/*
 * Supplies the device's parts that the app's tests need under Robolectric. These are a media-store
 * content provider that hands back a file Uri, a test JPEG in raw and Base64 form, an answer to
 * the camera request, and a search for a view by its type. install registers the provider and is
 * called from App.ensureServer before the tests drive any screen.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device's parts: the camera writes a photo where it was asked to, and the media store
 * leaves the photo's file address as it is.
 */
public class Device {

    /**
     * Registered under MediaStore's authority, so calls the app makes there reach this class.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Treats arg as a path and returns it as a file Uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the platform the provider has loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    static byte[] jpeg() throws Exception {
        // 640x480, so that scaled images can be checked against a known width; the left and right
        // halves get different colours.
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                img.setRGB(x, y, x < 320 ? 0x3060C0 : 0xF0C020);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded with the desktop ImageIO, since the tests run on the JVM; the result is ordinary
        // JPEG bytes that the app decodes.
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static String jpegBase64() throws Exception {
        // Base64 text in the form the upload messages carry in their b64 field.
        return Base64.encodeToString(jpeg(), Base64.DEFAULT);
    }

    /** Answers the camera request the activity started: writes the photo to its EXTRA_OUTPUT. */
    static Intent takePhoto(Activity a, int requestCode) throws Exception {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Checks that the request came with the expected code and is a camera capture before
        // answering it.
        assertEquals(requestCode, r.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app named the output file in EXTRA_OUTPUT, and the photo is written there as a
        // camera would write it.
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            f.write(jpeg());
        }
        // The started intent is returned for receiveResult, which matches it to the pending
        // request.
        return r.intent;
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: v itself first, then each child in order. Returns the first match, or null
        // when none is found.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup)v).getChildCount(); n++) {
                T t = find(((ViewGroup)v).getChildAt(n), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
