/*
 * Pairs a set of app roles with a flag telling whether the token stated them at all. The
 * constructor turns null into an empty set and otherwise takes an unmodifiable copy.
 */
package com.dravanix.integrations.microsoft.entra.model;

import java.util.Set;

/**
 * The permissions Entra granted with a token, as far as the token said them.
 *
 * <p>{@code unknown()} and a known empty set do not mean the same: only the latter
 * says that nothing was granted.
 */
public record AppRoles(boolean known, Set<AppRole> values)
{
	/**
	 * Every unknown() call returns this one instance.
	 */
	private static final AppRoles UNKNOWN = new AppRoles(false, Set.of());

	public AppRoles
	{
		values = values == null ? Set.of() : Set.copyOf(values);
	}

	/**
	 * For tokens that say nothing of their permissions.
	 */
	public static AppRoles unknown()
	{
		return UNKNOWN;
	}

	public static AppRoles of(Set<AppRole> values)
	{
		return new AppRoles(true, values);
	}

	public boolean grants(AppRole appRole)
	{
		// This is always false for unknown(), since its set is empty.
		return values.contains(appRole);
	}

	/**
	 * True only when the permissions are known and none was granted.
	 */
	public boolean grantsNothing()
	{
		return known && values.isEmpty();
	}
}
