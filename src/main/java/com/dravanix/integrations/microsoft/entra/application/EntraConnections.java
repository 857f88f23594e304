package com.dravanix.integrations.microsoft.entra.application;

import com.dravanix.integrations.microsoft.entra.model.ConnectionLoadFailure;
import com.dravanix.integrations.microsoft.entra.model.EntraConnection;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;

import io.vavr.control.Either;

import java.util.Optional;

/**
 * The saved Entra connection.
 * Implemented by the store that holds it.
 */
public interface EntraConnections {

   /**
    * The saved connection, or absent when none is saved.
    * A config that cannot be read is a failure, not an absent connection.
    */
   Either<ConnectionLoadFailure, Optional<EntraConnection>> load();


   /**
    * Saves the credentials as a new connection.
    */
   void connect(EntraCredentials credentials);


   /**
    * Records the secret's expiry on the connection with the given client secret id.
    */
   Either<ExpiryRejected, Void> recordSecretExpiry(String clientSecretId, SecretExpiry.Dated expiry);


   /**
    * Forgets the secret's expiry on the connection.
    */
   void forgetSecretExpiry();


   /**
    * Marks the connection as activated.
    */
   void markActivated();


   /**
    * Drops the connection.
    */
   void disconnect();
}
