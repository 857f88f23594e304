/*
 * Puts the operator's connection operations on top of the EntraConnections store, reloading from
 * the store on every call so nothing but the store and the authority is kept between calls. A
 * failed load is handled differently per operation. It is passed on by current, logged and hidden
 * by secretExpiry, treated as a held connection by save, and reported as CONFIG_UNAVAILABLE by
 * recordSecretExpiry.
 */
package com.dravanix.integrations.microsoft.entra.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.model.ConnectionLoadFailure;
import com.dravanix.integrations.microsoft.entra.model.EntraConnection;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;

import io.vavr.control.Either;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * The administrative flow of the operator's one Entra connection.
 *
 * <p>There is at most one saved connection.
 * Saving is refused while one is held; it has to be disconnected first.
 */
@Log4j2
@AllArgsConstructor
public class ManageEntraConnection {

   private final EntraConnections connections;
   /**
    * Base URL prefixed to the tenant id in the admin-consent link of every ConnectionView built by
    * current.
    */
   private final String entraAuthority;


   public Either<ConnectionLoadFailure, Optional<ConnectionView>> current() {
      final var loaded = connections.load();
      // The failure is rewrapped rather than returned as is because the success side changes type
      // from an optional EntraConnection to an optional ConnectionView.
      if (Result.hasFailed(loaded)) {
         return Result.fail(Result.getFailure(loaded));
      }
      return Result.success(
            Result.getSuccess(loaded).map(connection -> ConnectionView.of(connection, entraAuthority))
      );
   }


   /**
    * The secret expiry of the saved connection, if any.
    * Absent also when the config cannot be read.
    */
   public Optional<SecretExpiry> secretExpiry() {
      final var loaded = connections.load();
      if (Result.hasFailed(loaded)) {
         log.warn("Could not read the Entra connection, so no secret expiry was checked: {}", Result.getFailure(loaded));
         return Optional.empty();
      }
      return Result.getSuccess(loaded).map(EntraConnection::secretExpiry);
   }


   /**
    * Saves the connection, or refuses when the operator already holds one.
    * A config that cannot be read counts as held, so a connection is never overwritten.
    */
   public Either<SaveRejected, Void> save(final EntraCredentials credentials) {
      if (holdsCredentials()) {
         return Result.fail(SaveRejected.ALREADY_CONNECTED);
      }
      connections.connect(credentials);
      return Result.success(null);
   }


   private boolean holdsCredentials() {
      final var loaded = connections.load();
      // The || short-circuits, so getSuccess is only read after a successful load.
      return Result.hasFailed(loaded) || Result.getSuccess(loaded).isPresent();
   }


   /**
    * Records the secret expiry on the saved connection, identified by its client secret id.
    */
   public Either<ExpiryRejected, Void> recordSecretExpiry(final SecretExpiry.Dated expiry) {
      final var loaded = connections.load();
      if (Result.hasFailed(loaded)) {
         return Result.fail(ExpiryRejected.CONFIG_UNAVAILABLE);
      }
      final var connection = Result.getSuccess(loaded);
      if (connection.isEmpty()) {
         return Result.fail(ExpiryRejected.NOT_CONNECTED);
      }
      // The secret id comes from the connection just loaded. The store's own answer, success or an
      // ExpiryRejected, is returned unchanged.
      return connections.recordSecretExpiry(connection.get().credentials().clientSecretId(), expiry);
   }


   /**
    * Drops the saved connection.
    */
   public void disconnect() {
      connections.disconnect();
   }
}
