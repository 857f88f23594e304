/*
 * Supplies an access token for given Entra credentials, returning a TokenRequestFailure or an
 * AccessToken instead of throwing. Implementations that keep a token can override discard to drop
 * it.
 */
package com.dravanix.integrations.microsoft.entra.application;

import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.model.TokenRequestFailure;

import io.vavr.control.Either;

/**
 * Supplies Entra access tokens for given credentials.
 */
public interface EntraAccessTokenProvider {

   Either<TokenRequestFailure, AccessToken> tokenFor(EntraCredentials credentials);


   /**
    * Forgets any token the provider holds. Does nothing by default.
    */
   default void discard() {
   }
}
