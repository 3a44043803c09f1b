/*
 * An image view that draws a white stroked arc over its image, starting at 90 degrees. The
 * defaults give a full 360-degree circle that is on from the start. The paint and oval are created
 * lazily on the first draw, and the oval is resized to the canvas on every draw.
 */
package com.quavovia.mesh;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView 
{
  private Paint p;
  private RectF oval;
  private boolean drawArc = true;
  private float angle = 360;
  private int border = -20;

  public RoundImageView(Context context) { super(context); }

  public RoundImageView(Context context, AttributeSet attrs) { super(context, attrs); }

  public RoundImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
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

    // A negative border pushes the oval outward: with -20, a 100x100 canvas gives an oval from -20
    // to 120, which is 20 pixels beyond each edge.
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
