/*
 * Exposes an admin-only POST that runs the Microsoft Graph connection verification and returns its
 * result as JSON. A call passes the role check, then the release-flag check, then runs
 * VerifyGraphConnection once and copies the five fields of ConnectionCheckResult into
 * CheckResultView. Every verification that runs answers 200 whatever its outcome. Only a disabled
 * flag turns the call into a 404, and an unauthorised caller is refused by Spring Security before
 * the method body runs.
 */
package com.dravanix.integrations.microsoft.graph.infrastructure;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.integrations.microsoft.MicrosoftReleaseFlags;
import com.dravanix.integrations.microsoft.graph.application.VerifyGraphConnection;
import com.dravanix.integrations.microsoft.graph.model.ConnectionCheckResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The one operation that proves the Graph credentials can reach Microsoft.
 *
 * <p>POST: this is an action, not a resource, and asking it twice is asking Graph twice.
 *
 * <p>Flag-gated end to end: until the release flag is on, the operation answers 404.
 */
@RestController
@RequestMapping("/api/2/integrations/microsoft/graph")
@RequiredArgsConstructor
public class GraphConnectionController {

    /**
     * The use case that does all the work. The controller keeps no state beyond these two
     * collaborators.
     */
    private final VerifyGraphConnection verifyConnection;
    /**
     * Consulted on every request rather than once at startup, so the gate follows whatever the
     * resolver reports at call time.
     */
    private final ReleaseFlagResolver releaseFlags;

    /**
     * Run the checks and report where the workspace's connection stands.
     */
    @Operation(operationId = "testGraphConnection")
    @ApiResponse(
            responseCode = "200",
            description = """
                    The check ran to completion. This says nothing about whether the connection works — read
                    `success` for that, and `outcome` for the cause. A rejected credential, a missing admin
                    consent and a throttled request all answer 200, because the question was asked and answered.
                    """)
    @PostMapping("/connection-test")
    @PreAuthorize("hasAuthority('ROLE_ADMIN')")
    public ResponseEntity<CheckResultView> test() {
        // Must come before run(): with the flag off, the 404 is thrown before any token is
        // requested or Graph is contacted.
        requireEnabled();
        // Runs the whole verification synchronously on the request thread. How long the caller
        // waits is bounded by the timeouts of the Microsoft HTTP client set in the wiring.
        final ConnectionCheckResult result = verifyConnection.run();
        // The status is always 200 once run() returns, and failures travel in success and outcome.
        // diagnosticCode and secretExpiresOn may be null and are passed through as they are.
        return ResponseEntity.ok(new CheckResultView(
                result.isSuccess(), result.outcome(), result.diagnosticCode(),
                result.secretExpiresOn(), result.secretExpiryNotPermitted()));
    }

    private void requireEnabled() {
        // If the resolver reports the flag off, the endpoint behaves as though it did not exist.
        if (!releaseFlags.isReleaseFlagEnabled(MicrosoftReleaseFlags.ENABLED)) {
            // A 404 rather than a 403 makes a disabled feature indistinguishable from an unknown
            // path.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
    }

    /** Wire shape of a connection check. */
    public record CheckResultView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean success,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ConnectionCheckResult.Outcome outcome,
            String diagnosticCode,
            @Schema(description = "When the client secret runs out, if the tenant granted a permission that can read its app registrations. Absent otherwise, which is the common case: null means nobody told us, not that there is no expiry.")
                    LocalDate secretExpiresOn,
            @Schema(description = "True when the expiry could not be read because the registration's permissions do not allow it, as opposed to the read failing for another reason.")
                    boolean secretExpiryNotPermitted
    ) {}
}
