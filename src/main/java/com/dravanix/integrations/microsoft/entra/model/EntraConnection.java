/*
 * Immutable holder of stored credentials, their status and the known secret expiry. It is built
 * only through configured or activated, which both start with SecretExpiry.UNKNOWN, and
 * recordSecretExpiry returns a new instance instead of changing this one. Credentials must be
 * non-null, while status and expiry are not checked.
 */
package com.dravanix.integrations.microsoft.entra.model;

/**
 * The stored connection to Entra: its credentials, where it stands, and what is known
 * of the expiry of its secret.
 */
public final class EntraConnection
{
	private final EntraCredentials credentials;
	private final ConnectionStatus status;
	private final SecretExpiry secretExpiry;

	private EntraConnection(EntraCredentials credentials, ConnectionStatus status,
		SecretExpiry secretExpiry)
	{
		if (credentials == null)
			throw new IllegalArgumentException("A connection is its credentials; there is none without");

		this.credentials = credentials;
		this.status = status;
		this.secretExpiry = secretExpiry;
	}

	public static EntraConnection configured(EntraCredentials credentials)
	{
		return new EntraConnection(credentials, ConnectionStatus.CONFIGURED, SecretExpiry.UNKNOWN);
	}

	public static EntraConnection activated(EntraCredentials credentials)
	{
		return new EntraConnection(credentials, ConnectionStatus.ACTIVATED, SecretExpiry.UNKNOWN);
	}

	public ConnectionStatus status()
	{
		return status;
	}

	/**
	 * A copy with the same credentials and status and the given expiry.
	 */
	public EntraConnection recordSecretExpiry(SecretExpiry expiry)
	{
		// A null expiry is accepted here and is then what secretExpiry() returns.
		return new EntraConnection(credentials, status, expiry);
	}

	/**
	 * The credentials that establish this connection with Entra.
	 */
	public EntraCredentials credentials()
	{
		return credentials;
	}

	/**
	 * When the secret expires; {@code UNKNOWN} until an expiry has been recorded.
	 */
	public SecretExpiry secretExpiry()
	{
		return secretExpiry;
	}

	@Override
	public String toString()
	{
		// Only the status is printed, so the credentials and their secret stay out of the text.
		return "EntraConnection[status=" + status() + "]";
	}
}
