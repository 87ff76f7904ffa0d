/*
 * Callback that is handed the one Languages value that was chosen.
 */
package com.BRABETOR.smartSCAN.utils;

public interface ChooseLanguageInterface {
    void onChoose(Languages language);
}
