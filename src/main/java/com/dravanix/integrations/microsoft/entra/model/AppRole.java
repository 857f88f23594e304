/*
 * Wraps a non-blank permission name, and toString gives the bare name, so sets of roles print as
 * plain names.
 */
package com.dravanix.integrations.microsoft.entra.model;

/**
 * One permission the registered app can be granted, named as Entra names it.
 *
 * @param value the name of the permission.
 */
public record AppRole(String value)
{
	public AppRole
	{
		if (value == null || value.isBlank())
			throw new IllegalArgumentException("An application permission needs a name");
	}

	@Override
	public String toString()
	{
		return value;
	}
}
