/*
 * Exposes admin-only HTTP endpoints to read, create, set the secret expiry of, and delete the one
 * stored Entra connection, handing each to ManageEntraConnection. Every handler first calls
 * requireEnabled, so while the release flag is off the endpoints answer 404 as if absent. Failures
 * in the Result values returned by the service become ResponseStatusException with a status chosen
 * per failure. Request bodies are checked by Bean Validation before a handler body runs. The
 * controller holds no state beyond its two injected collaborators.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.MicrosoftReleaseFlags;
import com.dravanix.integrations.microsoft.entra.application.ConnectionView;
import com.dravanix.integrations.microsoft.entra.application.ManageEntraConnection;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.ToldExpiry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;

import java.time.LocalDate;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/2/integrations/microsoft/entra/config")
@RequiredArgsConstructor
public class EntraController {

    /**
     * Owns the stored connection; every handler delegates to it once the release flag check
     * passes.
     */
    private final ManageEntraConnection connection;
    private final ReleaseFlagResolver releaseFlags;

    /**
     * Bean Validation pattern for clientSecretId: five hyphen-separated hex groups of 8, 4, 4, 4
     * and 12 characters in either case, anchored so nothing may come before or after.
     */
    private static final String SECRET_ID_PATTERN = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";

    /** The furthest any time zone is ahead of UTC. */
    private static final ZoneOffset FURTHEST_AHEAD_OF_UTC = ZoneOffset.ofHours(14);

    @GetMapping
    @PreAuthorize("hasAuthority('ROLE_ADMIN')")
    @Operation(operationId = "getEntraConfig")
    @ApiResponse(responseCode = "200", description = "The stored connection.")
    @ApiResponse(responseCode = "204", description = "No connection is configured.", content = @Content)
    @ApiResponse(responseCode = "500", description = """
            The stored client secret cannot be decrypted. Waiting does not fix it: the credentials have
            to be entered again.
            """, content = @Content)
    @ApiResponse(responseCode = "503", description = """
            The configuration store could not be read, so whether a connection is stored is unknown.
            New credentials cannot be entered until it answers again.
            """, content = @Content)
    public ResponseEntity<ConnectionView> get() {
        // Runs before the service call, so with the flag off nothing is read from the store.
        requireEnabled();
        var current = connection.current();
        // The switch expression has no default, so a new failure constant will not compile until a
        // status is chosen for it. A failed read is never answered with 204, which would claim
        // that no connection exists.
        if (Result.hasFailed(current))
            throw new ResponseStatusException(switch (Result.getFailure(current)) {
                case SECRET_UNREADABLE -> HttpStatus.INTERNAL_SERVER_ERROR;
                case CONFIG_UNAVAILABLE -> HttpStatus.SERVICE_UNAVAILABLE;
            });
        // Success holds an Optional: a present view becomes 200 with it as the body, and an empty
        // one becomes 204 with no body.
        return Result.getSuccess(current)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PostMapping
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasAuthority('ROLE_ADMIN')")
    @Operation(operationId = "saveEntraConfig")
    @ApiResponse(responseCode = "204", description = "Credentials stored; not yet verified")
    @ApiResponse(responseCode = "409", description = """
            Credentials are already stored. Delete them first. A connection is created, never updated:
            replacing credentials in place would leave the previous secret's verified state attached to
            a secret nobody has checked.
            """)
    public void save(@Valid @RequestBody CredentialsRequest request) {
        requireEnabled();
        // Receives fields that Bean Validation has already required to be non-blank. Any failure
        // from save is answered with 409 without looking at which failure it was.
        if (Result.hasFailed(connection.save(EntraCredentials.of(
                request.tenantId(), request.clientId(), request.clientSecretId(), request.clientSecret()))))
            throw new ResponseStatusException(HttpStatus.CONFLICT);
    }

    @PutMapping("/secret-expiry")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasAuthority('ROLE_ADMIN')")
    @Operation(operationId = "saveEntraSecretExpiry")
    @ApiResponse(responseCode = "204", description = "Expiry recorded")
    @ApiResponse(responseCode = "409", description =
            "No credentials are stored, so there is no secret for the date to be about.")
    @ApiResponse(responseCode = "503", description =
            "The configuration store could not be read, so there is nothing to write to.")
    public void saveSecretExpiry(@Valid @RequestBody SecretExpiryRequest request) {
        // Bean Validation runs before this, so a malformed body gets 400 even while the flag is
        // off. The date check below rejects only dates ahead of the UTC+14 date. For example, when
        // UTC reads 11:00 the UTC+14 date is already the next day, so that next day is accepted
        // and the day after it gets 400.
        requireEnabled();
        // A creation date counts as future only if it is still ahead in every time zone.
        if (request.createdOn().isAfter(LocalDate.now(FURTHEST_AHEAD_OF_UTC)))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
        // ToldExpiry.from may still refuse the pair after validation has required a positive
        // lifetime. Any such failure is answered with 400 before the store is touched.
        var expiry = ToldExpiry.from(request.createdOn(), request.lifetimeDays());
        if (Result.hasFailed(expiry))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
        // Only a successfully built expiry reaches the service. Its failures map one to one: no
        // stored credentials gives 409, and an unreadable store gives 503.
        var recorded = connection.recordSecretExpiry(Result.getSuccess(expiry));
        if (Result.hasFailed(recorded)) throw
                new ResponseStatusException(switch (Result.getFailure(recorded)) {
                    case NOT_CONNECTED -> HttpStatus.CONFLICT;
                    case CONFIG_UNAVAILABLE -> HttpStatus.SERVICE_UNAVAILABLE;
                });
    }

    @DeleteMapping
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasAuthority('ROLE_ADMIN')")
    @Operation(operationId = "deleteEntraConfig")
    public void disconnect() {
        requireEnabled();
        // The outcome is not checked, so once the flag is on this answers 204 unless the call
        // throws.
        connection.disconnect();
    }

    /**
     * Shared gate for every endpoint. It asks the resolver on each call and throws 404 when the
     * flag is off, so the endpoints look absent rather than forbidden.
     */
    private void requireEnabled() {
        if (!releaseFlags.isReleaseFlagEnabled(MicrosoftReleaseFlags.ENABLED))
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Body for save. Each field must be non-blank, and clientSecretId must also match
     * SECRET_ID_PATTERN; otherwise Spring answers 400 and save never runs.
     */
    public record CredentialsRequest(
            @NotBlank @Schema(requiredMode = REQUIRED) String tenantId,
            @NotBlank @Schema(requiredMode = REQUIRED) String clientId,
            @NotBlank @Pattern(regexp = SECRET_ID_PATTERN)
            @Schema(requiredMode = REQUIRED)
            String clientSecretId,
            @NotBlank @Schema(requiredMode = REQUIRED) String clientSecret) {
    }

    public record SecretExpiryRequest(
            @NotNull @Schema(requiredMode = REQUIRED) LocalDate createdOn,
            @Positive @Schema(requiredMode = REQUIRED) int lifetimeDays) {
    }
}
