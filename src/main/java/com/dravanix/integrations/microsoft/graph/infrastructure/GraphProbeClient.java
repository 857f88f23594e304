/*
 * Performs authenticated GET requests against Graph for the connection checks. probe only asks
 * whether a path answers with success, while read also returns the response body. Both build the
 * URL from the configured base and a GraphPath, send the token as a bearer header, and pass any
 * non-2xx status through failureFor into a GraphFailure. An IOException becomes a network failure
 * instead of propagating. The clock is used only to interpret a throttled response.
 */
package com.dravanix.integrations.microsoft.graph.infrastructure;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.RetryAfter;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.graph.application.GraphProbe;
import com.dravanix.integrations.microsoft.graph.application.GraphReader;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import io.vavr.control.Either;

import java.io.IOException;
import java.time.Instant;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GraphProbe and GraphReader backed by the shared OkHttp transport: a bearer-authenticated GET whose status it sorts
 * into the failures the checks react to.
 */
@Log4j2
@RequiredArgsConstructor
public class GraphProbeClient implements GraphProbe, GraphReader {

    /**
     * The shared transport, whose timeouts are set where it is built. Every request here runs
     * synchronously on the caller's thread.
     */
    private final OkHttpClient httpClient;
    private final String graphBaseUrl;
    /**
     * Passed to RetryAfter together with a 429 response, so the wait it describes can be set
     * against the current time.
     */
    private final Supplier<Instant> clock;

    @Override
    public Either<GraphFailure, Void> probe(final AccessToken token, final GraphPath path) {
        final Request request = new Request.Builder()
                .url(urlFor(path))
                .header("Authorization", "Bearer " + token.value())
                .get()
                .build();
        // try-with-resources closes the response on every path, which releases its connection even
        // when the body is never read.
        try (final Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // Any 2xx counts and the body is ignored, so a probe only confirms that this token
                // is accepted for this path.
                return Result.success(null);
            }
            return Result.fail(failureFor(response));
        } catch (final IOException e) {
            // Covers timeouts as well as refused or dropped connections. The cause is logged here,
            // but only a generic network failure reaches the checks.
            log.warn("Graph probe request failed", e);
            return Result.fail(GraphFailure.networkFailure());
        }
    }

    /**
     * The body of a successful read, for the caller to parse. Shares the probe's status sorting, so a read and a probe
     * cannot disagree about what a 403 means.
     */
    @Override
    public Either<GraphFailure, String> read(final AccessToken token, final GraphPath path) {
        final Request request = new Request.Builder()
                .url(urlFor(path))
                .header("Authorization", "Bearer " + token.value())
                .get()
                .build();
        try (final Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                final ResponseBody body = response.body();
                // A missing body becomes an empty string rather than null, so the caller always
                // gets a string to parse. body.string() reads the whole body into memory and can
                // itself throw an IOException, which the catch below handles.
                return Result.success(body == null ? "" : body.string());
            }
            return Result.fail(failureFor(response));
        } catch (final IOException e) {
            log.warn("Graph read request failed", e);
            return Result.fail(GraphFailure.networkFailure());
        }
    }

    private String urlFor(final GraphPath path) {
        // A slash is added only when the base lacks one, so base and path join with exactly one
        // separator as long as the path has no leading slash.
        final String base = graphBaseUrl.endsWith("/") ? graphBaseUrl : graphBaseUrl + "/";
        return base + path.value();
    }

    /**
     * Only 401, 403 and 429 get reasons of their own. Every other non-success status, including
     * 404 and 5xx, becomes UNEXPECTED_RESPONSE and keeps its status code.
     */
    private GraphFailure failureFor(final Response response) {
        return switch (response.code()) {
            case 401 -> GraphFailure.of(GraphFailure.Reason.TOKEN_REJECTED, 401);
            case 403 -> GraphFailure.of(GraphFailure.Reason.NOT_AUTHORISED, 403);
            // Throttling is the only case built from the response itself rather than from its
            // status alone, through RetryAfter and the clock.
            case 429 -> GraphFailure.throttled(RetryAfter.of(response, clock));
            default -> GraphFailure.of(GraphFailure.Reason.UNEXPECTED_RESPONSE, response.code());
        };
    }
}
