/*
 * Holds a bearer token value with its expiry and the app roles it carries. The two-argument
 * constructor and a null appRoles both fall back to AppRoles.unknown(), so appRoles is never null
 * once the token is built.
 */
package com.dravanix.integrations.microsoft.entra.model;

import java.time.Duration;
import java.time.Instant;

public record AccessToken(String value, Instant expiresAt, AppRoles appRoles)
{
	public AccessToken(String value, Instant expiresAt)
	{
		this(value, expiresAt, AppRoles.unknown());
	}

	public AccessToken
	{
		if (value == null || value.isBlank())
			throw new IllegalArgumentException("Access token value must not be blank");

		if (expiresAt == null)
			throw new IllegalArgumentException("Access token expiry must not be null");

		appRoles = appRoles == null ? AppRoles.unknown() : appRoles;
	}

	/**
	 * Whether the token still has more than the safety margin of its lifetime left.
	 *
	 * @param now when the check is made.
	 * @param safetyMargin how much of that lifetime must remain to be worth keeping.
	 * @return true while the token can still be presented.
	 */
	public boolean isUsableAt(Instant now, Duration safetyMargin)
	{
		// The comparison is strict: with expiresAt at 10:00 and a 5-minute margin, a check at 9:55
		// gives false.
		return now.plus(safetyMargin).isBefore(expiresAt);
	}

	@Override
	public String toString()
	{
		// The token value is left out of the text.
		return "AccessToken[expiresAt=" + expiresAt + ", appRoles=" + appRoles + "]";
	}
}
