/*
 * Sizes an ImageView from its drawable's intrinsic size so the image keeps its shape, bounded by
 * the space the parent offers and, optionally, by a fraction of a chosen ancestor's size. The
 * constructor reads the matchRatio bit flags, the ancestor id and two ratios from XML once, and
 * onMeasure uses them on every pass. onMeasure first narrows the available width and height using
 * the ancestor, then picks exact sizes for one or both axes from the drawable and passes the
 * rebuilt specs to ImageView.onMeasure.
 */
package com.torveza.songs.lasthitrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that resizes itself based on its drawable dimensions or optionally preserves a fixed aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one matchRatio int: bit 1 scales the height from the available width,
     * bit 2 scales the width from the available height, and a value of 3 sets both, which fits the
     * image inside both bounds.
     */
    private final boolean matchRatioWidth;
    private final boolean matchRatioHeight;
    private final int relativeToId;
    /**
     * Both ratios default to 1.0, and when both stay at 1 the ancestor lookup in onMeasure is
     * skipped even if relativeTo is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // The TypedArray must be recycled after the reads below, so every attribute is copied into
        // a final field first.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        matchRatioWidth = (a.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 1) == 1;
        matchRatioHeight = (a.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Bounds are only ever narrowed here: the ancestor-derived size replaces maxWidth or
        // maxHeight only when it is positive and smaller.
        if (relativeToId != -1
                && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            while (true) {
                // Reaching the root (no parent, or the window's ViewRootImpl, which is not a View)
                // without a matching id leaves maxWidth and maxHeight at the spec sizes minus padding.
                View view = parent instanceof View ? (View) parent : null;
                if (view == null) {	// view not found!
                    break;
                }
                if (view.getId() == relativeToId) {	// we found the reference ancestor view, so we can layout...
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are not positive, so the ancestor's last measured width is
                        // used instead. Example: measured width 600, widthRatio 0.5, horizontal
                        // padding 20 gives 280, which replaces a maxWidth of 400.
                        double tmpWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio;
                        tmpWidth -= horizontalPadding;
                        double tmpHeight;
                        if (layoutParams.height > 0) {
                            tmpHeight = layoutParams.height * heightRatio;
                        } else {
                            tmpHeight = view.getMeasuredHeight() * heightRatio;
                        }
                        tmpHeight -= verticalPadding;
                        if (tmpWidth > 0 && maxWidth > tmpWidth) {
                            maxWidth = tmpWidth;
                        }
                        if (tmpHeight > 0 && maxHeight > tmpHeight) {
                            maxHeight = tmpHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchRatioWidth && matchRatioHeight) {
                double originalWidth = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalWidth > 0 && originalHeight > 0) {
                    // scale to fit inside both bounds
                    final double scale = Math.min(Math.abs(maxWidth / originalWidth), Math.abs(maxHeight / originalHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    widthSize = (int) (0.5 + originalWidth * scale) + horizontalPadding;
                    heightSize = (int) (0.5 + originalHeight * scale) + verticalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchRatioWidth) {
                double originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0) {
                    double originalHeight = drawable.getIntrinsicHeight();
                    // Only the height is forced: a 200x100 drawable with maxWidth 300 gives 100 *
                    // 300 / 200 = 150, plus 0.5, cast to 150, plus vertical padding. The width
                    // keeps its incoming size and mode.
                    heightSize = (int) (0.5 + (originalHeight * maxWidth / originalWidth)) + verticalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, modeWidth);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchRatioHeight) {
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalHeight > 0) {
                    double originalWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the width is forced to the drawable's shape at the
                    // available height, while the height keeps its incoming size and mode.
                    widthSize = (int) (0.5 + (originalWidth * maxHeight / originalHeight)) + horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, modeHeight);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
