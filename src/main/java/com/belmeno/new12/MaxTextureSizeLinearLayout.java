/*
 * Publishes the hardware canvas's bitmap size limits into the static fields of BitmapLimits, for
 * other code to read once this layout has drawn.
 */
package com.belmeno.new12;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// Records the canvas's maximum bitmap size on the first draw when hardware accelerated,
// then stops drawing.
public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Layouts normally skip onDraw; clearing this flag lets the first draw reach it.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      BitmapLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
      BitmapLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }
    // Without this, every frame would rewrite the same values.
    setWillNotDraw(true);
  }
}
