package com.dravanix.integrations.microsoft.entra.model;

/**
 * Where a connection stands.
 */
public enum ConnectionStatus
{
	/**
	 * The credentials have been stored, and whether Entra accepts them is not yet known.
	 */
	CONFIGURED,

	/**
	 * A call to the Microsoft Graph made with the credentials has succeeded.
	 */
	ACTIVATED
}
