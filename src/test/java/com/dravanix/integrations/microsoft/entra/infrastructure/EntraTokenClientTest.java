/*
 * Drives EntraTokenClient against a MockWebServer that plays the authority, with a fixed clock so
 * expiry times come out exact. Each answering call queues one response and then asks for a token,
 * so a test that calls it several times uses its responses in order. The tests cover sorting
 * refusals by AADSTS code, throttling with Retry-After, reading app roles from the token's middle
 * segment, and successful replies that hold no usable token.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.AppRole;
import com.dravanix.integrations.microsoft.entra.model.AppRoles;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure.Reason;

import io.vavr.control.Either;

import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EntraTokenClientTest {

    static final Instant NOW = Instant.parse("2026-12-16T10:00:00Z");
    static final EntraCredentials CREDENTIALS = EntraCredentials.of("tenant-1", "client-1", "secret-id", "s3cret");

    final MockWebServer entra = new MockWebServer();
    EntraTokenClient client;

    @BeforeEach
    void start() throws Exception {
        entra.start();
        // The base URL ends in /authority. The client appends the tenant and oauth2/v2.0/token, as
        // the path check below confirms. The scope is sent form-encoded as graph%2F.default.
        client = new EntraTokenClient(new OkHttpClient(), entra.url("/authority").toString(), "graph/.default", () -> NOW);
    }

    @AfterEach
    void stop() {
        entra.close();
    }

    Either<TokenRequestFailure, AccessToken> answering(MockResponse.Builder response) {
        entra.enqueue(response.build());
        return client.tokenFor(CREDENTIALS);
    }

    static MockResponse.Builder reply(int code, String body) {
        return new MockResponse.Builder().code(code).body(body);
    }

    static String tokenWith(String claims) {
        // Builds a three-part token whose middle segment is the unpadded base64url of the given
        // claims. The header and signature are placeholders, so the client reads the payload
        // without checking the signature.
        return "header." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".signature";
    }

    @ParameterizedTest
    @CsvSource({
            "AADSTS7000215, INVALID_CLIENT_SECRET",
            "AADSTS7000222, EXPIRED_CLIENT_SECRET",
            "AADSTS90002, UNKNOWN_TENANT",
            "AADSTS700016, UNRECOGNISED"})
    void sortsARefusalByItsAadstsCode(String code, Reason reason) {
        // The code is taken from the start of error_description. For example, "AADSTS7000222:
        // refused" gives EXPIRED_CLIENT_SECRET. AADSTS700016 has no reason of its own, but the
        // failure still carries its code.
        var failure = answering(reply(400, "{\"error_description\":\"" + code + ": refused. Trace ID: 1\"}")).getLeft();
        assertThat(failure.reason()).isEqualTo(reason);
        assertThat(failure.aadstsCode()).isEqualTo(code);
    }

    @Test
    void aRefusalWithoutCodeIsUnrecognisedAndAThrottleCarriesItsWait() {
        var failure = answering(reply(401, "{\"error\":\"invalid_client\"}")).getLeft();
        assertThat(failure.reason()).isEqualTo(Reason.UNRECOGNISED);
        assertThat(failure.code()).isEmpty();

        // A 429 is THROTTLED even though its body holds an AADSTS code, so the status takes
        // precedence over the body. Retry-After 30 becomes 30 seconds.
        var throttled = answering(reply(429, "AADSTS7000215").addHeader("Retry-After", "30")).getLeft();
        assertThat(throttled.reason()).isEqualTo(Reason.THROTTLED);
        assertThat(throttled.retryAfter()).contains(Duration.ofSeconds(30));
    }

    @Test
    void asksForAClientCredentialsTokenAndReadsTheRolesItGrants() throws Exception {
        // Roles A, blank and A yield the single role A, because blanks are dropped and duplicates
        // collapse. expiresAt is NOW plus 3599 seconds, that is 10:59:59 UTC.
        var token = answering(reply(200, "{\"access_token\":\"" + tokenWith("{\"roles\":[\"A\",\"\",\"A\"]}")
                + "\",\"expires_in\":3599}")).get();
        assertThat(token.expiresAt()).isEqualTo(NOW.plusSeconds(3599));
        assertThat(token.appRoles()).isEqualTo(AppRoles.of(Set.of(new AppRole("A"))));
        var request = entra.takeRequest();
        assertThat(request.getUrl().encodedPath()).isEqualTo("/authority/tenant-1/oauth2/v2.0/token");
        assertThat(request.getBody().utf8()).contains("grant_type=client_credentials", "client_id=client-1",
                "client_secret=s3cret", "scope=graph%2F.default");

        // A readable payload without a roles claim means a known empty grant. This differs from
        // the unknown roles checked below.
        var withoutRoles = answering(reply(200, "{\"access_token\":\"" + tokenWith("{\"appid\":\"client-1\"}")
                + "\",\"expires_in\":3599}")).get();
        assertThat(withoutRoles.appRoles().grantsNothing()).isTrue();

        // The three tokens are: one with no dots at all, one whose payload is a JSON array rather
        // than an object, and one whose middle segment is not valid base64url. Each still
        // succeeds, but with unknown roles.
        for (var unreadable : new String[] {"opaque", tokenWith("[\"A\"]"), "header.!!!.signature"}) {
            var opaque = answering(reply(200, "{\"access_token\":\"" + unreadable + "\",\"expires_in\":3599}")).get();
            assertThat(opaque.appRoles().known()).as(unreadable).isFalse();
        }
    }

    @Test
    void aSuccessWithoutAUsableTokenIsUnrecognised() {
        // The three bodies are not JSON, a zero expires_in, and a missing access_token. Each is
        // UNRECOGNISED and carries no code.
        for (var body : new String[] {"not json", "{\"access_token\":\"t\",\"expires_in\":0}", "{\"expires_in\":3599}"}) {
            var failure = answering(reply(200, body)).getLeft();
            assertThat(failure.reason()).as(body).isEqualTo(Reason.UNRECOGNISED);
            assertThat(failure.code()).isEmpty();
        }
    }

    @Test
    void anUnreachableEntraIsANetworkFailure() {
        // Closing the server before the call leaves nothing listening on its port.
        entra.close();
        assertThat(client.tokenFor(CREDENTIALS).getLeft().reason()).isEqualTo(Reason.NETWORK_FAILURE);
    }
}
