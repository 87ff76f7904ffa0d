/*
 * Draggable drawable that carries the stroke lines of the signature it shows.
 */
package com.BRABETOR.smartSCAN.Documents.view;

import android.graphics.drawable.Drawable;

import com.BRABETOR.smartSCAN.DataBase.Structures;

public class SignatureDrawable extends DraggableDrawable {

    private Structures.Line[] lines;

    public SignatureDrawable(final Drawable drawable, final Structures.Line[] lines) {
        super(drawable);
        this.lines = lines;
    }

    /**
     * Leaves lines null, so getLines returns null until setLines is called.
     */
    public SignatureDrawable(final Drawable drawable) {
        super(drawable);
    }

    public SignatureDrawable(final Structures.Line[] lines, final int width, final int height) {
        super(width, height);
        this.lines = lines;
    }

    public Structures.Line[] getLines() {
        return lines;
    }

    public void setLines(final Structures.Line[] lines) {
        this.lines = lines;
    }
}
