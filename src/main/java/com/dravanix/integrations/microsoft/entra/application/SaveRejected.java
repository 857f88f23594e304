package com.dravanix.integrations.microsoft.entra.application;

/**
 * Why saving an Entra connection is refused.
 */
public enum SaveRejected {

   /**
    * The operator already holds a connection.
    */
   ALREADY_CONNECTED
}
