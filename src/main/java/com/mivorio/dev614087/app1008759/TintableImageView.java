/*
 * An ImageView that colors its image with a tint taken from a color state list, applied as a color
 * filter in the current PorterDuff mode. Both constructors read the tint from XML attributes.
 * drawableStateChanged reapplies the matching color whenever the view's state changes and the list
 * is stateful. setTint replaces the list and mode at runtime and clears the filter when given
 * null.
 */
package com.mivorio.dev614087.app1008759;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha but replaces its colors with the tint color, so a shape is
     * recolored without changing its outline.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readTintAttributes(context, attributeSet, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readTintAttributes(context, attributeSet, 0);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the color for the current drawable state, for example pressed or enabled, and
            // falls back to 0 (fully transparent) when no entry matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void readTintAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        if (context != null) {
            try {
                // If a referenced resource is missing, the NotFoundException is caught and
                // tintList keeps its previous value, which is null at construction, so the view
                // simply shows no tint.
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                // The tint is the only attribute read. A resource reference goes through
                // AppCompatResources so color-state-list resources resolve; otherwise it is read
                // as a plain color.
                int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                typedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list needs recoloring; a single-color list already got its filter at
        // construction or in setTint.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        this.tintList = colorStateList;
        this.tintMode = mode;
        if (colorStateList != null) {
            // Unlike applyTint this goes straight to the superclass filter and invalidates to
            // force a redraw; a null list instead removes any filter.
            super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }
}
