/*
 * Wraps a strictly positive number of days, checked in from, which returns LIFETIME_NOT_POSITIVE
 * on the left for zero or negative input. Equality goes by the day count.
 */
package com.dravanix.integrations.microsoft.entra.model;

import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.util.Objects;

/** How long a client secret is told to last, in days. */
public final class SecretLifetime
{
	private final int days;

	private SecretLifetime(int days)
	{
		this.days = days;
	}

	public static Either<InvalidExpiry, SecretLifetime> from(int days)
	{
		// For example, from(0) and from(-3) both fail, while from(1) succeeds.
		return days > 0
			? Result.success(new SecretLifetime(days))
			: Result.fail(InvalidExpiry.LIFETIME_NOT_POSITIVE);
	}

	public int inDays()
	{
		return days;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof SecretLifetime l && days == l.days;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(days);
	}

	@Override
	public String toString()
	{
		return days + " days";
	}
}
