package com.dravanix.config.application;

import okhttp3.OkHttpClient;

/**
 * Hands out builders over the process's one outbound HTTP transport, so every client made from
 * them shares its connection pool and dispatcher.
 */
public class OutboundHttpClientProvider {

   private final OkHttpClient shared = new OkHttpClient();


   public OkHttpClient.Builder builder() {
      return shared.newBuilder();
   }
}
