/*
 * Carries the four values that identify the client to Entra, with no checks on them, and of simply
 * forwards to the canonical constructor.
 */
package com.dravanix.integrations.microsoft.entra.model;

/**
 * The identification the client presents to Microsoft Entra.
 *
 * @param clientSecretId the identifier of the client secret in Entra; {@link #clientSecret()}
 *                       holds its value.
 */
public record EntraCredentials(String tenantId, String clientId, String clientSecretId, String clientSecret)
{
	public static EntraCredentials of(
		String tenantId,
		String clientId,
		String clientSecretId,
		String clientSecret)
	{
		return new EntraCredentials(tenantId, clientId, clientSecretId, clientSecret);
	}

	@Override
	public String toString()
	{
		// clientSecret is left out of the text.
		return "EntraCredentials[tenantId=" + tenantId
			+ ", clientId=" + clientId
			+ ", clientSecretId=" + clientSecretId + "]";
	}
}
