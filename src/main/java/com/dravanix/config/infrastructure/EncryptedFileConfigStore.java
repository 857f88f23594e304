/*
 * Keeps the settings in one properties file, each value encrypted with AES/GCM under the store's
 * key, so they survive a restart and are never written in plain text. Every call reads the file
 * anew, so a value written by one call is what the next one sees. A value that no longer decrypts,
 * because the key was changed, loads as DECRYPTION_FAILED; a file that cannot be read loads as
 * STORE_UNAVAILABLE. A missing file is an empty store.
 */
package com.dravanix.config.infrastructure;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.application.error.LoadConfigError;
import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * The settings store: a properties file of AES/GCM-encrypted values.
 */
@Log4j2
@RequiredArgsConstructor
public class EncryptedFileConfigStore implements LoadConfig, StoreConfig {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path file;
    private final SecretKey key;

    @Override
    public synchronized Either<LoadConfigError, Config> load(ConfigKey configKey) {
        Properties values;
        try {
            values = read();
        } catch (IOException e) {
            log.warn("The settings file could not be read", e);
            return Result.fail(LoadConfigError.STORE_UNAVAILABLE);
        }
        String stored = values.getProperty(configKey.value());
        if (stored == null) {
            return Result.fail(LoadConfigError.NOT_FOUND);
        }
        try {
            return Result.success(new Config(decrypt(stored)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.warn("The stored value of {} could not be decrypted", configKey.value());
            return Result.fail(LoadConfigError.DECRYPTION_FAILED);
        }
    }

    @Override
    public synchronized Optional<Exception> storeValue(ConfigKey configKey, String value) {
        try {
            Properties values = read();
            values.setProperty(configKey.value(), encrypt(value));
            write(values);
            return Optional.empty();
        } catch (IOException | GeneralSecurityException e) {
            log.warn("The value of {} could not be stored", configKey.value(), e);
            return Optional.of(e);
        }
    }

    @Override
    public synchronized Optional<Exception> removeValue(ConfigKey configKey) {
        try {
            Properties values = read();
            if (values.remove(configKey.value()) != null) {
                write(values);
            }
            return Optional.empty();
        } catch (IOException e) {
            log.warn("The value of {} could not be removed", configKey.value(), e);
            return Optional.of(e);
        }
    }

    private Properties read() throws IOException {
        Properties values = new Properties();
        if (Files.notExists(file)) {
            return values;
        }
        try (var in = Files.newInputStream(file)) {
            values.load(in);
        }
        return values;
    }

    private void write(Properties values) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (var out = Files.newOutputStream(file)) {
            values.store(out, null);
        }
    }

    /** The random IV is kept in front of the ciphertext, and both are stored as Base64. */
    private String encrypt(String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    private String decrypt(String stored) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(stored);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
        return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
    }
}
