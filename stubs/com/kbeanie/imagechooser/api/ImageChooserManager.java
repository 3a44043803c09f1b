/*
 * Stand-in for the image chooser library's ImageChooserManager (com.kbeanie.imagechooser.api),
 * which no served package holds: choose() starts the gallery pick (291) or the camera capture
 * (294), and submit() copies the picked image into a file under the folder and reports its path.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * choose() fixes the file path that submit() later uses, and reinitialize() can set that path
 * again before submit(). For a camera capture, submit() reports the path without copying anything.
 */
public class ImageChooserManager {
    private static final int PICK_PICTURE = 291;
    private final Activity activity;
    private final int type;
    private final File folder;
    private ImageChooserListener listener;
    private String filePath;

    /**
     * This stub ignores shouldCreateThumbnails and never writes thumbnails, unlike the library,
     * which makes thumbnail files when it is true.
     */
    public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.folder = new File(Environment.getExternalStorageDirectory(), folderName);
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public String choose() {
        folder.mkdirs();
        filePath = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
        Intent intent;
        if (type == PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        }
        activity.startActivityForResult(intent, type);
        return filePath;
    }

    public void reinitialize(String path) {
        filePath = path;
    }

    public void submit(int requestCode, Intent data) {
        try {
            if (requestCode == PICK_PICTURE) {
                if (data == null || data.getData() == null) {
                    throw new IOException("No image was picked");
                }
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(filePath);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                out.close();
            }
            listener.onImageChosen(new ChosenImage(filePath));
        } catch (IOException e) {
            listener.onError(e.getMessage());
        }
    }
}
