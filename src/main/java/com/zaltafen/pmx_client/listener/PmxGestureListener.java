package com.zaltafen.pmx_client.listener;

import android.view.GestureDetector;

/**
 * Gesture listener of the reader's zoomable views; callers override only what they need.
 */
public class PmxGestureListener extends GestureDetector.SimpleOnGestureListener {

}
