/*
 * Describes one failed Microsoft Graph call as an immutable value made of a Reason category, an
 * optional HTTP status and an optional retry wait. The constructor is private, so instances come
 * only from the three static factories, and each factory fixes which optional parts are filled.
 * The MicrosoftFailure accessors expose those parts as Optionals, so callers never handle the
 * nulls stored in the fields.
 */
package com.dravanix.integrations.microsoft.model;

import com.dravanix.domain.commons.model.ErrorCode;

import java.time.Duration;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public final class GraphFailure implements MicrosoftFailure {

    /** Microsoft Graph operation failure categories. */
    @RequiredArgsConstructor
    public enum Reason implements ErrorCode {
        /** The app lacks consent / permission for the Graph operation. */
        NOT_AUTHORISED("microsoft.graph.not.authorised"),
        /** Graph rejected the access token. */
        TOKEN_REJECTED("microsoft.graph.token.rejected"),
        /** Microsoft throttled the request (HTTP 429). */
        THROTTLED("microsoft.graph.throttled"),
        /** A network-level failure while reaching Microsoft Graph. */
        NETWORK_FAILURE("microsoft.graph.network.failure"),
        /** An unexpected Graph response outside the taxonomy above. */
        UNEXPECTED_RESPONSE("microsoft.graph.unexpected.response");

        @Getter
        final String errorCode;
    }

    private final Reason reason;
    /**
     * Boxed Integer so that null can mark a failure with no HTTP response at all; networkFailure
     * is the only factory that leaves it null.
     */
    private final Integer httpStatus;
    /**
     * Only the throttled factory sets this; every other instance holds null.
     */
    private final Duration retryAfter;

    private GraphFailure(Reason reason, Integer httpStatus, Duration retryAfter) {
        this.reason = reason;
        this.httpStatus = httpStatus;
        this.retryAfter = retryAfter;
    }

    /**
     * Accepts any Reason, so passing THROTTLED here yields a throttled failure with no retry wait.
     */
    public static GraphFailure of(Reason reason, int httpStatus) {
        return new GraphFailure(reason, httpStatus, null);
    }

    public static GraphFailure throttled(Duration retryAfter) {
        return new GraphFailure(Reason.THROTTLED, 429, retryAfter);
    }

    public static GraphFailure networkFailure() {
        return new GraphFailure(Reason.NETWORK_FAILURE, null, null);
    }

    public Reason reason() {
        return reason;
    }

    /** The HTTP status returned by Microsoft Graph, absent for a network-level failure. */
    public Optional<Integer> httpStatus() {
        return Optional.ofNullable(httpStatus);
    }

    @Override
    public Optional<String> code() {
        // Derives the platform code from the status, for example status 403 gives "403"; it is
        // empty for a network failure.
        return httpStatus().map(String::valueOf);
    }

    @Override
    public Optional<Duration> retryAfter() {
        return Optional.ofNullable(retryAfter);
    }

    @Override
    public String toString() {
        // Omits absent parts, so networkFailure() prints GraphFailure[reason=NETWORK_FAILURE].
        return "GraphFailure[reason=" + reason
                + (httpStatus == null ? "" : ", httpStatus=" + httpStatus)
                + (retryAfter == null ? "" : ", retryAfter=" + retryAfter) + ']';
    }
}
