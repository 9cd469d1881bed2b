package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Carries the uri of a clicked hotzone, which describes what action
 * is about to happen and on what (web uri, link, edition, video, ...).
 */
public class SpecialInterestEvent {

    /**
     * Final and public: the uri cannot change after posting and is read directly.
     */
    public final String mUri;

    public SpecialInterestEvent(String uri) {
        mUri = uri;
    }
}
