package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no widget matches the given id.
 */
public class WidgetNotFoundException extends Exception {

	public WidgetNotFoundException(long widgetId) {
		super("No widget found with id: " + widgetId);
	}

	/**
	 * For cases without a single widget id, where the caller writes the message.
	 */
	public WidgetNotFoundException(String message) {
		super(message);
	}

}
