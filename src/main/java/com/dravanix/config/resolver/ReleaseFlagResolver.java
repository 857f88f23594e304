package com.dravanix.config.resolver;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;

/**
 * Answers whether a release flag is on, from the program's settings. A flag that is not set is off.
 */
@RequiredArgsConstructor
public class ReleaseFlagResolver {

   private final Environment environment;


   public boolean isReleaseFlagEnabled(final String key) {
      return environment.getProperty(key, Boolean.class, false);
   }
}
