package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the current page has been bookmarked.
 */
public class BookmarkAddedEvent {

}
