package com.dravanix.integrations.microsoft.model;

import java.time.Duration;
import java.util.Optional;

/**
 * A failure class shared by every Microsoft surface.
 */
public sealed interface MicrosoftFailure permits TokenRequestFailure, GraphFailure {

    /** The platform-specific error code (AADSTS code, HTTP status), absent when none applies. */
    Optional<String> code();

    /** The wait Microsoft asked for before retrying, where it asked at all. */
    Optional<Duration> retryAfter();
}
