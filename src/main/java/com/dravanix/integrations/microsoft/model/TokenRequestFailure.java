/*
 * Describes one failed Entra token request as an immutable value made of a Reason category, an
 * optional AADSTS code string and an optional retry wait. Only the three static factories build
 * instances: of keeps a code but no wait, throttled keeps a wait but no code, and networkFailure
 * keeps neither. Unlike GraphFailure, the code is also exposed raw through aadstsCode(), which can
 * return null, alongside the Optional form that MicrosoftFailure requires.
 */
package com.dravanix.integrations.microsoft.model;

import com.dravanix.domain.commons.model.ErrorCode;

import java.time.Duration;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public final class TokenRequestFailure implements MicrosoftFailure {

    /** Token-request failure categories. */
    @RequiredArgsConstructor
    public enum Reason implements ErrorCode {
        /** The client secret is wrong — a configuration fault. */
        INVALID_CLIENT_SECRET("microsoft.entra.token.invalid.client.secret"),
        /** The client secret has expired — a configuration fault. */
        EXPIRED_CLIENT_SECRET("microsoft.entra.token.expired.client.secret"),
        /** The tenant ID is unknown to Microsoft — a configuration fault. */
        UNKNOWN_TENANT("microsoft.entra.token.unknown.tenant"),
        /** Entra throttled the token request. */
        THROTTLED("microsoft.entra.token.throttled"),
        /** A network-level failure while reaching Entra. */
        NETWORK_FAILURE("microsoft.entra.token.network.failure"),
        /** An unexpected Entra response outside the taxonomy above. */
        UNRECOGNISED("microsoft.entra.token.unrecognised");

        @Getter
        final String errorCode;
    }

    private final Reason reason;
    /**
     * The of factory stores its argument unchanged, so a null passed there is kept as null, just
     * as for throttled and network failures.
     */
    private final String aadstsCode;
    private final Duration retryAfter;

    private TokenRequestFailure(Reason reason, String aadstsCode, Duration retryAfter) {
        this.reason = reason;
        this.aadstsCode = aadstsCode;
        this.retryAfter = retryAfter;
    }

    /**
     * Meant for reasons carrying an Entra code; a THROTTLED reason passed here ends up with no
     * retry wait.
     */
    public static TokenRequestFailure of(Reason reason, String aadstsCode) {
        return new TokenRequestFailure(reason, aadstsCode, null);
    }

    public static TokenRequestFailure throttled(Duration retryAfter) {
        return new TokenRequestFailure(Reason.THROTTLED, null, retryAfter);
    }

    public static TokenRequestFailure networkFailure() {
        return new TokenRequestFailure(Reason.NETWORK_FAILURE, null, null);
    }

    public Reason reason() {
        return reason;
    }

    /** The AADSTS error code returned by Entra, or null when none applies. */
    public String aadstsCode() {
        // Returns the raw field, which may be null; code() is the null-safe view of the same
        // value.
        return aadstsCode;
    }

    @Override
    public Optional<String> code() {
        return Optional.ofNullable(aadstsCode);
    }

    @Override
    public Optional<Duration> retryAfter() {
        return Optional.ofNullable(retryAfter);
    }

    @Override
    public String toString() {
        // Omits absent parts, so throttled(Duration.ofSeconds(30)) prints
        // TokenRequestFailure[reason=THROTTLED, retryAfter=PT30S].
        return "TokenRequestFailure[reason=" + reason
                + (aadstsCode == null ? "" : ", aadstsCode=" + aadstsCode)
                + (retryAfter == null ? "" : ", retryAfter=" + retryAfter) + ']';
    }
}
