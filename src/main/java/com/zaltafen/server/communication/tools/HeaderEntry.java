package com.zaltafen.server.communication.tools;

/**
 * An extra header of a request.
 */
public class HeaderEntry {

    public final String mKey;
    public final String mValue;

    /**
     * Neither key nor value is checked; both are stored as given.
     */
    public HeaderEntry(String key, String value) {
        mKey = key;
        mValue = value;
    }
}
