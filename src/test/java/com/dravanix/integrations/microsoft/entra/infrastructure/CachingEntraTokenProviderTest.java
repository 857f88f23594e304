/*
 * Checks how CachingEntraTokenProvider reuses, renews and keeps tokens, using a clock the tests
 * set by hand and a fake issuer that numbers each token it grants.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class CachingEntraTokenProviderTest {

    static final EntraCredentials FIRST = EntraCredentials.of("tenant", "client", "secret-id", "secret");
    static final EntraCredentials ROTATED = EntraCredentials.of("tenant", "client", "secret-id-2", "secret-2");

    /**
     * The clock the provider reads; the tests move it forward by hand.
     */
    final AtomicReference<Instant> now = new AtomicReference<>(Instant.parse("2026-12-16T10:00:00Z"));
    final AtomicInteger issued = new AtomicInteger();
    final AtomicBoolean refusing = new AtomicBoolean();

    /**
     * Each granted token is valid for one hour from the current clock; while refusing is set, the
     * issuer fails with a network failure instead.
     */
    final CachingEntraTokenProvider tokens = new CachingEntraTokenProvider(credentials -> refusing.get()
            ? Result.fail(TokenRequestFailure.networkFailure())
            : Result.success(new AccessToken("token-" + issued.incrementAndGet(), now.get().plus(Duration.ofHours(1)))),
            now::get);

    String tokenFor(EntraCredentials credentials) {
        // Answers "refused" when the provider returns a failure.
        return tokens.tokenFor(credentials).map(AccessToken::value).getOrElse("refused");
    }

    @Test
    void reusesTheTokenForTheSameCredentialsUntilItsMarginIsReached() {
        assertThat(tokenFor(FIRST)).isEqualTo("token-1");
        // With six minutes left the cached token is reused, and with five left a new one is
        // fetched, so renewal begins between six and five minutes before expiry.
        now.set(now.get().plus(Duration.ofMinutes(54)));
        assertThat(tokenFor(FIRST)).isEqualTo("token-1");
        now.set(now.get().plus(Duration.ofMinutes(1)));
        assertThat(tokenFor(FIRST)).isEqualTo("token-2");
        // Rotated credentials get a token of their own, which is then reused.
        assertThat(tokenFor(ROTATED)).isEqualTo("token-3");
        assertThat(tokenFor(ROTATED)).isEqualTo("token-3");
    }

    @Test
    void aDiscardedTokenIsAskedForAgainAndARefusalKeepsTheOneHeld() {
        assertThat(tokenFor(FIRST)).isEqualTo("token-1");
        // discard makes the next request fetch anew, even though the token held was nowhere near
        // expiry.
        tokens.discard();
        assertThat(tokenFor(FIRST)).isEqualTo("token-2");
        refusing.set(true);
        // While the issuer refuses, new credentials get the failure, yet the token already held
        // for FIRST is still served without a new request.
        assertThat(tokenFor(ROTATED)).isEqualTo("refused");
        assertThat(tokenFor(FIRST)).isEqualTo("token-2");
    }
}
