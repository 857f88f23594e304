/*
 * Checks that recording a secret expiry through ManageEntraConnection needs a saved connection and
 * a readable store, using the real file store rather than mocks.
 */
package com.dravanix.integrations.microsoft.entra.application;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.config.infrastructure.EncryptedFileConfigStore;
import com.dravanix.integrations.microsoft.entra.infrastructure.ConfigEntraConnectionStore;
import com.dravanix.integrations.microsoft.entra.model.ToldExpiry;
import com.dravanix.integrations.microsoft.infrastructure.MicrosoftConnectionConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManageEntraConnectionTest {

    /**
     * A 30-day lifetime from a fixed creation day; get() unwraps the accepted value.
     */
    static final ToldExpiry EXPIRY = ToldExpiry.from(LocalDate.of(2026, 1, 10), 30).get();

    @TempDir
    Path folder;

    /**
     * The same file store serves as both loader and writer, under the connection keys that
     * MicrosoftConnectionConfiguration defines, with a fixed authority.
     */
    static ManageEntraConnection managing(Path settings) {
        var config = new EncryptedFileConfigStore(settings, new SecretKeySpec(new byte[16], "AES"));
        return new ManageEntraConnection(new ConfigEntraConnectionStore(config, config,
                new MicrosoftConnectionConfiguration().entraConnectionKeys(), Instant::now), "https://authority/");
    }

    @Test
    void anExpiryNeedsASavedConnectionInAReadableStore() throws Exception {
        var manage = managing(folder.resolve("settings.properties"));
        // An empty store holds no connection, so the expiry is refused as NOT_CONNECTED.
        assertThat(manage.recordSecretExpiry(EXPIRY).getLeft()).isEqualTo(ExpiryRejected.NOT_CONNECTED);

        // A directory at the settings path cannot be read, which gives CONFIG_UNAVAILABLE rather
        // than NOT_CONNECTED, and no expiry is reported.
        var unreadable = managing(Files.createDirectory(folder.resolve("folder")));
        assertThat(unreadable.recordSecretExpiry(EXPIRY).getLeft()).isEqualTo(ExpiryRejected.CONFIG_UNAVAILABLE);
        assertThat(unreadable.secretExpiry()).isEmpty();
    }
}
