/*
 * Callback that receives an ObservableScrollView's new and previous scroll offsets.
 */
package com.quavovia.mesh;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView sv, int x, int y, int oldx, int oldy);
}
