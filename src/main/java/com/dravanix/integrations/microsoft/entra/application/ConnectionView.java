/*
 * Builds the frontend's picture of a saved EntraConnection by copying its ids and status but never
 * the secret. of always sets secretConfigured to true. It assembles an admin-consent URL from the
 * authority, tenant id and client id.
 */
package com.dravanix.integrations.microsoft.entra.application;

import com.dravanix.integrations.microsoft.entra.model.EntraConnection;
import com.dravanix.integrations.microsoft.entra.model.ReadExpiry;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;
import com.dravanix.integrations.microsoft.entra.model.ToldExpiry;
import com.dravanix.integrations.microsoft.entra.model.UnknownExpiry;

import java.time.LocalDate;

/**
 * The view of a saved Entra connection offered to the frontend.
 * The client secret itself is never returned, only whether one is configured.
 */
public record ConnectionView(
      ConnectionView.State state,
      String tenantId,
      String clientId,
      String clientSecretId,
      boolean secretConfigured,
      ConnectionView.SecretExpiryView secretExpiry,
      String adminConsentUrl
) {

   /**
    * The lifecycle state of a connection.
    */
   public enum State {
      CONFIGURED,
      ACTIVATED
   }


   /**
    * The secret's expiry as offered to the frontend: when it was created, its lifetime and the date it expires.
    */
   public record SecretExpiryView(LocalDate createdOn, Integer lifetimeDays, LocalDate expiresOn) {

      /**
       * A told expiry supplies its lifetime in days and must have an expiry date, since
       * orElseThrow throws when expiresOn is empty. A read expiry has no lifetime, so lifetimeDays
       * is null. An unknown expiry gives a null view.
       */
      static SecretExpiryView of(final SecretExpiry expiry) {
         return switch (expiry) {
            case ToldExpiry told ->
                  new SecretExpiryView(told.createdOn(), told.lifetime().inDays(), told.expiresOn().orElseThrow());
            case ReadExpiry dated ->
                  new SecretExpiryView(dated.createdOn(), null, dated.endsOn());
            case UnknownExpiry ignored -> null;
         };
      }
   }


   public static ConnectionView of(final EntraConnection connection, final String entraAuthority) {
      final var credentials = connection.credentials();
      return new ConnectionView(
            State.valueOf(connection.status().name()),
            credentials.tenantId(),
            credentials.clientId(),
            credentials.clientSecretId(),
            true,
            SecretExpiryView.of(connection.secretExpiry()),
            entraAuthority + credentials.tenantId() + "/adminconsent?client_id=" + credentials.clientId()
      );
   }
}
