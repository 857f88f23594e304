/*
 * Derives the expiry from the creation date plus a SecretLifetime. from checks the date first and
 * then leaves the day count to SecretLifetime.from, so a null date is reported as NO_CREATION_DATE
 * even when the lifetime is also invalid.
 */
package com.dravanix.integrations.microsoft.entra.model;

import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

/**
 * What the administrator asserts of a secret: when it was created, and for how long
 * it lasts. The expiry follows from the two.
 */
public final class ToldExpiry implements SecretExpiry.Dated
{
	private final LocalDate createdOn;
	private final SecretLifetime lifetime;

	private ToldExpiry(LocalDate createdOn, SecretLifetime lifetime)
	{
		this.createdOn = createdOn;
		this.lifetime = lifetime;
	}

	public static Either<InvalidExpiry, ToldExpiry> from(LocalDate createdOn, int lifetimeDays)
	{
		if (createdOn == null)
			return Result.fail(InvalidExpiry.NO_CREATION_DATE);

		// map passes a lifetime failure through unchanged and wraps only a valid lifetime.
		return SecretLifetime.from(lifetimeDays)
			.map(lifetime -> new ToldExpiry(createdOn, lifetime));
	}

	@Override
	public LocalDate createdOn()
	{
		return createdOn;
	}

	public SecretLifetime lifetime()
	{
		return lifetime;
	}

	@Override
	public Optional<LocalDate> expiresOn()
	{
		// plusDays counts calendar days, so 30 days from the 10th of a 31-day month lands on the
		// 9th of the next month.
		return Optional.of(createdOn.plusDays(lifetime.inDays()));
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ToldExpiry e && createdOn.equals(e.createdOn)
			&& lifetime.equals(e.lifetime);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(createdOn, lifetime);
	}

	@Override
	public String toString()
	{
		return "ToldExpiry[createdOn=" + createdOn + ", lifetime=" + lifetime + "]";
	}
}
