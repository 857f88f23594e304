/*
 * Checks the encrypted file store on real files in a temporary folder. Values outlive the instance
 * that wrote them and are not readable in the file, a different key gives DECRYPTION_FAILED, and a
 * directory at the file's path fails every call.
 */
package com.dravanix.config.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.application.error.LoadConfigError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptedFileConfigStoreTest {

    static final ConfigKey KEY = ConfigKey.of("dravanix.some.value");

    @TempDir
    Path folder;

    /**
     * 32 random bytes make an AES-256 key, drawn afresh on each call, so stores built with
     * separate calls hold different keys.
     */
    static SecretKey newKey() {
        var bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return new SecretKeySpec(bytes, "AES");
    }

    @Test
    void keepsValuesEncryptedInTheFileAcrossRestartsUntilRemoved() throws Exception {
        var file = folder.resolve("settings.properties");
        var key = newKey();
        var store = new EncryptedFileConfigStore(file, key);
        assertThat(store.load(KEY).getLeft()).isEqualTo(LoadConfigError.NOT_FOUND);

        assertThat(store.storeValue(KEY, "plain secret")).isEmpty();
        // The key name stays readable in the properties file, while the value appears only as its
        // Base64 ciphertext.
        assertThat(Files.readString(file)).contains(KEY.value()).doesNotContain("plain secret");
        // A second instance over the same file stands for a restart, since the store keeps nothing
        // in memory between calls.
        var restarted = new EncryptedFileConfigStore(file, key);
        assertThat(restarted.load(KEY).get().convert().asString()).isEqualTo("plain secret");

        assertThat(restarted.removeValue(KEY)).isEmpty();
        // The first instance sees the removal made through the second because each load reads the
        // file again.
        assertThat(store.load(KEY).getLeft()).isEqualTo(LoadConfigError.NOT_FOUND);
    }

    @Test
    void aValueStoredUnderAnotherKeyFailsToDecrypt() {
        var file = folder.resolve("settings.properties");
        new EncryptedFileConfigStore(file, newKey()).storeValue(KEY, "plain secret");
        // GCM authentication fails under the wrong key, and load reports that as DECRYPTION_FAILED
        // rather than throwing.
        assertThat(new EncryptedFileConfigStore(file, newKey()).load(KEY).getLeft())
                .isEqualTo(LoadConfigError.DECRYPTION_FAILED);
    }

    @Test
    void aFileThatCannotBeReadOrWrittenIsReportedAsSuch() throws Exception {
        // Opening a directory as a file throws IOException, so load fails with STORE_UNAVAILABLE
        // and both writes return that exception.
        var store = new EncryptedFileConfigStore(Files.createDirectory(folder.resolve("settings.properties")), newKey());
        assertThat(store.load(KEY).getLeft()).isEqualTo(LoadConfigError.STORE_UNAVAILABLE);
        assertThat(store.storeValue(KEY, "value")).isPresent();
        assertThat(store.removeValue(KEY)).isPresent();
    }
}
