/*
 * Obtains an access token for a set of Entra credentials by posting a client-credentials form to
 * the tenant's token endpoint, and turns the reply into either a TokenRequestFailure or an
 * AccessToken. tokenFor routes by status: 429 becomes a throttled failure with retry timing, other
 * non-2xx replies go to failureFrom, and 2xx replies go to tokenFrom. failureFrom classifies by
 * the first AADSTS code in the body. tokenFrom checks the token fields and computes the expiry
 * from the injected clock. appRolesIn reads the roles claim from the token's payload segment and
 * keeps unknown roles apart from an empty set.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.RetryAfter;
import com.dravanix.integrations.microsoft.entra.application.EntraAccessTokenProvider;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.AppRole;
import com.dravanix.integrations.microsoft.entra.model.AppRoles;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure;

import io.vavr.control.Either;

import java.io.IOException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Requests access tokens from Entra with the client credentials grant.
 */
@Log4j2
@RequiredArgsConstructor
public class EntraTokenClient implements EntraAccessTokenProvider {

    /** Entra's error code, found anywhere in an error response. */
    private static final Pattern AADSTS_CODE = Pattern.compile("AADSTS\\d+");

    /**
     * A single mapper shared by all calls and instances; it is used here only to read trees.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private final OkHttpClient httpClient;
    private final String authorityBaseUrl;
    private final String scope;
    /**
     * Source of the current instant, used for the token's expiry and handed to RetryAfter for
     * throttled replies.
     */
    private final Supplier<Instant> clock;

    @Override
    public Either<TokenRequestFailure, AccessToken> tokenFor(EntraCredentials credentials)
    {
        // The secret travels only in the form body; tokenEndpointFor places the tenant id in the
        // URL path.
        var request = new Request.Builder()
                .url(tokenEndpointFor(credentials.tenantId()))
                .post(new FormBody.Builder()
                        .add("grant_type", "client_credentials")
                        .add("client_id", credentials.clientId())
                        .add("client_secret", credentials.clientSecret())
                        .add("scope", scope)
                        .build())
                .build();

        // try-with-resources closes the response on every return path. An IOException from the
        // call or from reading the body lands in the catch below.
        try (var response = httpClient.newCall(request).execute()) {

            // The body is read in full before any status check, so the failure and success paths
            // share one string. A missing body counts as empty, which on a failure status finds no
            // code and ends as UNRECOGNISED.
            var body = response.body() == null ? "" : response.body().string();

            // Throttled: report when to retry rather than reading the body.
            if (response.code() == 429)
                return Result.fail(TokenRequestFailure.throttled(RetryAfter.of(response, clock)));

            // Every other non-2xx status is classified only by the AADSTS code in the body, never
            // by the status number.
            if (!response.isSuccessful())
                return Result.fail(failureFrom(body));

            return tokenFrom(body);

        } catch (IOException e) {
            // The tenant is logged, never the credentials.
            log.warn("Token request to Entra failed for tenant {}", credentials.tenantId(), e);
            // A network failure carries no reason or code from Entra.
            return Result.fail(TokenRequestFailure.networkFailure());
        }
    }

    private Either<TokenRequestFailure, AccessToken> tokenFrom(String body)
    {
        JsonNode node;
        try {
            node = JSON_MAPPER.readTree(body);
        } catch (JacksonException e) {
            log.warn("Entra returned a success response that is not JSON");
            return Result.fail(TokenRequestFailure.of(TokenRequestFailure.Reason.UNRECOGNISED, null));
        }

        var token = node.path("access_token").asString("");
        // Missing or non-numeric fields fall back to an empty string and 0, so both are caught by
        // the check below.
        var expiresInSeconds = node.path("expires_in").asLong(0);

        // A blank token or a non-positive lifetime makes the reply unusable; it is reported as
        // UNRECOGNISED with no code.
        if (token.isBlank() || expiresInSeconds <= 0) {
            log.warn("Entra returned a success response without a usable token");
            return Result.fail(TokenRequestFailure.of(TokenRequestFailure.Reason.UNRECOGNISED, null));
        }

        // The expiry is the clock reading taken after the reply arrived plus expires_in. For
        // example, 3599 at instant T gives T plus 3599 seconds. The roles are read from the same
        // token string.
        return Result.success(new AccessToken(
                token, clock.get().plusSeconds(expiresInSeconds), appRolesIn(token)));
    }

    private AppRoles appRolesIn(String token)
    {
        // Splits the token at dots and treats the second segment as the claims. Fewer than two
        // segments means there is no payload, so the roles are unknown.
        var segments = token.split("\\.");
        if (segments.length < 2)
            return AppRoles.unknown();

        try {
            // Decodes with the URL-safe Base64 alphabet. Bad characters throw
            // IllegalArgumentException, which is caught below in the same way as bad JSON.
            var payload = JSON_MAPPER.readTree(Base64.getUrlDecoder().decode(segments[1]));
            if (!payload.isObject())
                return AppRoles.unknown();

            // A payload with no roles array counts as granting no roles. That is an empty but
            // known set, unlike the unknown results returned elsewhere.
            var roles = payload.path("roles");
            if (!roles.isArray())
                return AppRoles.of(Set.of());

            var granted = new HashSet<AppRole>();
            // Blank entries are skipped and the set drops duplicates, so ["A", "", "A"] yields
            // just A.
            roles.forEach(role -> {
                var name = role.asString("");
                if (!name.isBlank())
                    granted.add(new AppRole(name));
            });
            return AppRoles.of(granted);

        } catch (JacksonException | IllegalArgumentException e) {
            // A token we cannot read the roles of is not a token without them: it is one we did not
            // learn the permissions of, which is nothing like one we checked and found denied.
            log.debug("Could not read the roles claim of the Entra token");
            return AppRoles.unknown();
        }
    }

    private String tokenEndpointFor(String tenantId)
    {
        // Adds a slash only when the base lacks one, so a base with or without a trailing slash
        // gives the same endpoint.
        var base = authorityBaseUrl.endsWith("/") ? authorityBaseUrl : authorityBaseUrl + "/";
        return base + tenantId + "/oauth2/v2.0/token";
    }

    private TokenRequestFailure failureFrom(String body)
    {
        // Only the first AADSTS code in the body is used; if none is found the code stays null.
        var aadstsCode = aadstsCodeIn(body).orElse(null);
        return TokenRequestFailure.of(reasonFor(aadstsCode), aadstsCode);
    }

    /**
     * Maps the AADSTS codes that have a known cause to a reason; any other code is unrecognised.
     */
    private TokenRequestFailure.Reason reasonFor(String aadstsCode)
    {
        // A body without a code maps to UNRECOGNISED, and the null code is carried into the
        // failure.
        if (aadstsCode == null)
            return TokenRequestFailure.Reason.UNRECOGNISED;

        return switch (aadstsCode) {
            case "AADSTS7000215" -> TokenRequestFailure.Reason.INVALID_CLIENT_SECRET;
            case "AADSTS7000222" -> TokenRequestFailure.Reason.EXPIRED_CLIENT_SECRET;
            case "AADSTS90002"   -> TokenRequestFailure.Reason.UNKNOWN_TENANT;
            default              -> TokenRequestFailure.Reason.UNRECOGNISED;
        };
    }

    /**
     * The pattern takes all the digits greedily, so a code is matched whole rather than by a
     * prefix such as AADSTS7000.
     */
    private Optional<String> aadstsCodeIn(String body)
    {
        var matcher = AADSTS_CODE.matcher(body);
        return matcher.find() ? Optional.of(matcher.group()) : Optional.empty();
    }
}
