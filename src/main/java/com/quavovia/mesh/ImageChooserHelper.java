/*
 * Starts image selection, either a gallery pick or a camera capture, through ImageChooserManager
 * under the "Pictures/ChatGods" folder. Each start method stores the activity, chooser type and
 * the path returned by choose(), so reinitializeImageChooser can later build a fresh manager with
 * the same type and path. Results for camera captures come back to this helper's callbacks, which
 * switch to the UI thread through the stored activity. The callbacks do nothing when no start
 * method has yet stored an activity.
 */
package com.quavovia.mesh;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

public class ImageChooserHelper implements ImageChooserListener {
	private static final String TAG = ImageChooserHelper.class.getName();
	private ProgressBar pbar;
	private Activity activity;
	private int chooserType;
	private String filePath;
	public ImageChooserManager imageChooserManager;
	private final String folderName="Pictures/ChatGods";
	
	private void setVisibility(int status) {
	}
	
	/**
	 * Gallery results go to the caller's listener, not to this helper, so onImageChosen and
	 * onError below are not called for this path.
	 */
	public void chooseImage(Activity activity, ImageChooserListener listener) {
		this.activity=activity;
		// 291: pick a picture from the gallery
		chooserType=291;
		imageChooserManager = new ImageChooserManager(
				activity, 291,
				folderName, false);
		imageChooserManager.setImageChooserListener(listener);
		try {
			setVisibility(View.VISIBLE);
			// The returned path is kept for reinitializeImageChooser; any exception is printed and
			// swallowed, so the caller gets no failure signal.
			filePath = imageChooserManager.choose();
			Log.i(TAG, "filePath: " + filePath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers this helper as the listener, so camera results arrive in onImageChosen or onError.
	 */
	public void takePicture(Activity activity) {
		this.activity=activity;
		// 294: capture a picture with the camera
		chooserType=294;
		imageChooserManager = new ImageChooserManager(
				activity, 294,
				folderName, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			if (pbar != null)
				pbar.setVisibility(View.VISIBLE);
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onImageChosen(final ChosenImage image) {
		// activity is only set by chooseImage or takePicture; a callback before either has run is
		// logged and dropped.
		if(activity==null) {
			Log.i(TAG, "onImageChosen() with null activity. Strange.");
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setVisibility(View.GONE);
				if (image != null) {
					String path = image.getFilePathOriginal();  
					Log.i(TAG, "done, path=" + path);

				}
			}
		});

	}

	@Override
	public void onError(final String reason) {
		if(activity==null) {
			Log.i(TAG, "onError() with null activity. Strange.");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
				// The toast uses the stored activity as its context and runs inside runOnUiThread.
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Needs chooseImage or takePicture to have run first, or activity, chooserType and filePath
	 * are still null, 0 and null. The fourth argument is always true and this helper is always the
	 * listener, even when the earlier call was a gallery pick.
	 */
	public void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(activity,
				chooserType, folderName, true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}
}
