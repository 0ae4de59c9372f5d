package com.belmeno.new12;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that resizes itself to fit the drawable's aspect ratio within the measure limits,
 * optionally capped by a ratio of a named ancestor.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;

    private final boolean fitHeight;

    private final int parentId;

    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit mask: 1 = fit width, 2 = fit height, 3 = both. With no value given,
        // neither is set.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;

        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        // Both ratios default to 1, and at 1 the ancestor cap is skipped.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);

        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();

    }



    @Override

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);



        int paddedWidth = getPaddingLeft() + getPaddingRight();

        int paddedHeight = getPaddingTop() + getPaddingBottom();



        // These are the content limits with padding removed. Each one is added back when the final
        // exact spec is built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;

        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;



        // Constrain the maximum size to a ratio of the given ancestor's size

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Walks up the view tree until the ancestor with parentId is found. If none matches,
            // the limits stay unchanged.
            View parent = (View) getParent();

            while (parent != null) {

                if (parent.getId() == parentId) {

                    ViewGroup.LayoutParams lp = parent.getLayoutParams();

                    if (lp != null) {

                        double parentMaxWidth;

                        double parentMaxHeight;

                        // A fixed layout size is used when positive. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's last measured size.
                        // Example: width 1000, ratio 0.5, padding 20 gives 480.
                        if (lp.width > 0) {
                            parentMaxWidth = lp.width * widthRatio - paddedWidth;
                        } else {
                            parentMaxWidth = parent.getMeasuredWidth() * widthRatio - paddedWidth;
                        }

                        if (lp.height > 0) {
                            parentMaxHeight = lp.height * heightRatio - paddedHeight;
                        } else {
                            parentMaxHeight = parent.getMeasuredHeight() * heightRatio - paddedHeight;
                        }

                        // A non-positive cap is ignored, for example when the ancestor has not
                        // been measured yet. A cap only ever shrinks the limit.
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }

                    }

                    break;
                }
                parent = (View) parent.getParent();
            }
        }



        // Work out scale factor required to make image fit maxWidth and maxHeight constraints

        Drawable d = getDrawable();

        if (d != null) {

            // Fit both dimensions only if fit width and fit height are both specified

            if (fitWidth && fitHeight) {

                // Intrinsic size of the drawable

                double dWidth = d.getIntrinsicWidth();

                double dHeight = d.getIntrinsicHeight();



                if (dWidth > 0 && dHeight > 0) {

                    // These locals shadow the ratio fields of the same name.
                    double widthRatio = maxWidth / dWidth;

                    double heightRatio = maxHeight / dHeight;



                    // The smaller scale keeps both sides within their limits. Example: limits
                    // 400x300 and a 200x100 drawable give ratios 2 and 3, so scale 2 and 400x200.
                    double scale = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));



                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int scaledWidth = (int) (scale * dWidth + 0.5);

                    int scaledHeight = (int) (scale * dHeight + 0.5);



                    super.onMeasure(

                            MeasureSpec.makeMeasureSpec(scaledWidth + paddedWidth, MeasureSpec.EXACTLY),

                            MeasureSpec.makeMeasureSpec(scaledHeight + paddedHeight, MeasureSpec.EXACTLY));

                } else {

                    // Don't know the intrinsic height or width - so just call super() with no spec changes and let default behaviour work it out.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (fitWidth) {

                // Intrinsic size of the drawable

                double dWidth = d.getIntrinsicWidth();

                double dHeight = d.getIntrinsicHeight();



                if (dWidth > 0) {

                    // Work out new image height based on ratio to maxWidth (we don't care about aligning width)

                    double newHeight = maxWidth * dHeight / dWidth;



                    int scaledHeight = (int) (newHeight + 0.5);



                    // Do not change default measured width as we don't care if it's wide as we're fitting width

                    super.onMeasure(widthMeasureSpec,

                            MeasureSpec.makeMeasureSpec(scaledHeight + paddedHeight, MeasureSpec.EXACTLY));

                } else {

                    // Don't know the intrinsic width - so just call super() with no spec changes and let default behaviour work it out.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (fitHeight) {

                // Intrinsic size of the drawable

                double dWidth = d.getIntrinsicWidth();

                double dHeight = d.getIntrinsicHeight();



                if (dHeight > 0) {

                    // Work out new image width based on ratio to maxHeight (we don't care about aligning height)

                    double newWidth = maxHeight * dWidth / dHeight;



                    int scaledWidth = (int) (newWidth + 0.5);



                    // Do not change default measured height as we don't care if it's tall as we're fitting height

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddedWidth, MeasureSpec.EXACTLY),

                            heightMeasureSpec);

                } else {

                    // Don't know the intrinsic height - so just call super() with no spec changes and let default behaviour work it out.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else {

                // Neither fit width nor fit height specified - so just use default behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

        } else {

            // Align with default behaviour if no drawable specified on view.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

}
