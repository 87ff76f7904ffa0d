/*
 * Callback reporting that the info action was clicked at a list position.
 */
package com.BRABETOR.smartSCAN.Documents;

public interface OnClickInfo {
    void onClickInfo(int position);
}
