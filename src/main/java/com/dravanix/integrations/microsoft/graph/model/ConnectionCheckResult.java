/*
 * Holds the single answer a verification gives: an outcome, an optional diagnostic code, and what
 * is known of the client secret's expiry. The factories keep the fields consistent. The success
 * variants never carry a diagnostic code, and only from copies a code, taken from the failure it
 * maps. from turns both token-request failures and Graph failures into one shared Outcome set, so
 * callers such as the controller need not know which stage failed. isSuccess is derived from the
 * outcome alone.
 */
package com.dravanix.integrations.microsoft.graph.model;

import com.dravanix.integrations.microsoft.model.GraphFailure;
import com.dravanix.integrations.microsoft.model.MicrosoftFailure;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure;

import java.time.LocalDate;

/**
 * Where the workspace's Microsoft connection stands, as decided by the verification's checks.
 *
 * <p>The outcome is what the caller acts on; the diagnostic code is the one the failure carried, when it carried one.
 * The secret-expiry fields say when the client secret runs out, or that the registration's permissions did not allow
 * reading it.
 */
public record ConnectionCheckResult(
        Outcome outcome,
        String diagnosticCode,
        LocalDate secretExpiresOn,
        boolean secretExpiryNotPermitted
) {

    /**
     * Shared by token-request and Graph failures, so THROTTLED and NETWORK_FAILURE mean the same
     * thing whichever stage hit them. Values that from never produces, such as NOT_CONFIGURED or
     * MISSING_REQUIRED_PERMISSION, have to be built with of.
     */
    public enum Outcome {
        /** Every check passed: the connection works as configured. */
        SUCCESS,

        /** The workspace has no credentials set yet. */
        NOT_CONFIGURED,

        /** The credential is held but cannot be decrypted: wrong key material after a restore, or damaged data. */
        SECRET_UNREADABLE,

        // The configuration could not be reached now, so trying again may help. Distinct from SECRET_UNREADABLE
        // (wrong key material): the remedy differs.
        CONFIG_UNAVAILABLE,

        /** Microsoft refused the client secret: wrong, rotated away, or not valid for this registration. */
        INVALID_CLIENT_SECRET,

        /** The client secret exists but has run out, so every token request is refused. */
        EXPIRED_CLIENT_SECRET,

        /** Microsoft does not know the tenant at all. */
        UNKNOWN_TENANT,

        /** The app registration has no application permissions at all. */
        NO_APPLICATION_PERMISSION,

        /** The registration holds permissions, but not the one this need relies on. */
        MISSING_REQUIRED_PERMISSION,

        /** Graph refused the probe on permissions: consent was not granted in this tenant. */
        NOT_AUTHORISED,

        /** Graph refused the bearer token outright. */
        TOKEN_REJECTED,

        /** Microsoft is throttling this application. */
        THROTTLED,

        /** Nothing was heard from Microsoft at all. */
        NETWORK_FAILURE,

        /** Microsoft refused, but not for any reason this service knows. */
        UNRECOGNISED
    }

    /**
     * The connection works. Nothing noticed to be wrong, which is not the same as a guarantee that nothing is.
     *
     * @return a successful result carrying no secret expiry
     */
    public static ConnectionCheckResult success() {
        // The expiry is unknown and is not marked as forbidden, so neither a date nor a permission
        // refusal is recorded.
        return new ConnectionCheckResult(Outcome.SUCCESS, null, null, false);
    }

    /**
     * The connection works. Nothing noticed to be wrong, which is not the same as a guarantee that nothing is. The
     * caller could read when the secret runs out.
     *
     * @param secretExpiresOn the date the client secret runs out
     * @return a successful result carrying the secret's expiry
     */
    public static ConnectionCheckResult success(final LocalDate secretExpiresOn) {
        // Nothing checks the argument, so a null date gives the same record as success().
        return new ConnectionCheckResult(Outcome.SUCCESS, null, secretExpiresOn, false);
    }

    /**
     * The connection works, but its app registration's permissions did not allow reading when the secret runs out.
     *
     * @return a successful result recording that the expiry could not be read, not that it does not exist
     */
    public static ConnectionCheckResult successWithoutExpiry() {
        // The only factory that sets secretExpiryNotPermitted. It never pairs the flag with a
        // date, so across the factories the two expiry fields never both carry information.
        return new ConnectionCheckResult(Outcome.SUCCESS, null, null, true);
    }

    /**
     * A result with the given outcome and no diagnostic code or expiry.
     *
     * @param outcome what stopped the check
     * @return the named result
     */
    public static ConnectionCheckResult of(final Outcome outcome) {
        // Sets no diagnostic code, even for a failure outcome. Use from when a MicrosoftFailure is
        // at hand so its code is kept. Passing SUCCESS gives the same record as success().
        return new ConnectionCheckResult(outcome, null, null, false);
    }

    /**
     * Map a typed refusal onto the outcome it represents, so that the result names the wall it actually hit rather
     * than collapsing it to ‘unknown failure’.
     *
     * @param failure the refusal the whole operation failed with
     * @return the named result carrying that failure's diagnostic code
     */
    public static ConnectionCheckResult from(final MicrosoftFailure failure) {
        // The nested switches have no default, so the compiler demands a case for every failure
        // type and every reason. A new reason fails the build here until it is mapped.
        final Outcome outcome = switch (failure) {
            case TokenRequestFailure t -> switch (t.reason()) {
                case INVALID_CLIENT_SECRET -> Outcome.INVALID_CLIENT_SECRET;
                case EXPIRED_CLIENT_SECRET -> Outcome.EXPIRED_CLIENT_SECRET;
                case UNKNOWN_TENANT -> Outcome.UNKNOWN_TENANT;
                case THROTTLED -> Outcome.THROTTLED;
                case NETWORK_FAILURE -> Outcome.NETWORK_FAILURE;
                case UNRECOGNISED -> Outcome.UNRECOGNISED;
            };
            // A 401 from Graph becomes TOKEN_REJECTED and a 403 becomes NOT_AUTHORISED, matching
            // the status sorting in GraphProbeClient. A refused client secret at the token stage
            // takes the branch above instead.
            case GraphFailure g -> switch (g.reason()) {
                case NOT_AUTHORISED -> Outcome.NOT_AUTHORISED;
                case TOKEN_REJECTED -> Outcome.TOKEN_REJECTED;
                case THROTTLED -> Outcome.THROTTLED;
                case NETWORK_FAILURE -> Outcome.NETWORK_FAILURE;
                // Any Graph status other than 401, 403 and 429 lands here and shares UNRECOGNISED
                // with unknown token-endpoint refusals.
                case UNEXPECTED_RESPONSE -> Outcome.UNRECOGNISED;
            };
        };
        // code() is optional, and an absent code becomes null, which the view sends as an empty
        // diagnosticCode. A result built from a failure never carries an expiry.
        return new ConnectionCheckResult(outcome, failure.code().orElse(null), null, false);
    }

    /**
     * @return whether the connection works as configured
     */
    public boolean isSuccess() {
        // Success includes successWithoutExpiry, so a true result says nothing about whether the
        // expiry could be read.
        return outcome == Outcome.SUCCESS;
    }
}
