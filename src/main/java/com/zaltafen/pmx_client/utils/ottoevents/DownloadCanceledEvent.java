package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Should be sent when a download of widgets or page content was canceled to reload the page.
 */
public class DownloadCanceledEvent {

}
