/*
 * Builds a small pop-up menu of labelled icon entries stacked above an anchor view. addButton
 * inflates each entry as a sibling of the anchor, routes the given click listener to both its icon
 * and its title, and keeps the entry hidden in a list. show() stacks the entries in a column by
 * raising each entry's bottom margin above the anchor's, then slides and fades them in; hide()
 * drops them back to the anchor's margin and hides them. While the menu is shown, the anchor's tag
 * holds it, which is how FBAScrolling finds the menu and closes it.
 */
package com.BRABETOR.smartSCAN.utils;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.R;

import java.util.ArrayList;

public class FABMenu {

    //==============================================================================================
    // Private fields

    private View mAnchor;
    /**
     * True only between show() and the next hide(); toggleVisibility() picks what to do from this
     * flag.
     */
    private boolean mVisible = false;
    /**
     * Entries are kept in the order they were added; show() places the first one lowest, nearest
     * the anchor.
     */
    private ArrayList<View> mButtons = new ArrayList<>();

    //==============================================================================================
    // Constructor

    public FABMenu(@NonNull View anchor) {
        super();
        // The anchor must already be attached to a ViewGroup before addButton runs, because
        // entries are inserted into its parent.
        mAnchor = anchor;
    }

    //==============================================================================================
    // Getter

    public Context getContext() {
        return mAnchor != null ? mAnchor.getContext(): null;
    }

    //==============================================================================================
    // Public methods

    public void addButton(@DrawableRes int icon, @StringRes int text, @Nullable final View.OnClickListener onClick) {
        // The cast throws ClassCastException if the anchor's parent is not a ViewGroup; sharing
        // that parent is what lets margins measured from the anchor's bottom margin line the
        // entries up.
        ViewGroup root = (ViewGroup)mAnchor.getParent();
        // Inflating against root without attaching gives the entry layout params from that parent,
        // so the explicit addView below must follow.
        View button = LayoutInflater
                .from(getContext())
                .inflate(R.layout.lo_fab_menu,root, false);

        root.addView(button);

        // Only a TextView with android.R.id.title and an ImageButton with android.R.id.icon are
        // filled in; anything else in the layout is left as it is.
        View title = button.findViewById(android.R.id.title);
        if (title instanceof TextView) {
            ((TextView) title).setText(text);
        }

        View icoView = button.findViewById(android.R.id.icon);
        if (icoView instanceof ImageButton) {
            ((ImageButton) icoView).setImageResource(icon);
            if (onClick != null) {
                // The caller's listener receives whichever view was tapped, the icon here or the
                // title below.
                icoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClick.onClick(v);
                    }
                });
            }
        }

        if (onClick != null) {
            View btnText = button.findViewById(android.R.id.title);
            if (btnText != null) {
                btnText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClick.onClick(v);
                    }
                });
            }
        }

        // Entries stay hidden until show(); hide() later sets them GONE rather than INVISIBLE.
        button.setVisibility(View.INVISIBLE);

        mButtons.add(button);
    }

    public void toggleVisibility() {
        if (mVisible) {
            hide(true);
        }
        else {
            show();
        }
    }

    public void show() {
        // With no entries, nothing changes and mVisible stays false, so toggleVisibility() keeps
        // calling show().
        if (mAnchor != null && mButtons.size() > 0) {
            mAnchor.bringToFront();
            mAnchor.setTag(this);

            // The anchor's measured height is used only if the theme has no actionBarSize or
            // reading it throws.
            int buttonHeight = mAnchor.getMeasuredHeight();
            try {
                TypedValue tv = new TypedValue();
                if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    buttonHeight = getContext().getResources().getDimensionPixelSize(tv.resourceId);
                }
            }
            catch (Exception ex) {
                buttonHeight = mAnchor.getMeasuredHeight();
            }

            // The first gap is a sixth of the entry height and later gaps an eighth; with a height
            // of 56 px, the entries sit 65, 128 and 191 px above the anchor's bottom margin.
            int shadowSize = buttonHeight / 6;
            // The anchor's layout params must be MarginLayoutParams, or this cast throws.
            ViewGroup.MarginLayoutParams anchorMargin = (ViewGroup.MarginLayoutParams)mAnchor.getLayoutParams();
            int sumButtons = buttonHeight + shadowSize;

            for(View button : mButtons) {
                button.setVisibility(View.VISIBLE);

                ViewGroup.MarginLayoutParams buttonMargin = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
                buttonMargin.bottomMargin = anchorMargin.bottomMargin + sumButtons;
                button.setLayoutParams(buttonMargin);

                // Each entry starts at the anchor's level, sumButtons pixels below its new place,
                // and bounces up into position.
                TranslateAnimation translate = new TranslateAnimation(
                        0,
                        0,
                        sumButtons,
                        0);

                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new BounceInterpolator());
                set.setDuration(600);
                set.addAnimation(translate);
                AlphaAnimation fade = new AlphaAnimation(0, 1);
                set.addAnimation(fade);
                button.startAnimation(set);

                shadowSize = buttonHeight / 8;
                sumButtons = sumButtons + buttonHeight + shadowSize;
            }

            mVisible = true;
        }
    }

    public void hide(boolean animated) {
        ViewGroup.MarginLayoutParams anchorMargin = (ViewGroup.MarginLayoutParams)mAnchor.getLayoutParams();

        for (View button : mButtons) {

            if (animated) {
                ViewGroup.MarginLayoutParams buttonMargin = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
                // This is negative because the entry sits higher than the anchor: an anchor margin
                // of 16 and an entry margin of 81 give -65, so the entry is first drawn 65 px up
                // and then slides down to the anchor.
                int margin = anchorMargin.bottomMargin - buttonMargin.bottomMargin;
                buttonMargin.bottomMargin = anchorMargin.bottomMargin;
                button.setLayoutParams(buttonMargin);

                TranslateAnimation translate = new TranslateAnimation(
                        0,
                        0,
                        margin,
                        0);

                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.setDuration(500);
                set.addAnimation(translate);
                AlphaAnimation fade = new AlphaAnimation(1, 0);
                set.addAnimation(fade);
                button.startAnimation(set);
            }

            button.setVisibility(View.GONE);
        }

        mVisible = false;

        // Clearing the tag stops FBAScrolling from finding and hiding a menu that is already
        // closed.
        mAnchor.setTag(null);
    }

}
