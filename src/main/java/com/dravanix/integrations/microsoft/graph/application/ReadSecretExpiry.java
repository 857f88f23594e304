/*
 * Fetches the application registration for the stored client id through GraphReader, picks the
 * password credential whose keyId matches the stored secret id, and turns its start and end times
 * into a ReadExpiry. Each step that can fail gives an ExpiryUnavailable on the left: Graph
 * failures go through unavailableFor, unreadable JSON or dates become UNREADABLE, an empty answer
 * becomes REGISTRATION_NOT_FOUND, and no matching key becomes SECRET_NOT_FOUND.
 */
package com.dravanix.integrations.microsoft.graph.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.ReadExpiry;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import io.vavr.control.Either;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads from the Microsoft Graph the dates of the stored client secret, from the
 * application registration of the stored client id.
 */
@RequiredArgsConstructor
public class ReadSecretExpiry
{
	private static final Logger log = LogManager.getLogger(ReadSecretExpiry.class);
	private static final JsonMapper JSON_MAPPER = new JsonMapper();

	private final GraphReader graphReader;

	public Either<ExpiryUnavailable, ReadExpiry> forStoredSecret(
		AccessToken accessToken,
		EntraCredentials credentials)
	{
		var response = graphReader.read(accessToken, pathFor(credentials));

		if (Result.hasFailed(response))
			return Result.fail(unavailableFor(Result.getFailure(response)));

		return expiryIn(Result.getSuccess(response), credentials.clientSecretId());
	}

	private static GraphPath pathFor(EntraCredentials credentials)
	{
		// Quotes are doubled so the client id stays one OData string literal.
		var filter = URLEncoder.encode(
			"appId eq '" + String.valueOf(credentials.clientId()).replace("'", "''") + "'",
			StandardCharsets.UTF_8);

		// Only the registration of the client id, and only its secrets.
		return new GraphPath("v1.0/applications?$filter=" + filter + "&$select=passwordCredentials");
	}

	/**
	 * A refused authorisation or token means the expiry may not be read; any other
	 * failure that it could not be read.
	 */
	private static ExpiryUnavailable unavailableFor(GraphFailure failure)
	{
		// VerifyGraphConnection turns NOT_PERMITTED into a success without expiry and every other
		// reason into a plain success, so this split decides which of the two it reports.
		return switch (failure.reason())
		{
			case NOT_AUTHORISED, TOKEN_REJECTED -> ExpiryUnavailable.NOT_PERMITTED;
			default -> ExpiryUnavailable.UNREADABLE;
		};
	}

	/** Finds the secret with the given id in the first registration of the answer. */
	private static Either<ExpiryUnavailable, ReadExpiry> expiryIn(
		String document,
		String clientSecretId)
	{
		JsonNode registrations;

		try
		{
			// path never returns null: a missing value field gives a missing node, which fails the
			// isArray check below and is reported as REGISTRATION_NOT_FOUND. The array holds the
			// matched registrations, not yet their secrets.
			registrations = JSON_MAPPER.readTree(document).path("value");
		}
		catch (JacksonException readingFailed)
		{
			log.warn("Entra answered with a document that could not be read");
			return Result.fail(ExpiryUnavailable.UNREADABLE);
		}

		if (registrations.isArray() == false || registrations.isEmpty())
			return Result.fail(ExpiryUnavailable.REGISTRATION_NOT_FOUND);

		// Only the first registration is searched. A missing passwordCredentials node iterates as
		// empty, so that case also ends in SECRET_NOT_FOUND.
		for (var passwordCredential : registrations.get(0).path("passwordCredentials"))
		{
			// keyId is compared ignoring case, and a missing keyId reads as an empty string, which
			// matches no non-empty stored id.
			if (clientSecretId.equalsIgnoreCase(passwordCredential.path("keyId").asString("")))
				return datesIn(passwordCredential);
		}

		return Result.fail(ExpiryUnavailable.SECRET_NOT_FOUND);
	}

	private static Either<ExpiryUnavailable, ReadExpiry> datesIn(JsonNode passwordCredential)
	{
		try
		{
			// Each time is cut to its local date in its own offset. A missing field reads as an
			// empty string, which parse rejects, so it ends in the catch below as UNREADABLE. An
			// end before the start comes back from ReadExpiry.from and is also mapped to
			// UNREADABLE.
			return ReadExpiry.from(
				OffsetDateTime.parse(passwordCredential.path("startDateTime").asString(""))
					.toLocalDate(),
				OffsetDateTime.parse(passwordCredential.path("endDateTime").asString(""))
					.toLocalDate())
				.mapLeft(invalid ->
				{
					log.warn("Entra gave dates that do not describe a secret");
					return ExpiryUnavailable.UNREADABLE;
				});
		}
		catch (DateTimeParseException unreadable)
		{
			log.warn("Entra gave dates that could not be read");
			return Result.fail(ExpiryUnavailable.UNREADABLE);
		}
	}
}
