package com.dravanix.integrations.microsoft.entra.model;

import java.time.LocalDate;
import java.util.Optional;

/**
 * What is known of when a client secret expires, distinguished by how it is known:
 * told by the administrator, read from Entra, or not known at all.
 */
public sealed interface SecretExpiry permits SecretExpiry.Dated, UnknownExpiry
{
	/**
	 * The one shared instance for an expiry that is not known.
	 */
	SecretExpiry UNKNOWN = new UnknownExpiry();

	/**
	 * The date on which the secret expires; absent only when it is not known at all.
	 */
	Optional<LocalDate> expiresOn();

	/**
	 * An expiry that carries the day the secret was created.
	 */
	public sealed interface Dated extends SecretExpiry permits ToldExpiry, ReadExpiry
	{
		/**
		 * The day the secret was created, whether told or read.
		 */
		LocalDate createdOn();
	}
}
