package com.dravanix.integrations.microsoft.entra.application;

/**
 * Why an Entra secret expiry could not be recorded.
 */
public enum ExpiryRejected {

   /**
    * The operator has not saved a connection yet, so there is nothing to take the dates.
    */
   NOT_CONNECTED,

   /**
    * The saved connection could not be read.
    */
   CONFIG_UNAVAILABLE
}
