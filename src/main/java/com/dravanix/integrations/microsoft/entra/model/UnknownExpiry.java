/*
 * Stands for an existing secret whose expiry is unknown, so expiresOn is always empty, and
 * SecretExpiry.UNKNOWN is the shared instance.
 */
package com.dravanix.integrations.microsoft.entra.model;

import java.time.LocalDate;
import java.util.Optional;

/**
 * That nothing has been learnt of the expiry of a secret which exists all the same.
 */
public record UnknownExpiry() implements SecretExpiry
{
	/**
	 * No expiry date is known.
	 */
	@Override
	public Optional<LocalDate> expiresOn()
	{
		return Optional.empty();
	}
}
