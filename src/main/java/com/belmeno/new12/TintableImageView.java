/*
 * Extends ImageView with a tint given as a color state list. The color matching the current
 * drawable state is applied as a color filter using the chosen Porter-Duff mode, which is SRC_IN
 * by default. The tint comes from XML attributes at construction or from setTint. It is applied
 * again whenever the drawable state changes and the list is stateful.
 */
package com.belmeno.new12;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    // Attributes
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Color 0 is used when no entry in the list matches the current states.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // If a color resource cannot be found, the exception is swallowed and the view stays
        // untinted.
        try {
            if (context != null) {
                TintTypedArray styled = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // A resource reference is resolved through AppCompatResources, and otherwise the
                // attribute is read directly as a color or color list.
                int resourceId = styled.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = styled.getColorStateList(R.styleable.TintableImageView_tint);
                }
                styled.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored) { }
    }
    
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        }
        else {
            // A null tint removes any existing filter instead of applying one.
            super.clearColorFilter();
        }
    }

    
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Update tint
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
