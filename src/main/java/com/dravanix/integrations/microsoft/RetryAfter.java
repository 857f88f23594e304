/*
 * Turns a response's Retry-After header into a wait: first as whole seconds, and failing that as
 * an RFC 1123 date measured against the supplied clock. A negative wait is raised to zero. An
 * absent, blank or unparseable header yields null.
 */
package com.dravanix.integrations.microsoft;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.Supplier;

import okhttp3.Response;

/**
 * Reads the server's {@code Retry-After} header from a response.
 */
public final class RetryAfter {

   private RetryAfter() {
      throw new UnsupportedOperationException("Utility class should not be instantiated!");
   }


   /**
    * How long the server asked us to wait before retrying, or <code>null</code> when
    * the response carries no usable {@code Retry-After} header.
    */
   public static Duration of(final Response response, final Supplier<Instant> clock) {
      final var header = response.header("Retry-After");
      if (header == null || header.isBlank()) {
         return null;
      }
      final var value = header.trim();
      try {
         // Long.parseLong rejects a value such as "1.5", which then also fails date parsing and
         // yields null. A value of "-5" parses and is clamped to zero.
         return atLeastZero(Duration.ofSeconds(Long.parseLong(value)));
      } catch (final NumberFormatException e) {
         return untilHttpDate(value, clock);
      }
   }


   private static Duration untilHttpDate(final String value, final Supplier<Instant> clock) {
      try {
         final var retryAt = Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(value));
         // A retry date ten seconds before clock.get() gives minus ten seconds, returned as
         // Duration.ZERO.
         return atLeastZero(Duration.between(clock.get(), retryAt));
      } catch (final DateTimeParseException e) {
         return null;
      }
   }


   private static Duration atLeastZero(final Duration delay) {
      return delay.isNegative() ? Duration.ZERO : delay;
   }
}
