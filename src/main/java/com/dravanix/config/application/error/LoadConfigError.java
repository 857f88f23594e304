package com.dravanix.config.application.error;

/**
 * Why a value could not be loaded from the settings store.
 */
public enum LoadConfigError {

   /** Nothing is stored under the key. */
   NOT_FOUND,

   /** A value is stored, but it no longer decrypts with the store's key. */
   DECRYPTION_FAILED,

   /** The store itself could not be read. */
   STORE_UNAVAILABLE
}
