package com.dravanix.config.application;

import com.dravanix.config.application.dto.ConfigKey;

import java.util.Optional;

/**
 * Writes values to the settings store. Each call answers with the failure that kept the write
 * from happening, or empty once it is done.
 */
public interface StoreConfig {

   Optional<Exception> storeValue(ConfigKey key, String value);


   Optional<Exception> removeValue(ConfigKey key);
}
