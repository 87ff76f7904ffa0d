/*
 * Callback that delivers a dialog's result as an untyped Object.
 */
package com.BRABETOR.smartSCAN.Documents;

public interface onDialogResult {
    void onDialogResult(Object args);
}
