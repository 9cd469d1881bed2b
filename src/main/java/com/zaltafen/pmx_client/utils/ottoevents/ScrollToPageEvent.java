package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sent, when a toolbar bookmark item has been clicked, if the user wants to scroll to
 * that item. So the editioncontent-list can be scrolled to the correct page.
 */
public class ScrollToPageEvent {

}
