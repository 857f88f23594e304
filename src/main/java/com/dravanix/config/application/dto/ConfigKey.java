package com.dravanix.config.application.dto;

/**
 * The name under which one value is kept in the settings store.
 */
public record ConfigKey(String value) {

   public static ConfigKey of(final String value) {
      return new ConfigKey(value);
   }
}
