/*
 * Tests ReadSecretExpiry with a lambda in place of the Graph reader. The lambda records the
 * requested path in asked and returns a canned answer. The tests check the query that is built,
 * how the stored secret's password credential is found, and how each kind of failure maps to
 * ExpiryUnavailable.
 */
package com.dravanix.integrations.microsoft.graph.application;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.ReadExpiry;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import io.vavr.control.Either;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ReadSecretExpiryTest {

    static final AccessToken TOKEN = new AccessToken("token", Instant.now().plusSeconds(3600));
    /**
     * The client id contains an apostrophe to test quoting in the filter. The lower-case key id is
     * matched against an upper-case one in the reply.
     */
    static final EntraCredentials CREDENTIALS = EntraCredentials.of("tenant", "o'client", "8d6a1c3e-2f4b", "secret");

    final AtomicReference<String> asked = new AtomicReference<>();

    Either<ExpiryUnavailable, ReadExpiry> readFrom(Either<GraphFailure, String> answer) {
        return new ReadSecretExpiry((token, path) -> {
            asked.set(path.value());
            return answer;
        }).forStoredSecret(TOKEN, CREDENTIALS);
    }

    static Either<GraphFailure, String> secret(String keyId, String start, String end) {
        // Every reply puts a non-matching credential first, so the reader must search by keyId
        // rather than take the first entry.
        return Result.success("{\"value\":[{\"passwordCredentials\":[{\"keyId\":\"other\"},{\"keyId\":\"" + keyId
                + "\",\"startDateTime\":\"" + start + "\",\"endDateTime\":\"" + end + "\"}]}]}");
    }

    @Test
    void readsTheDatesOfTheStoredSecretWhateverTheCaseOfItsKeyId() {
        // 23:30 at -02:00 is already 16 March in UTC, yet 15 March is expected. The start date is
        // therefore taken in its own offset, not converted to UTC.
        var expiry = readFrom(secret("8D6A1C3E-2F4B", "2026-03-15T23:30:00-02:00", "2027-03-15T08:00:00Z")).get();
        assertThat(expiry).isEqualTo(ReadExpiry.from(LocalDate.of(2026, 3, 15), LocalDate.of(2027, 3, 15)).get());
        // The recorded path is URL-encoded. Decoded, it shows the apostrophe doubled, as an OData
        // string literal needs.
        assertThat(URLDecoder.decode(asked.get(), StandardCharsets.UTF_8))
                .isEqualTo("v1.0/applications?$filter=appId eq 'o''client'&$select=passwordCredentials");
    }

    @Test
    void saysWhyTheExpiryIsUnavailable() {
        // An empty value array means no registration was found.
        assertThat(readFrom(Result.success("{\"value\":[]}")).getLeft()).isEqualTo(ExpiryUnavailable.REGISTRATION_NOT_FOUND);
        assertThat(readFrom(secret("another-id", "2026-03-15T08:00:00Z", "2027-03-15T08:00:00Z")).getLeft())
                .isEqualTo(ExpiryUnavailable.SECRET_NOT_FOUND);
        assertThat(readFrom(secret("8d6a1c3e-2f4b", "2026-03-15T08:00:00Z", "soon")).getLeft())
                .isEqualTo(ExpiryUnavailable.UNREADABLE);
        // An end before its start is reported as unreadable, not as a separate reason.
        assertThat(readFrom(secret("8d6a1c3e-2f4b", "2027-03-15T08:00:00Z", "2026-03-15T08:00:00Z")).getLeft())
                .isEqualTo(ExpiryUnavailable.UNREADABLE);
        assertThat(readFrom(Result.success("<html>")).getLeft()).isEqualTo(ExpiryUnavailable.UNREADABLE);
        // Only a rejected token maps to NOT_PERMITTED. A network failure just makes the expiry
        // unreadable.
        assertThat(readFrom(Result.fail(GraphFailure.of(GraphFailure.Reason.TOKEN_REJECTED, 401))).getLeft())
                .isEqualTo(ExpiryUnavailable.NOT_PERMITTED);
        assertThat(readFrom(Result.fail(GraphFailure.networkFailure())).getLeft()).isEqualTo(ExpiryUnavailable.UNREADABLE);
    }
}
