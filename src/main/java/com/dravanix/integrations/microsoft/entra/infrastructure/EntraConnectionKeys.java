/*
 * Groups the configuration keys under which ConfigEntraConnectionStore keeps one Entra
 * connection's credentials, its status, its storage time and its client secret expiry.
 */
package com.dravanix.integrations.microsoft.entra.infrastructure;

import com.dravanix.config.application.dto.ConfigKey;

public record EntraConnectionKeys(ConfigKey tenantId, ConfigKey clientId, ConfigKey clientSecret,
                                  ConfigKey status, ConfigKey clientSecretId, ConfigKey secretCreatedOn,
                                  ConfigKey secretLifetime, ConfigKey secretExpiresOn,
                                  ConfigKey credentialsStoredAt) {
}
