/*
 * Runs the connection check in a fixed order. It loads the stored connection, drops the cached
 * token and fetches a new one, and probes probePath. On success it marks the connection activated
 * and then reads the secret expiry. Each early failure becomes a ConnectionCheckResult outcome.
 * The expiry lookup never turns a successful probe into a failure, and an expiry that is read is
 * both recorded through connections and returned with its end date.
 */
package com.dravanix.integrations.microsoft.graph.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.application.EntraAccessTokenProvider;
import com.dravanix.integrations.microsoft.entra.application.EntraConnections;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.AppRole;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.graph.model.ConnectionCheckResult;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import lombok.RequiredArgsConstructor;

/**
 * Checks that the stored Entra connection reaches the Microsoft Graph: fetches a token,
 * probes one path and then reads the expiry of the secret.
 */
@RequiredArgsConstructor
public class VerifyGraphConnection
{
	private final EntraConnections connections;
	private final EntraAccessTokenProvider tokens;
	private final GraphProbe probe;
	private final ReadSecretExpiry secretExpiry;
	private final GraphPath probePath;
	private final AppRole requiredAppRole;

	public ConnectionCheckResult run()
	{
		var load = connections.load();

		if (Result.hasFailed(load))
		{
			// The switch names both ConnectionLoadFailure values with no default, so a new value
			// stops this from compiling until it is mapped.
			return ConnectionCheckResult.of(switch (Result.getFailure(load))
			{
				case SECRET_UNREADABLE -> ConnectionCheckResult.Outcome.SECRET_UNREADABLE;
				case CONFIG_UNAVAILABLE -> ConnectionCheckResult.Outcome.CONFIG_UNAVAILABLE;
			});
		}

		var stored = Result.getSuccess(load);

		// An empty store is its own outcome, not a load failure.
		if (stored.isEmpty())
			return ConnectionCheckResult.of(ConnectionCheckResult.Outcome.NOT_CONFIGURED);

		var credentials = stored.get().credentials();

		// Drops any cached token so the check runs with a freshly issued one.
		tokens.discard();

		var token = tokens.tokenFor(credentials);

		if (Result.hasFailed(token))
			return ConnectionCheckResult.from(Result.getFailure(token));

		var accessToken = Result.getSuccess(token);

		return probe.probe(accessToken, probePath)
			.fold(
				failure -> refusalOf(failure, accessToken),
				probed -> {
				// The probe succeeded, so the connection counts as activated whatever the
				// expiry lookup brings.
					connections.markActivated();
					return checkedExpiryOf(credentials, accessToken);
				});
	}

	/**
	 * Reads the expiry of the client secret after a successful probe; the check succeeds
	 * whether or not the expiry can be read.
	 */
	private ConnectionCheckResult checkedExpiryOf(EntraCredentials credentials, AccessToken accessToken)
	{
		// peek runs only on a right value, so the expiry is recorded before fold. NOT_PERMITTED
		// gives successWithoutExpiry, while every other unavailable reason gives a plain success.
		return secretExpiry.forStoredSecret(accessToken, credentials)
			.peek(expiry -> connections.recordSecretExpiry(credentials.clientSecretId(), expiry))
			.fold(
				unavailable -> unavailable == ExpiryUnavailable.NOT_PERMITTED
					? ConnectionCheckResult.successWithoutExpiry()
					: ConnectionCheckResult.success(),
				expiry -> ConnectionCheckResult.success(expiry.endsOn()));
	}

	/**
	 * Tells a missing application permission apart from other refusals when the token
	 * says which permissions it carries.
	 */
	private ConnectionCheckResult refusalOf(GraphFailure failure, AccessToken accessToken)
	{
		// Only a NOT_AUTHORISED refusal with known roles is examined further, since an unknown
		// role set cannot tell what is missing. If the required role turns out to be granted, the
		// refusal is passed on as it is.
		if (failure.reason() != GraphFailure.Reason.NOT_AUTHORISED || accessToken.appRoles().known() == false)
			return ConnectionCheckResult.from(failure);

		if (accessToken.appRoles().grantsNothing())
			return ConnectionCheckResult.of(ConnectionCheckResult.Outcome.NO_APPLICATION_PERMISSION);

		if (accessToken.appRoles().grants(requiredAppRole) == false)
		{
			return new ConnectionCheckResult(
				ConnectionCheckResult.Outcome.MISSING_REQUIRED_PERMISSION,
				requiredAppRole.value(),
				null,
				false);
		}

		return ConnectionCheckResult.from(failure);
	}
}
