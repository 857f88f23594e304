/*
 * Holds the string keys under which the Entra tenant, client, secret and status values and the
 * secret's expiry dates are stored in config. All keys share one common prefix.
 */
package com.dravanix.integrations.microsoft;

/**
 * Configuration keys for the Microsoft Entra connection data written to DRAVANIX config.
 */
public final class MicrosoftConfigKeys {

   /**
    * The constructor throws, so even a reflective call cannot create an instance and only the
    * static constants are usable.
    */
   private MicrosoftConfigKeys() {
      throw new UnsupportedOperationException("Constants class should not be instantiated!");
   }


   public static final String ENTRA_TENANT_ID = "dravanix.integrations.microsoft.entra.tenantid";

   public static final String ENTRA_CLIENT_ID = "dravanix.integrations.microsoft.entra.clientid";

   public static final String ENTRA_CLIENT_SECRET = "dravanix.integrations.microsoft.entra.clientsecret";

   public static final String ENTRA_STATUS = "dravanix.integrations.microsoft.entra.status";

   /**
    * Identifies the client secret separately from the secret value held under ENTRA_CLIENT_SECRET.
    */
   public static final String ENTRA_CLIENT_SECRET_ID = "dravanix.integrations.microsoft.entra.clientsecretid";

   /**
    * The date the client secret was created.
    */
   public static final String ENTRA_SECRET_CREATED_ON = "dravanix.integrations.microsoft.entra.secretcreatedon";

   /**
    * The full life of the client secret in days, for example <code>365</code>.
    */
   public static final String ENTRA_SECRET_LIFETIME = "dravanix.integrations.microsoft.entra.secretlifetime";

   /**
    * The date the client secret expires.
    */
   public static final String ENTRA_SECRET_EXPIRES_ON = "dravanix.integrations.microsoft.entra.secretexpireson";

   /**
    * When the credentials were stored.
    */
   public static final String ENTRA_CREDENTIALS_STORED_AT = "dravanix.integrations.microsoft.entra.credentialsstoredat";

}
