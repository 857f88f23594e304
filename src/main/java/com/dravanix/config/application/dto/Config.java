package com.dravanix.config.application.dto;

/**
 * One value read from the settings store, already decrypted.
 */
public record Config(String value) {

   public Conversion convert() {
      return new Conversion(value);
   }


   /**
    * The stored value read as a given type.
    */
   public record Conversion(String value) {

      public String asString() {
         return value;
      }
   }
}
