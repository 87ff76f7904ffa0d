/*
 * Callback pair for when shown page corners are accepted or dismissed.
 */
package com.BRABETOR.smartSCAN.Documents;

public interface OnCornersAccept {
    void onCornersAccept();

    void onCornersDismiss();
}
