package com.quavovia.mesh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position to a ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {
	private ScrollViewListener scrollViewListener;

	/**
	 * This two-argument constructor is the one used when the view is inflated from layout XML.
	 */
	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener l) {
		scrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	/**
	 * Reports the current position, for changes of content that move no scroll offset.
	 */
	public void didScrollChange() {
		// Passing the same old and new position tells the listener the current offset without
		// reporting any movement.
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}
}
