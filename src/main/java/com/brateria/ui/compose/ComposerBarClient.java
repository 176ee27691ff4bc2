/*
 * Callbacks fired when a composer tab is chosen, plus a query the tab icons use to tell whether
 * location sharing is on.
 */
package com.brateria.ui.compose;

public interface ComposerBarClient {

    void onComposerTextMessageOptionSelected();

    void onComposerCameraOptionSelected();

    void onComposerGalleryOptionSelected();

    void onComposerPollOptionSelected();

    void onComposerGifOptionSelected();

    void onComposerOmwOptionSelected();

    void onComposerPayOptionSelected();

    boolean isSharingLocationOn();
}
