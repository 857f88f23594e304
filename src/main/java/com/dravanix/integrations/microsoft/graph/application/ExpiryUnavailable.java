package com.dravanix.integrations.microsoft.graph.application;

/** Why the expiry of the secret could not be read from Entra. */
public enum ExpiryUnavailable
{
	/** The token was not allowed to read the registration. */
	NOT_PERMITTED,

	/** No application registration was found for the client id. */
	REGISTRATION_NOT_FOUND,

	/** The registration does not hold a secret with the stored secret id. */
	SECRET_NOT_FOUND,

	/** Entra could not be read, or gave dates that describe no secret. */
	UNREADABLE
}
