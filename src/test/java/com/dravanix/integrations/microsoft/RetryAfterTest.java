/*
 * Checks how RetryAfter turns the Retry-After header of a 429 response into a wait, measured
 * against a fixed clock.
 */
package com.dravanix.integrations.microsoft;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.Test;

class RetryAfterTest {

    static final Instant NOW = Instant.parse("2026-12-16T10:00:00Z");

    /**
     * The header is added only when one is given, so null tests a response without it.
     */
    static Duration waitFor(String header) {
        var response = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(429).message("Too Many Requests");
        if (header != null) response.header("Retry-After", header);
        return RetryAfter.of(response.build(), () -> NOW);
    }

    static String httpDate(Instant instant) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atOffset(ZoneOffset.UTC));
    }

    @Test
    void readsSecondsOrAnHttpDateAndNeverLessThanZero() {
        // Surrounding spaces are trimmed, an HTTP date gives the time left until it, and a
        // negative count or a past date is clamped to zero.
        assertThat(waitFor(" 120 ")).isEqualTo(Duration.ofSeconds(120));
        assertThat(waitFor(httpDate(NOW.plusSeconds(90)))).isEqualTo(Duration.ofSeconds(90));
        assertThat(waitFor("-5")).isEqualTo(Duration.ZERO);
        assertThat(waitFor(httpDate(NOW.minusSeconds(10)))).isEqualTo(Duration.ZERO);
    }

    @Test
    void anAbsentBlankOrUnreadableHeaderGivesNoWait() {
        // Null means no wait is given; a fraction or a word is not read as a number of seconds.
        assertThat(waitFor(null)).isNull();
        assertThat(waitFor(" ")).isNull();
        assertThat(waitFor("1.5")).isNull();
        assertThat(waitFor("soon")).isNull();
    }
}
