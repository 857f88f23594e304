/*
 * Holds the single release-flag key that switches the Microsoft Purview connector on or off. The
 * class itself cannot be instantiated.
 */
package com.dravanix.integrations.microsoft;

/**
 * Release-flag keys gating the Microsoft Purview connector feature.
 */
public final class MicrosoftReleaseFlags {

   private MicrosoftReleaseFlags() {
      throw new UnsupportedOperationException("Constants class should not be instantiated!");
   }


   /**
    * Whether the Microsoft Purview connector feature is enabled.
    */
   public static final String ENABLED = "dravanix.releaseFlags.integrations.microsoft.purview.enabled";

}
