package com.zaltafen.pmx_client.exceptions;

/**
 * Checked exception raised when no subscription type matches the given id.
 */
public class SubscriptionTypeNotFoundException extends Exception {

	/**
	 * Thrown by DatabaseHelper.getSubscriptionType, also when the query itself failed and was
	 * logged.
	 */
	public SubscriptionTypeNotFoundException(long subscriptionTypeId) {
		super("No subscription type found with id: " + subscriptionTypeId);
	}

}
