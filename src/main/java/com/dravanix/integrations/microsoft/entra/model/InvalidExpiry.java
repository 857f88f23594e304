/*
 * Lists the reasons ToldExpiry, ReadExpiry and SecretLifetime give when their factories refuse a
 * date or a lifetime.
 */
package com.dravanix.integrations.microsoft.entra.model;

public enum InvalidExpiry
{
	/** A lifetime says nothing without the day counting from. */
	NO_CREATION_DATE,

	/** The lifetime is not a positive number of days. */
	LIFETIME_NOT_POSITIVE,

	/** The creation date or the end date is missing. */
	MISSING_DATE,

	/** The end date lies before the creation date. */
	ENDS_BEFORE_IT_BEGINS
}
