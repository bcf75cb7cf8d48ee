/*
 * Sizes an ImageView so the image keeps its intrinsic proportions inside the space it is offered.
 * The constructor reads from layout attributes which sides are fixed, an optional ancestor view
 * id, and width and height fractions. onMeasure takes the parent's offered size minus padding as
 * the bound and may shrink it to a fraction of that ancestor's size. It then hands ImageView exact
 * measure specs that follow the drawable's aspect ratio. With no drawable, no fixed side, or a
 * drawable lacking a positive intrinsic size on the side used, the parent's specs pass through
 * unchanged.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When set alone, the height spec is kept and the width is derived from the drawable's ratio.
     * When set with fixWidth, the image is scaled to fit both bounds.
     */
    private final boolean fixHeight;
    private final boolean fixWidth;
    /**
     * -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
     */
    private final int ratioViewId;
    /**
     * Fraction of the ancestor's size, 1.0 by default. When both fractions are 1.0 the ancestor
     * search is skipped entirely.
     */
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixedSides is a bit set. Bit 1 fixes width and bit 2 fixes height, so a value of 3 sets
        // both.
        fixWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 1) == 1;
        fixHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 2) == 2;
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are not consulted; only the sizes are used, as upper bounds for the content
        // area.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = sizeWidth - paddingWidth;
        double maxHeight = sizeHeight - paddingHeight;
        // Cap the available size by a fraction of the ancestor whose id is ratioViewId
        if (!(this.ratioViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Walks up the parents and stops at the first one whose id matches, or at the root if
            // none does.
            View ratioView = (View) getParent();
            while (ratioView != null) {
                if (ratioView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams params = ratioView.getLayoutParams();
                    if (params != null) {
                        double ratioWidth;
                        double ratioHeight;
                        double rw;
                        double rh;
                        // A positive layout width wins. MATCH_PARENT and WRAP_CONTENT are negative
                        // constants, so they fall back to the ancestor's last measured width.
                        if (params.width > 0) {
                            ratioWidth = params.width * this.widthRatio;
                        } else {
                            ratioWidth = ratioView.getMeasuredWidth() * this.widthRatio;
                        }
                        rw = ratioWidth - paddingWidth;
                        if (params.height > 0) {
                            ratioHeight = params.height * this.heightRatio;
                        } else {
                            ratioHeight = ratioView.getMeasuredHeight() * this.heightRatio;
                        }
                        rh = ratioHeight - paddingHeight;
                        // Only a positive cap smaller than the current bound replaces it. For
                        // example, an ancestor 1000 px wide with widthRatio 0.5 and padding 20
                        // gives rw 480, which replaces a maxWidth of 700 but leaves 400.
                        if (rw > 0.0d && maxWidth > rw) {
                            maxWidth = rw;
                        }
                        if (rh > 0.0d && maxHeight > rh) {
                            maxHeight = rh;
                        }
                    }
                    break;
                } else {
                    ratioView = (View) ratioView.getParent();
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            double dw;
            double factor;
            if (this.fixWidth && this.fixHeight) {
                dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw <= 0.0d || dh <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller factor makes both sides fit. A 200x100 drawable in a 300x300 bound
                // gives factors 1.5 and 3, so 1.5 is used and the content is 300x150. Adding 0.5
                // before the int cast rounds to the nearest pixel, and padding is added back.
                factor = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((dw * factor) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((dh * factor) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
                return;
            }
            if (this.fixWidth) {
                dw = d.getIntrinsicWidth();
                if (dw > 0.0d) {
                    // The width spec stays as given, and the height becomes intrinsic height *
                    // maxWidth / intrinsic width. A 400x300 drawable with maxWidth 200 gets height
                    // 150 plus vertical padding, forced EXACTLY.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + ((d.getIntrinsicHeight() * maxWidth) / dw))) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.fixHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0.0d) {
                    // Mirror of the fixWidth case: a 400x300 drawable with maxHeight 150 gets
                    // width 200 plus horizontal padding, while the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + ((d.getIntrinsicWidth() * maxHeight) / dh))) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
