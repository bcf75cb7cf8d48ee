package com.draderen.linkinparkofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that derives one or both of its sides from the drawable's aspect ratio. The available
 * space can be capped by a fraction of an ancestor view chosen by id.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fixHeight;
    private final boolean fixWidth;
    private final int ratioViewId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set. Bit 1 fixes width and bit 2 fixes height, so a value of 3 sets
        // both.
        boolean enabled = (a.getInt(0, 0) & 1) == 1;
        fixWidth = enabled;
        enabled = (a.getInt(0, 0) & 2) == 2;
        fixHeight = enabled;
        // -1 means there is no ancestor to cap against.
        this.ratioViewId = a.getResourceId(2, -1);
        this.widthRatio = (double) a.getFloat(3, 1.0F);
        this.heightRatio = (double) a.getFloat(1, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double maxHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);
        // Cap the available size by a fraction of the ancestor whose id is ratioViewId
        if (!(this.ratioViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            View ratioView = (View) getParent();
            while (ratioView != null) {
                if (ratioView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams params = ratioView.getLayoutParams();
                    if (params != null) {
                        double ratioWidth;
                        double ratioHeight;
                        double rw;
                        double rh;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so in those cases the ancestor's last
                        // measured width is used.
                        if (params.width > 0) {
                            ratioWidth = ((double) params.width) * this.widthRatio;
                        } else {
                            ratioWidth = ((double) ratioView.getMeasuredWidth()) * this.widthRatio;
                        }
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of padding
                        // give a cap of 480.
                        rw = ratioWidth - ((double) paddingWidth);
                        if (params.height > 0) {
                            ratioHeight = ((double) params.height) * this.heightRatio;
                        } else {
                            ratioHeight = ((double) ratioView.getMeasuredHeight()) * this.heightRatio;
                        }
                        rh = ratioHeight - ((double) paddingHeight);
                        // The cap only ever shrinks the space. A non-positive cap, such as an
                        // ancestor not yet measured, is ignored.
                        if (rw > 0.0d && maxWidth > rw) {
                            maxWidth = rw;
                        }
                        if (rh > 0.0d && maxHeight > rh) {
                            maxHeight = rh;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even if its layout params
                    // are null.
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
            // With both sides fixed, the drawable is scaled uniformly to fit inside maxWidth by
            // maxHeight. Example: 200x100 into 300x300 gives a factor of 1.5 and a size of
            // 300x150.
            if (this.fixWidth && this.fixHeight) {
                dw = (double) d.getIntrinsicWidth();
                double dh = (double) d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so the default measuring is used.
                if (dw <= 0.0d || dh <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // abs keeps the factor non-negative when padding exceeds the spec size.
                factor = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
                // Adding 0.5 rounds to the nearest pixel. Padding is added back and both specs are
                // exact.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((dw * factor) + 0.5d)) + paddingWidth, 1073741824), MeasureSpec.makeMeasureSpec(((int) ((dh * factor) + 0.5d)) + paddingHeight, 1073741824));
                return;
            }
            if (this.fixWidth) {
                dw = (double) d.getIntrinsicWidth();
                if (dw > 0.0d) {
                    // Width keeps the incoming spec. Height is intrinsic height times maxWidth
                    // over intrinsic width. Example: a 400x300 drawable with maxWidth 200 gives
                    // 150 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + ((((double) d.getIntrinsicHeight()) * maxWidth) / dw))) + paddingHeight, 1073741824));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.fixHeight) {
                double dh = (double) d.getIntrinsicHeight();
                if (dh > 0.0d) {
                    // Mirror of the fixed-width case: width is intrinsic width times maxHeight
                    // over intrinsic height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + ((((double) d.getIntrinsicWidth()) * maxHeight) / dh))) + paddingWidth, 1073741824), heightMeasureSpec);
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
