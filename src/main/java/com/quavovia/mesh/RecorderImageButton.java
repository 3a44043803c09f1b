/*
 * An image button that can draw a white arc over its image, starting at 90 degrees and sweeping
 * the angle given to setArc, once enableArc(true) is called. The paint and oval are built lazily
 * on the first draw. Each draw fits the oval to the canvas, inset by the border on every side.
 * enableArc and setArc only store values, so a redraw is needed to show them.
 */
package com.quavovia.mesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RecorderImageButton extends ImageButton {	
  private Paint p;
  private RectF oval;
	private boolean drawArc = false;
	private float angle = 0;
	private int border = 4;

  public RecorderImageButton(Context context) { super(context); }

	public RecorderImageButton(Context context, AttributeSet attrs) { super(context, attrs); }

	public RecorderImageButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	public void init() {
		p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(5);
		oval = new RectF(border, border, 0, 0);
	}

	@Override
  public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (p == null) {
		  init();
    }

    int w = canvas.getWidth(), h = canvas.getHeight();
    
    // With border 4, a 100x100 canvas gives an oval from 4 to 96 on both axes.
    if (oval.right != w-border) {
    	oval.right = w-border;
    }
    
    if (oval.bottom != h-border) {
    	oval.bottom = h-border;
    }
    
    if (drawArc) {
    	canvas.drawColor(0);
    	canvas.drawArc(oval, 90, angle, false, p);
    }
  }
	
	public void enableArc(boolean b) {
		drawArc = b;
	}
	
	public void setArc(float degrees) {
		angle = degrees;
	}
}
