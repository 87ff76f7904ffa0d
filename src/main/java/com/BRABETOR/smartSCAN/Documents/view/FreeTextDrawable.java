/*
 * Draggable drawable that carries the FreeText record it shows, so both can be read or replaced
 * together.
 */
package com.BRABETOR.smartSCAN.Documents.view;

import android.graphics.drawable.Drawable;

import com.BRABETOR.smartSCAN.DataBase.Structures;

public class FreeTextDrawable extends DraggableDrawable {

    private Structures.FreeText freeText;

    public FreeTextDrawable(Structures.FreeText freeText, final Drawable drawable) {
        super(drawable);
        this.freeText = freeText;
    }

    /**
     * Leaves freeText null, so getFreeText returns null until updateFreeText is called.
     */
    public FreeTextDrawable(final Drawable drawable) {
        super(drawable);
    }

    public FreeTextDrawable(Structures.FreeText freeText, final int width, final int height) {
        super(width, height);
        this.freeText = freeText;
    }

    public Structures.FreeText getFreeText() {
        return freeText;
    }

    /**
     * Replaces the record and the drawn text in one call so they stay matched.
     */
    public void updateFreeText(Structures.FreeText freeText, final TextDrawable drawable) {
        this.freeText = freeText;
        setDrawable(drawable);
    }
}
