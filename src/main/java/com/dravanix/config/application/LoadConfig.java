/*
 * Reads one value from the settings store by key: the left side holds the LoadConfigError, the
 * right the Config.
 */
package com.dravanix.config.application;

import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.application.error.LoadConfigError;

import io.vavr.control.Either;

/**
 * Reads values from the settings store.
 */
public interface LoadConfig {

   Either<LoadConfigError, Config> load(ConfigKey key);
}
