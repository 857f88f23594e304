/*
 * Wraps another EntraAccessTokenProvider and keeps a single atomic slot holding the last token it
 * issued successfully, together with the credentials that obtained it. A request returns the
 * cached token only when the same credentials ask again and the token still passes isUsableAt with
 * a five-minute margin. Otherwise the request goes to the delegate. discard empties the slot, so
 * the next request always reaches the delegate.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.application.EntraAccessTokenProvider;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure;

import io.vavr.control.Either;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Reuses an {@link AccessToken} for as long as it is usable for the credentials it was
 * issued for. Only one token is ever cached.
 */
@RequiredArgsConstructor
public class CachingEntraTokenProvider implements EntraAccessTokenProvider {

    /**
     * The margin is passed to isUsableAt, so a token can stop being reused before it actually
     * ends.
     */
    private static final Duration SAFETY_MARGIN = Duration.ofMinutes(5);

    private final EntraAccessTokenProvider delegate;
    private final Supplier<Instant> clock;

    private final AtomicReference<CachedToken> cached = new AtomicReference<>();

    @Override
    public Either<TokenRequestFailure, AccessToken> tokenFor(EntraCredentials credentials) {
        CachedToken token = cached.get();
        if (token != null && token.isUsableFor(credentials, clock.get())) {
            return Result.success(token.token());
        }

        Either<TokenRequestFailure, AccessToken> request = delegate.tokenFor(credentials);
        // Only a success replaces the slot, so a failed request leaves any earlier token cached.
        // Two concurrent misses can both reach the delegate, and the token set last wins.
        request.forEach(issued -> cached.set(new CachedToken(credentials, issued)));
        return request;
    }

    @Override
    public void discard() {
        cached.set(null);
    }

    private record CachedToken(EntraCredentials credentials, AccessToken token) {
        boolean isUsableFor(EntraCredentials requested, Instant now) {
            // Credentials are compared with equals, so a changed secret or secret id misses the
            // cache even for the same tenant and client.
            return credentials.equals(requested) && token.isUsableAt(now, SAFETY_MARGIN);
        }
    }
}
