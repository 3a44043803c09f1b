package com.quavovia.mesh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Takes camera photos (request code 1) into a file and scales image files down for display and
 * upload.
 */
public class ImageRequest {
	/**
	 * takePicture sets this and scaleCurrentTo reads it, so the result for request 1 scales the
	 * file the camera was just told to write. Being static, it holds only one pending photo at a
	 * time.
	 */
	public static String mCurrentPhotoPath;

	public static void takePicture(Activity a, View v) {
		File f = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
		mCurrentPhotoPath = f.getAbsolutePath();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full-size photo to this file instead of
		// returning a thumbnail.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		a.startActivityForResult(i, 1);
	}

	public static Bitmap scaleCurrentTo(ImageView v, boolean rotate) {
		return scaleTo(mCurrentPhotoPath, v, rotate);
	}

	/**
	 * Scales to the view's size, or its layout size before it is laid out, and shows the result.
	 */
	public static Bitmap scaleTo(String path, ImageView v, boolean rotate) {
		// getWidth() is 0 before layout, so the layout size is used then. Once the view is laid
		// out, its measured size wins.
		int w = Math.max(v.getWidth(), v.getLayoutParams().width);
		int h = Math.max(v.getHeight(), v.getLayoutParams().height);
		Bitmap b = scaleTo(path, w, h, rotate);
		if (b != null) {
			v.setImageBitmap(b);
		}
		return b;
	}

	/**
	 * Fits the image within w x h, keeping its aspect; rotate turns it upright as its EXIF data
	 * says, for photos straight from the camera. Null when the file is no image.
	 */
	public static Bitmap scaleTo(String path, int w, int h, boolean rotate) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the image's dimensions, not its pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		// Sampling by the smaller ratio keeps the decoded image at least as large as the target on
		// one side. For example, 640x480 into 320x320 gives min(2, 1) = 1.
		o.inSampleSize = Math.max(1, Math.min(o.outWidth / w, o.outHeight / h));
		o.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(path, o);
		if (b == null) {
			return null;
		}
		// This fits the image exactly after sampling. For example, 640x480 into 320x320 gives
		// min(0.5, 0.667) = 0.5, which yields 320x240.
		float scale = Math.min((float)w / b.getWidth(), (float)h / b.getHeight());
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		if (rotate) {
			// The rotation is applied after scaling, so w and h bound the image before it is
			// turned. A 90 or 270 degree turn swaps its width and height.
			m.postRotate(exifDegrees(path));
		}
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/**
	 * Returns clockwise degrees from the EXIF orientation. Mirrored orientations, a missing tag
	 * and an unreadable file all give 0.
	 */
	private static int exifDegrees(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			default: return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
