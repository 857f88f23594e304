/*
 * An expiry is built only through from, which returns an Either whose left side names why the
 * dates were refused. Every ReadExpiry therefore has both dates set, with endsOn not before
 * createdOn. expiresOn is simply the end date, and equality and hashing use both dates.
 */
package com.dravanix.integrations.microsoft.entra.model;

import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

/**
 * An expiry read from Entra itself, with the day the secret begins and the day it ends.
 */
public final class ReadExpiry implements SecretExpiry.Dated
{
	private final LocalDate createdOn;
	private final LocalDate endsOn;

	private ReadExpiry(LocalDate createdOn, LocalDate endsOn)
	{
		this.createdOn = createdOn;
		this.endsOn = endsOn;
	}

	public static Either<InvalidExpiry, ReadExpiry> from(LocalDate createdOn, LocalDate endsOn)
	{
		if (createdOn == null || endsOn == null)
			return Result.fail(InvalidExpiry.MISSING_DATE);

		// Equal dates pass, so a secret created and ending on the same day is accepted.
		if (endsOn.isBefore(createdOn))
			return Result.fail(InvalidExpiry.ENDS_BEFORE_IT_BEGINS);

		return Result.success(new ReadExpiry(createdOn, endsOn));
	}

	@Override
	public LocalDate createdOn()
	{
		return createdOn;
	}

	public LocalDate endsOn()
	{
		return endsOn;
	}

	@Override
	public Optional<LocalDate> expiresOn()
	{
		return Optional.of(endsOn);
	}

	@Override
	public boolean equals(Object other)
	{
		// from never leaves a field null, so equals can call the fields directly.
		return other instanceof ReadExpiry e && createdOn.equals(e.createdOn)
			&& endsOn.equals(e.endsOn);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(createdOn, endsOn);
	}

	@Override
	public String toString()
	{
		return "ReadExpiry[createdOn=" + createdOn + ", endsOn=" + endsOn + "]";
	}
}
