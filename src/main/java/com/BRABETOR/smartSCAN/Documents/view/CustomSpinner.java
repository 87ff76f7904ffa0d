/*
 * Spinner subclass whose five constructors pass their arguments unchanged to Spinner's matching
 * constructors, so it adds no behaviour of its own.
 */
package com.BRABETOR.smartSCAN.Documents.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

    public CustomSpinner(final Context context) {
        super(context);
    }

    /**
     * mode picks Spinner's dialog or dropdown popup style.
     */
    public CustomSpinner(final Context context, final int mode) {
        super(context, mode);
    }

    public CustomSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr, final int mode) {
        super(context, attrs, defStyleAttr, mode);
    }
}
