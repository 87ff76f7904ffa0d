/*
 * A LinearLayout that keeps a checked flag and shows it through its child with id
 * android.R.id.checkbox. A CheckBox child is set checked or unchecked, and an ImageView child gets
 * a checked or unchecked icon. With any other child, or no such child, the layout's own background
 * switches between a resource colour and transparent.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.BRABETOR.smartSCAN.R;

/**
 * Чекабл - это вьюшка, в которой содержится вью, которое может быть отмеченным.
 **/
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean mState;
    /**
     * Read once in the constructor from a colour resource and used only as the checked background.
     */
    private int mColorCheck;

    public CheckableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mColorCheck = context.getResources().getColor(R.color.listContactItemBackColor);
    }

    public boolean isChecked() {
        return mState;
    }

    public void setChecked(boolean state) {
        // Returns early when the state is unchanged, so a first setChecked(false) does nothing and
        // the initial look stays as laid out.
        if (mState == state) {
            return;
        }
        mState = state;

        // получаем внутренний элемент и определяем его тип
        final View view = findViewById(android.R.id.checkbox);
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(mState);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(mState ? R.drawable.ic_checked_blue : R.drawable.ic_unchecked);
        } else {
            // Also runs when no child has that id, since findViewById then returns null and both
            // instanceof tests fail.
            setBackgroundColor(state ? mColorCheck : Color.TRANSPARENT);
        }
    }

    public void toggle() {
        setChecked(!mState);
    }
}
