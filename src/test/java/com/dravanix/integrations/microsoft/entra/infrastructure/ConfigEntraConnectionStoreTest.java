/*
 * Checks how ConfigEntraConnectionStore reads and writes a connection, using a real
 * EncryptedFileConfigStore in a temporary folder. Each test starts from freshly connected
 * credentials. It then edits or removes single keys directly through the config store and reloads,
 * to see how load treats partial, damaged or unreadable data. The same config object serves as
 * both constructor arguments, and the test keeps it in a field so it can change what the store
 * reads. Recording an expiry, activating and reconnecting are checked for their effect on the
 * loaded connection.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.config.infrastructure.EncryptedFileConfigStore;
import com.dravanix.integrations.microsoft.entra.application.ExpiryRejected;
import com.dravanix.integrations.microsoft.entra.model.ConnectionLoadFailure;
import com.dravanix.integrations.microsoft.entra.model.ConnectionStatus;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.ReadExpiry;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;
import com.dravanix.integrations.microsoft.entra.model.ToldExpiry;
import com.dravanix.integrations.microsoft.infrastructure.MicrosoftConnectionConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigEntraConnectionStoreTest {

    static final EntraCredentials CREDENTIALS = EntraCredentials.of("tenant", "client", "secret-id", "secret");
    static final LocalDate CREATED = LocalDate.of(2026, 1, 10);
    static final EntraConnectionKeys KEYS = new MicrosoftConnectionConfiguration().entraConnectionKeys();

    @TempDir
    Path folder;
    Path file;
    EncryptedFileConfigStore config;
    ConfigEntraConnectionStore store;

    /**
     * Also replaces the config field, so after this call config refers to the store just built.
     * The clock is the real one, because no test here depends on the time.
     */
    ConfigEntraConnectionStore storeWith(Path at, SecretKey key) {
        config = new EncryptedFileConfigStore(at, key);
        return new ConfigEntraConnectionStore(config, config, KEYS, Instant::now);
    }

    @BeforeEach
    void connect() {
        file = folder.resolve("settings.properties");
        store = storeWith(file, new SecretKeySpec(new byte[16], "AES"));
        store.connect(CREDENTIALS);
    }

    SecretExpiry loadedExpiry() {
        // load gives an Either whose right side is an optional connection. get and orElseThrow
        // fail the test if the load failed or found nothing.
        return store.load().get().orElseThrow().secretExpiry();
    }

    @Test
    void aMissingOrBlankCredentialMeansNoConnection() {
        assertThat(store.load().get()).isPresent();
        // Removing a single credential key makes the load succeed with an empty optional rather
        // than fail.
        config.removeValue(KEYS.clientSecretId());
        assertThat(store.load().get()).isEmpty();

        // Reconnecting writes every credential key again, so only the blank tenant id is at fault
        // in the next check.
        store.connect(CREDENTIALS);
        config.storeValue(KEYS.tenantId(), "  ");
        assertThat(store.load().get()).isEmpty();
    }

    @Test
    void anUnknownStatusAnUnreadableStoreAndASecretUnderAnotherKeyFailTheLoad() throws Exception {
        // The lower-case spelling is not accepted as a status, and the whole load fails rather
        // than just ignoring the status.
        config.storeValue(KEYS.status(), "activated");
        assertThat(store.load().getLeft()).isEqualTo(ConnectionLoadFailure.CONFIG_UNAVAILABLE);

        // The same file reopened with a 32-byte key instead of the 16-byte one it was written with
        // gives SECRET_UNREADABLE, not CONFIG_UNAVAILABLE.
        assertThat(storeWith(file, new SecretKeySpec(new byte[32], "AES")).load().getLeft())
                .isEqualTo(ConnectionLoadFailure.SECRET_UNREADABLE);

        // A directory in place of the settings file makes the config itself unavailable.
        assertThat(storeWith(Files.createDirectory(folder.resolve("folder")), new SecretKeySpec(new byte[16], "AES"))
                .load().getLeft()).isEqualTo(ConnectionLoadFailure.CONFIG_UNAVAILABLE);
    }

    @Test
    void aPartialMismatchedOrUnparseableExpiryCountsAsUnknown() {
        store.recordSecretExpiry("secret-id", ToldExpiry.from(CREATED, 30).get());
        assertThat(loadedExpiry()).isEqualTo(ToldExpiry.from(CREATED, 30).get());

        // Even though 2026-02-09 equals 10 January plus 30 days, an explicit end date beside a
        // told lifetime makes the expiry unknown.
        config.storeValue(KEYS.secretExpiresOn(), "2026-02-09");
        assertThat(loadedExpiry()).isEqualTo(SecretExpiry.UNKNOWN);

        config.removeValue(KEYS.secretExpiresOn());
        config.storeValue(KEYS.secretLifetime(), "thirty");
        assertThat(loadedExpiry()).isEqualTo(SecretExpiry.UNKNOWN);

        config.storeValue(KEYS.secretLifetime(), "30");
        config.storeValue(KEYS.secretCreatedOn(), "10.01.2026");
        assertThat(loadedExpiry()).isEqualTo(SecretExpiry.UNKNOWN);

        config.removeValue(KEYS.secretCreatedOn());
        assertThat(loadedExpiry()).isEqualTo(SecretExpiry.UNKNOWN);
    }

    @Test
    void anExpiryIsKeptOnlyForTheStoredSecretAndNewCredentialsStartAfresh() {
        var read = ReadExpiry.from(CREATED, CREATED.plusYears(1)).get();
        // A key id other than the stored one is refused as NOT_CONNECTED and leaves the expiry
        // unknown.
        assertThat(store.recordSecretExpiry("another-secret-id", read).getLeft()).isEqualTo(ExpiryRejected.NOT_CONNECTED);
        assertThat(loadedExpiry()).isEqualTo(SecretExpiry.UNKNOWN);

        assertThat(store.recordSecretExpiry("secret-id", read).isRight()).isTrue();
        // Activation must keep the expiry that was recorded before it.
        store.markActivated();
        assertThat(loadedExpiry()).isEqualTo(read);
        assertThat(store.load().get().orElseThrow().status()).isEqualTo(ConnectionStatus.ACTIVATED);

        // New credentials reset the status to CONFIGURED and drop the old secret's expiry.
        store.connect(EntraCredentials.of("tenant", "client", "new-secret-id", "new-secret"));
        var reconnected = store.load().get().orElseThrow();
        assertThat(reconnected.status()).isEqualTo(ConnectionStatus.CONFIGURED);
        assertThat(reconnected.secretExpiry()).isEqualTo(SecretExpiry.UNKNOWN);
    }
}
