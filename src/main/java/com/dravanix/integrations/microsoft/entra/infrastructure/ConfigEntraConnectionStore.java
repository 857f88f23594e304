/*
 * Maps one Entra connection onto separate configuration entries named by EntraConnectionKeys, and
 * rebuilds it on load. load reads every credential entry and the status before deciding anything,
 * so a store or decryption failure on any key fails the load. Missing credential parts give an
 * empty result rather than a failure, and the optional secret expiry is attached last. connect and
 * disconnect rewrite or remove the entries and clear any stored expiry. recordSecretExpiry checks
 * the stored client secret id before and after writing, so that a date is kept only for the secret
 * it was reported for.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import static com.dravanix.domain.commons.model.Result.getFailure;
import static com.dravanix.domain.commons.model.Result.getSuccess;
import static com.dravanix.domain.commons.model.Result.hasFailed;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.application.error.LoadConfigError;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.application.EntraConnections;
import com.dravanix.integrations.microsoft.entra.application.ExpiryRejected;
import com.dravanix.integrations.microsoft.entra.model.ConnectionLoadFailure;
import com.dravanix.integrations.microsoft.entra.model.ConnectionStatus;
import com.dravanix.integrations.microsoft.entra.model.EntraConnection;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.ReadExpiry;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;
import com.dravanix.integrations.microsoft.entra.model.ToldExpiry;

import io.vavr.control.Either;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * Stores and reads Microsoft Entra connections through the configuration store.
 */
@RequiredArgsConstructor
@Log4j2
public class ConfigEntraConnectionStore implements EntraConnections {

    private final LoadConfig loadConfig;
    private final StoreConfig storeConfig;
    private final EntraConnectionKeys keys;
    /**
     * Used only to stamp credentialsStoredAt in connect, as Instant.toString ISO-8601 text.
     */
    private final Supplier<Instant> clock;

    @Override
    public Either<ConnectionLoadFailure, Optional<EntraConnection>> load() {
        // Each read is checked as soon as it is made, so the first key that fails decides which
        // ConnectionLoadFailure is returned.
        Either<ConnectionLoadFailure, Optional<String>> tenantId = text(keys.tenantId());
        if (Result.hasFailed(tenantId)) return Result.fail(getFailure(tenantId));
        Either<ConnectionLoadFailure, Optional<String>> clientId = text(keys.clientId());
        if (Result.hasFailed(clientId)) return Result.fail(getFailure(clientId));
        Either<ConnectionLoadFailure, Optional<String>> clientSecret = text(keys.clientSecret());
        if (Result.hasFailed(clientSecret)) return Result.fail(getFailure(clientSecret));
        Either<ConnectionLoadFailure, Optional<String>> clientSecretId = text(keys.clientSecretId());
        if (Result.hasFailed(clientSecretId)) return Result.fail(getFailure(clientSecretId));
        Either<ConnectionLoadFailure, ConnectionStatus> status = storedStatus();
        if (Result.hasFailed(status)) return Result.fail(getFailure(status));

        // Blank values already read as empty in text(), so a blank or missing part means no
        // connection, even when status or expiry entries are still stored.
        if (getSuccess(tenantId).isEmpty() || getSuccess(clientId).isEmpty()
                || getSuccess(clientSecret).isEmpty()) {
            return Result.success(Optional.empty());
        }

        if (getSuccess(clientSecretId).isEmpty()) {
            return Result.success(Optional.empty());
        }

        EntraCredentials credentials = EntraCredentials.of(
                getSuccess(tenantId).get(),
                getSuccess(clientId).get(),
                getSuccess(clientSecretId).get(),
                getSuccess(clientSecret).get());

        // A missing or blank status reads as CONFIGURED in storedStatus. An unknown status name
        // has already failed the load above.
        EntraConnection stored = getSuccess(status) == ConnectionStatus.ACTIVATED
                ? EntraConnection.activated(credentials)
                : EntraConnection.configured(credentials);

        // The expiry is optional. A stored value that is missing, partial or unreadable
        // counts as unset.
        Either<ConnectionLoadFailure, Optional<SecretExpiry>> expiry = storedExpiry();
        // Unlike an unreadable expiry value, failing to reach the expiry keys at all fails the
        // whole load.
        if (Result.hasFailed(expiry)) return Result.fail(getFailure(expiry));

        return Result.success(Optional.of(getSuccess(expiry)
                .map(stored::recordSecretExpiry)
                .orElse(stored)));
    }

    @Override
    public void connect(EntraCredentials credentials) {
        storeConfig.storeValue(keys.tenantId(), credentials.tenantId());
        storeConfig.storeValue(keys.clientId(), credentials.clientId());
        storeConfig.storeValue(keys.clientSecret(), credentials.clientSecret());
        storeConfig.storeValue(keys.clientSecretId(), credentials.clientSecretId());
        // Removing the status means new credentials load as CONFIGURED until markActivated stores
        // it again.
        storeConfig.removeValue(keys.status());
        storeConfig.storeValue(keys.credentialsStoredAt(), clock.get().toString());
        // Clears any expiry recorded for the previous secret, so it cannot attach to the new
        // credentials.
        forgetSecretExpiry();
    }

    /**
     * A usable expiry needs a creation day plus exactly one second entry. For example, a creation
     * day with a lifetime of "180" and no end date gives a told expiry, a creation day with both
     * gives unreadable, and a missing creation day gives empty.
     */
    private Either<ConnectionLoadFailure, Optional<SecretExpiry>> storedExpiry() {
        Either<ConnectionLoadFailure, Optional<String>> createdOn = text(keys.secretCreatedOn());
        if (hasFailed(createdOn)) return Result.fail(getFailure(createdOn));
        Either<ConnectionLoadFailure, Optional<String>> lifetime = text(keys.secretLifetime());
        if (hasFailed(lifetime)) return Result.fail(getFailure(lifetime));
        Either<ConnectionLoadFailure, Optional<String>> endsOn = text(keys.secretExpiresOn());
        if (hasFailed(endsOn)) return Result.fail(getFailure(endsOn));

        Optional<String> lifetimeDays = getSuccess(lifetime);
        Optional<String> endDate = getSuccess(endsOn);

        if (lifetimeDays.isPresent() && endDate.isPresent()) {
            // Both a lifetime and an end date stored counts as unreadable.
            return Result.success(unreadable());
        }
        // This is plain absence and logs nothing, while unreadable() logs a warning.
        if (getSuccess(createdOn).isEmpty() || (lifetimeDays.isEmpty() && endDate.isEmpty())) {
            return Result.success(Optional.empty());
        }

        String day = getSuccess(createdOn).get();
        // The checks above leave exactly one of the two second values present here.
        return Result.success(lifetimeDays.isPresent()
                ? told(day, lifetimeDays.get())
                : readFromEntra(day, endDate.get()));
    }

    @Override
    public Either<ExpiryRejected, Void> recordSecretExpiry(String clientSecretId, SecretExpiry.Dated expiry) {
        // A config failure, or a stored id that is missing or different, rejects the date before
        // anything is written.
        if (!describesTheStoredSecret(clientSecretId)) {
            log.info("Dropped an expiry for a client secret that is no longer stored");
            return Result.fail(ExpiryRejected.NOT_CONNECTED);
        }

        // The switch has no default, so the language requires these cases to cover every
        // SecretExpiry.Dated, and any new Dated kind needs its own case here.
        Either<ExpiryRejected, Void> written = switch (expiry) {
            // The lifetime is stored as whole days, so a 180-day lifetime becomes "180", which
            // told() parses back with Integer.parseInt.
            case ToldExpiry told -> write(told.createdOn(), keys.secretLifetime(),
                    String.valueOf(told.lifetime().inDays()));
            // The end date is stored as ISO text, which dayIn parses back with LocalDate.parse.
            case ReadExpiry read -> write(read.createdOn(), keys.secretExpiresOn(), read.endsOn().toString());
        };
        // A failed write returns without the second check, because nothing usable was stored to
        // drop.
        if (Result.hasFailed(written)) return written;

        // The secret can have been replaced while the date was being stored, so check
        // again and drop a date that now describes another credential.
        if (!describesTheStoredSecret(clientSecretId)) {
            log.info("Dropped an expiry whose client secret was replaced while it was being stored");
            clearStoredExpiry();
            return Result.fail(ExpiryRejected.NOT_CONNECTED);
        }
        return Result.success(null);
    }

    /**
     * Clears all three expiry keys first, so a lifetime and an end date from different writes
     * never coexist, since storedExpiry treats both together as unreadable. storeValue reports a
     * failure as a present Optional. The short-circuit stops after the first failure, so a stored
     * creation day without its second entry later reads as unset.
     */
    private Either<ExpiryRejected, Void> write(LocalDate createdOn, ConfigKey second, String secondValue) {
        if (!clearStoredExpiry()) {
            return Result.fail(ExpiryRejected.CONFIG_UNAVAILABLE);
        }
        boolean failed = storeConfig.storeValue(keys.secretCreatedOn(), createdOn.toString()).isPresent()
                || storeConfig.storeValue(second, secondValue).isPresent();
        if (!failed) {
            return Result.success(null);
        }
        log.warn("The client secret expiry could not be stored");
        return Result.fail(ExpiryRejected.CONFIG_UNAVAILABLE);
    }

    private boolean describesTheStoredSecret(String clientSecretId) {
        Either<ConnectionLoadFailure, Optional<String>> stored = text(keys.clientSecretId());
        // A read failure counts as no match, so an unreadable id always rejects the date.
        return !hasFailed(stored) && getSuccess(stored).filter(clientSecretId::equals).isPresent();
    }

    @Override
    public void forgetSecretExpiry() {
        // The success flag is ignored here. A failed removal only shows up in the warning logged
        // by clearStoredExpiry.
        clearStoredExpiry();
    }

    private boolean clearStoredExpiry() {
        // The |= keeps every removal running after an earlier one fails, so as many entries as
        // possible are cleared.
        boolean removeFailed = storeConfig.removeValue(keys.secretCreatedOn()).isPresent();
        removeFailed |= storeConfig.removeValue(keys.secretLifetime()).isPresent();
        removeFailed |= storeConfig.removeValue(keys.secretExpiresOn()).isPresent();
        if (removeFailed) {
            log.warn("The stored client secret expiry could not be cleared");
            return false;
        }
        return true;
    }

    @Override
    public void markActivated() {
        // Stores the enum name, which statusFrom reads back with the case-sensitive valueOf.
        storeConfig.storeValue(keys.status(), ConnectionStatus.ACTIVATED.name());
    }

    @Override
    public void disconnect() {
        storeConfig.removeValue(keys.tenantId());
        storeConfig.removeValue(keys.clientId());
        storeConfig.removeValue(keys.clientSecret());
        storeConfig.removeValue(keys.clientSecretId());
        storeConfig.removeValue(keys.status());
        storeConfig.removeValue(keys.credentialsStoredAt());
        forgetSecretExpiry();
    }

    /**
     * An unparseable day, a non-numeric lifetime such as "abc", or a lifetime that ToldExpiry.from
     * rejects all end in unreadable() with a warning, never an exception.
     */
    private static Optional<SecretExpiry> told(String createdOn, String lifetime) {
        LocalDate day = dayIn(createdOn);
        if (day == null) return unreadable();
        try {
            return ToldExpiry.from(day, Integer.parseInt(lifetime))
                    .<Optional<SecretExpiry>>fold(violation -> unreadable(), Optional::of);
        } catch (NumberFormatException ex) {
            return unreadable();
        }
    }

    private static Optional<SecretExpiry> readFromEntra(String createdOn, String endsOn) {
        LocalDate start = dayIn(createdOn);
        LocalDate end = dayIn(endsOn);
        if (start == null || end == null) return unreadable();
        // A start and end pair that ReadExpiry.from rejects is treated like an unparseable date.
        return ReadExpiry.from(start, end).<Optional<SecretExpiry>>fold(violation -> unreadable(), Optional::of);
    }

    private static LocalDate dayIn(String stored) {
        try {
            // LocalDate.parse accepts only ISO yyyy-MM-dd text. null tells callers the day could
            // not be read.
            return LocalDate.parse(stored);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Always returns empty. Its only effect is the warning, which is what sets an unreadable value
     * apart from an absent one.
     */
    private static Optional<SecretExpiry> unreadable() {
        log.warn("Stored Entra client secret expiry could not be read, so it counts as unset");
        return Optional.empty();
    }

    private Either<ConnectionLoadFailure, Optional<String>> text(ConfigKey key) {
        // Whitespace-only values such as "  " count as absent, and a read failure passes through
        // unchanged.
        return read(key).map(stored -> stored
                .map(config -> config.convert().asString())
                .filter(value -> !value.isBlank()));
    }

    private Either<ConnectionLoadFailure, ConnectionStatus> storedStatus() {
        // A missing or blank status defaults to CONFIGURED. Any other value must be an exact
        // constant name, or the load fails with CONFIG_UNAVAILABLE.
        return read(keys.status()).flatMap(stored -> stored
                .map(config -> config.convert().asString())
                .filter(value -> !value.isBlank())
                .map(ConfigEntraConnectionStore::statusFrom)
                .orElseGet(() -> Result.success(ConnectionStatus.CONFIGURED)));
    }

    private static Either<ConnectionLoadFailure, ConnectionStatus> statusFrom(String stored) {
        try {
            return Result.success(ConnectionStatus.valueOf(stored));
        } catch (IllegalArgumentException ex) {
            log.warn("Stored Entra connection status could not be read");
            return Result.fail(ConnectionLoadFailure.CONFIG_UNAVAILABLE);
        }
    }

    private Either<ConnectionLoadFailure, Optional<Config>> read(ConfigKey key) {
        Either<LoadConfigError, Config> result = loadConfig.load(key);
        if (Result.hasSucceeded(result)) {
            return Result.success(Optional.of(getSuccess(result)));
        }
        // NOT_FOUND is the only failure treated as absence. DECRYPTION_FAILED maps to
        // SECRET_UNREADABLE, and every other error maps to CONFIG_UNAVAILABLE.
        return switch (getFailure(result)) {
            case NOT_FOUND -> Result.success(Optional.empty());
            case DECRYPTION_FAILED -> Result.fail(ConnectionLoadFailure.SECRET_UNREADABLE);
            default -> Result.fail(ConnectionLoadFailure.CONFIG_UNAVAILABLE);
        };
    }
}
