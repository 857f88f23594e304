package com.dravanix.integrations.microsoft.entra.model;

/**
 * Why the stored connection could not be read.
 */
public enum ConnectionLoadFailure
{
	/**
	 * The stored secret could not be read.
	 */
	SECRET_UNREADABLE,

	/**
	 * The stored configuration could not be reached at all.
	 */
	CONFIG_UNAVAILABLE
}
