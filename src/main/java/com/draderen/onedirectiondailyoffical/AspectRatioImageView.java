/*
 * An ImageView that works out its measured size from its drawable's aspect ratio, and can first
 * cap the space it uses to a fraction of a chosen ancestor's size. The constructor reads the
 * adjust flags, target id and ratios from XML attributes once into final fields, and onMeasure
 * uses them on every pass. It takes the space left after padding from the incoming specs, may
 * shrink it by the ancestor cap, then picks a mode from the adjust flags. Each mode turns the
 * drawable's intrinsic size into EXACTLY specs passed to ImageView.onMeasure. With no drawable, no
 * flags or a non-positive intrinsic size, the incoming specs are passed on unchanged.
 */
package com.draderen.onedirectiondailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
        private final boolean adjustHeight;
        private final boolean adjustWidth;
        /**
         * Fraction of the target ancestor's height that caps the available height; it only takes
         * effect when ratioTargetId is set.
         */
        private final double heightRatio;
        /**
         * Id of the ancestor whose size caps the measured space; View.NO_ID turns the cap off.
         */
        private final int ratioTargetId;
        private final double widthRatio;

        /**
         * Layout inflation calls this two-argument form, so it delegates with no default style.
         */
        public AspectRatioImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
            // Bit 0x1 of adjust enables width adjustment and bit 0x2 enables height
            // adjustment, so a value of 3 enables both. Defaults are no adjustment, no target (View.NO_ID)
            // and ratios of 1.0.
            this.adjustWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1);
            this.adjustHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2);
            this.ratioTargetId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
            this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
            this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
            // The TypedArray must be recycled after use, so every value is copied into the final
            // fields first.
            typedArray.recycle();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // Only the spec sizes are used and the spec modes are ignored, so these values are the
            // spec size minus padding whatever the mode.
            double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            // With both ratios at 1.0 the ancestor search is skipped even if a target id is set.
            if ((this.ratioTargetId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
            {
                // Limit the available space to a fraction of the target ancestor's size
                ViewParent parent = getParent();
                // Climbs the parent chain until the parent is no longer a View or the target id
                // matches.
                while (parent instanceof View)
                {
                    View view = (View)parent;
                    if (view.getId() == this.ratioTargetId)
                    {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        if (layoutParams != null)
                        {
                            // An explicit positive layout size wins, while MATCH_PARENT and
                            // WRAP_CONTENT are negative and fall back to the measured size.
                            // Example: layout width 600, widthRatio 0.5 and padding 20 give
                            // maxWidth 280.
                            double maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                            double maxHeight;
                            if (layoutParams.height > 0)
                                maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                            else
                                maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                            // The cap can only shrink the space, and a non-positive maximum, such
                            // as from an unmeasured ancestor, leaves it as it was.
                            if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
                                availableWidth = maxWidth;
                            if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
                                availableHeight = maxHeight;
                        }
                        // The search stops at the first matching ancestor, even when that ancestor
                        // has no layout params.
                        break;
                    }
                    parent = view.getParent();
                }
            }
            Drawable drawable = getDrawable();
            if (drawable != null)
            {
                if ((this.adjustWidth) && (this.adjustHeight))
                {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
                    {
                        // Fits the drawable inside the available box. Example: 300×300 available
                        // and a 600×400 drawable give scale min(0.5, 0.75) = 0.5, so the content
                        // is 300×200 plus padding.
                        double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                        // Adding 0.5 before the int cast rounds to the nearest pixel.
                        super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(0.5D + scale * intrinsicWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(0.5D + scale * intrinsicHeight), View.MeasureSpec.EXACTLY));
                        return;
                    }
                    // Drawables with no intrinsic size report -1, which lands here.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                if (this.adjustWidth)
                {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    if (intrinsicWidth > 0.0D)
                    {
                        // The height follows the width. Example: 400 available and an 800×600
                        // drawable give 300. The original width spec is passed on, so the ancestor
                        // cap changes only the derived height.
                        double height = availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(height + 0.5D), View.MeasureSpec.EXACTLY));
                        return;
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                if (this.adjustHeight)
                {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    if (intrinsicHeight > 0.0D)
                    {
                        // The mirror of the width case: the width comes from the available height,
                        // and the height spec is passed on unchanged.
                        double width = availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                        super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(width + 0.5D), View.MeasureSpec.EXACTLY), heightMeasureSpec);
                        return;
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // A drawable is set but neither adjust flag is on, so the view measures like a
                // plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
