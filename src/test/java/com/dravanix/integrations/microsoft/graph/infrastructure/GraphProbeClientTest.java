/*
 * Runs GraphProbeClient against a MockWebServer mounted under /graph. The tests check that probe
 * and read map HTTP statuses to the same GraphFailure reasons. They also check that read returns
 * the body and sends the token as a bearer header, and that an unreachable server is a network
 * failure with no status.
 */
package com.dravanix.integrations.microsoft.graph.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure.Reason;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GraphProbeClientTest {

    static final AccessToken TOKEN = new AccessToken("token-1", Instant.parse("2026-12-16T11:00:00Z"));
    static final GraphPath PATH = new GraphPath("v1.0/labels");

    final MockWebServer graph = new MockWebServer();
    GraphProbeClient client;

    @BeforeEach
    void start() throws Exception {
        graph.start();
        client = new GraphProbeClient(new OkHttpClient(), graph.url("/graph").toString(), Instant::now);
    }

    @AfterEach
    void stop() {
        graph.close();
    }

    @ParameterizedTest
    @CsvSource({"401, TOKEN_REJECTED", "403, NOT_AUTHORISED", "429, THROTTLED", "503, UNEXPECTED_RESPONSE"})
    void sortsARefusalByItsStatusForProbeAndReadAlike(int status, Reason reason) {
        // Two identical responses are queued, the first used by probe and the second by read.
        graph.enqueue(new MockResponse.Builder().code(status).addHeader("Retry-After", "7").build());
        graph.enqueue(new MockResponse.Builder().code(status).addHeader("Retry-After", "7").build());
        var probed = client.probe(TOKEN, PATH).getLeft();
        assertThat(probed.reason()).isEqualTo(reason);
        assertThat(probed.httpStatus()).contains(status);
        // Retry-After is kept only on a 429. The same header on any other status gives no wait.
        assertThat(probed.retryAfter()).isEqualTo(status == 429 ? Optional.of(Duration.ofSeconds(7)) : Optional.empty());
        assertThat(client.read(TOKEN, PATH).getLeft().reason()).isEqualTo(reason);
    }

    @Test
    void readsTheBodyWithTheBearerToken() throws Exception {
        graph.enqueue(new MockResponse.Builder().body("{\"value\":[]}").build());
        assertThat(client.read(TOKEN, PATH).get()).isEqualTo("{\"value\":[]}");
        var request = graph.takeRequest();
        // The path is appended after /graph with a separating slash.
        assertThat(request.getUrl().encodedPath()).isEqualTo("/graph/v1.0/labels");
        assertThat(request.getHeaders().get("Authorization")).isEqualTo("Bearer token-1");
    }

    @Test
    void anUnreachableGraphIsANetworkFailure() {
        graph.close();
        assertThat(client.probe(TOKEN, PATH).getLeft().reason()).isEqualTo(Reason.NETWORK_FAILURE);
        // A network failure carries no HTTP status.
        assertThat(client.read(TOKEN, PATH).getLeft().httpStatus()).isEmpty();
    }
}
