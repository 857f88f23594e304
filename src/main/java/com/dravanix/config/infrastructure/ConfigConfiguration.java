/*
 * Builds the Spring beans of the platform's settings: the encrypted settings store behind
 * LoadConfig and StoreConfig, the release-flag lookup, and the shared outbound HTTP transport.
 */
package com.dravanix.config.infrastructure;

import com.dravanix.config.application.OutboundHttpClientProvider;
import com.dravanix.config.resolver.ReleaseFlagResolver;

import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ConfigConfiguration {

    /**
     * The settings store, at the file named by {@code dravanix.config.file}, encrypting under the
     * Base64 AES key of {@code dravanix.config.encryption-key}.
     */
    @Bean
    public EncryptedFileConfigStore configStore(@Value("${dravanix.config.file}") final Path file,
                                                @Value("${dravanix.config.encryption-key}") final String key) {
        return new EncryptedFileConfigStore(file, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
    }

    @Bean
    public ReleaseFlagResolver releaseFlagResolver(final Environment environment) {
        return new ReleaseFlagResolver(environment);
    }

    @Bean
    public OutboundHttpClientProvider outboundHttpClientProvider() {
        return new OutboundHttpClientProvider();
    }
}
