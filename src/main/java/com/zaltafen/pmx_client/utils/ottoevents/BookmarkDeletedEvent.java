package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent when the bookmark of the current page has been removed.
 */
public class BookmarkDeletedEvent {

}
