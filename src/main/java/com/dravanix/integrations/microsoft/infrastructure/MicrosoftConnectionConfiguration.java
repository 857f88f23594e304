/*
 * Builds the Spring beans for the Microsoft verification and connects them. One OkHttpClient is
 * shared by the Entra token exchange and the Graph adapter, and the Config-backed store supplies
 * the stored credentials. VerifyGraphConnection receives the store, the caching token provider,
 * the Graph probe and the expiry reader, along with the path and permission it checks. Every clock
 * here is the system clock, so time-dependent behaviour follows wall time.
 */
package com.dravanix.integrations.microsoft.infrastructure;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.OutboundHttpClientProvider;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.integrations.microsoft.MicrosoftConfigKeys;
import com.dravanix.integrations.microsoft.entra.application.EntraAccessTokenProvider;
import com.dravanix.integrations.microsoft.entra.application.EntraConnections;
import com.dravanix.integrations.microsoft.entra.application.ManageEntraConnection;
import com.dravanix.integrations.microsoft.entra.infrastructure.CachingEntraTokenProvider;
import com.dravanix.integrations.microsoft.entra.infrastructure.ConfigEntraConnectionStore;
import com.dravanix.integrations.microsoft.entra.infrastructure.EntraConnectionKeys;
import com.dravanix.integrations.microsoft.entra.infrastructure.EntraTokenClient;
import com.dravanix.integrations.microsoft.entra.model.AppRole;
import com.dravanix.integrations.microsoft.graph.application.GraphProbe;
import com.dravanix.integrations.microsoft.graph.application.GraphReader;
import com.dravanix.integrations.microsoft.graph.application.ReadSecretExpiry;
import com.dravanix.integrations.microsoft.graph.application.VerifyGraphConnection;
import com.dravanix.integrations.microsoft.graph.infrastructure.GraphProbeClient;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;

import java.time.Duration;
import java.time.Instant;

import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The wiring that makes the Microsoft verification reachable: the outbound client, where the client secret lives
 * (Config), and the clock the timestamps are stamped from.
 *
 * <p>The scope is a constant here; the authority and the Graph base URL default to constants and can be set.
 */
@Configuration
public class MicrosoftConnectionConfiguration {

    /**
     * Token-request authority shared by the token client and the connection manager, so both
     * address the same login endpoint.
     */
    private static final String ENTRA_AUTHORITY = "https://login.microsoftonline.com/";

    /**
     * Already ends in a slash, though GraphProbeClient would add one if it were missing.
     */
    private static final String GRAPH_BASE_URL = "https://graph.microsoft.com/";
    /**
     * The .default scope asks for a token that covers all application permissions already granted
     * to the registration, rather than naming them one by one.
     */
    private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

    @Value("${dravanix.integrations.microsoft.entra.authority:" + ENTRA_AUTHORITY + "}")
    private String entraAuthority;

    @Value("${dravanix.integrations.microsoft.graph.base-url:" + GRAPH_BASE_URL + "}")
    private String graphBaseUrl;

    /** The read path probed to tell whether consent is in place. */
    private static final GraphPath LABEL_CATALOGUE_PATH =
            new GraphPath("v1.0/security/dataSecurityAndGovernance/sensitivityLabels");

    /** The application permission that read path runs under. */
    private static final AppRole LABEL_CATALOGUE_PERMISSION = new AppRole("SensitivityLabels.Read.All");

    /**
     * The outbound client for Entra and Graph: the shared transport with the short timeouts this traffic wants. A
     * verification the operator waits on must fail fast enough to read as an answer.
     *
     * @param httpClients the process's HTTP client provider
     * @return a client with a short connect timeout and a bounded read window
     */
    @Bean
    public OkHttpClient microsoftHttpClient(final OutboundHttpClientProvider httpClients) {
        // Starts from the shared provider's builder, so whatever the provider configures carries
        // over and only these two timeouts change. A stalled call fails after 10 seconds when
        // connecting, or after 30 seconds without data while reading.
        return httpClients.builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * The config keys under which the connection's settings are held.
     *
     * @return the fully-built key set
     */
    @Bean
    public EntraConnectionKeys entraConnectionKeys() {
        // The argument order must match the EntraConnectionKeys constructor. All nine arguments
        // are of type ConfigKey, so swapping two still compiles and would store one setting under
        // another's key.
        return new EntraConnectionKeys(
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_TENANT_ID),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_CLIENT_ID),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_CLIENT_SECRET),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_STATUS),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_CLIENT_SECRET_ID),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_SECRET_CREATED_ON),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_SECRET_LIFETIME),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_SECRET_EXPIRES_ON),
                ConfigKey.of(MicrosoftConfigKeys.ENTRA_CREDENTIALS_STORED_AT));
    }

    /**
     * The Config-backed connection store, bound to the clock its timestamps are stamped from.
     *
     * @param loadConfig the config load contract
     * @param storeConfig the config store contract
     * @param entraConnectionKeys the keys the connection's settings are held under
     * @return the EntraConnections store
     */
    @Bean
    public EntraConnections entraConnections(final LoadConfig loadConfig,
                                             final StoreConfig storeConfig,
                                             final EntraConnectionKeys entraConnectionKeys) {
        // The timestamps the store writes come from the system clock passed here.
        return new ConfigEntraConnectionStore(loadConfig, storeConfig, entraConnectionKeys, Instant::now);
    }

    /**
     * The use case that manages the stored Entra connection.
     *
     * @param entraConnections the credential store
     * @return the armed use case
     */
    @Bean
    public ManageEntraConnection manageEntraConnection(final EntraConnections entraConnections) {
        // Given the same authority as the token client, so managing the connection and verifying
        // it address the same login endpoint.
        return new ManageEntraConnection(entraConnections, entraAuthority);
    }

    /**
     * The caching client-credentials token source for the Graph scope.
     *
     * @param microsoftHttpClient the shared OkHttp client
     * @return the caching provider over a real Entra exchange
     */
    @Bean
    public EntraAccessTokenProvider entraTokenProvider(final OkHttpClient microsoftHttpClient) {
        // The inner client performs the real credential exchange. The caching wrapper, with its
        // own clock, decides when a held token can be reused, so repeated verifications need not
        // each request a new token.
        return new CachingEntraTokenProvider(
                new EntraTokenClient(microsoftHttpClient, entraAuthority, GRAPH_SCOPE, Instant::now),
                Instant::now);
    }

    /**
     * The Graph adapter the checks probe and read through.
     *
     * @param microsoftHttpClient the shared OkHttp client
     * @return a probe and reader over the Graph base URL
     */
    @Bean
    public GraphProbeClient graphProbeClient(final OkHttpClient microsoftHttpClient) {
        // Declared as GraphProbeClient rather than as either interface, so that one instance can
        // satisfy both the GraphProbe and the GraphReader parameters in this class.
        return new GraphProbeClient(microsoftHttpClient, graphBaseUrl, Instant::now);
    }

    /**
     * The secret-expiry reader.
     *
     * @param graphReader the Graph read contract
     * @return the reader of the client secret's expiry
     */
    @Bean
    public ReadSecretExpiry readSecretExpiry(final GraphReader graphReader) {
        // Reads the expiry through the same Graph adapter, so its failures follow the same status
        // rules as the probe.
        return new ReadSecretExpiry(graphReader);
    }

    /**
     * The verification use case: the stored credential in, the named result out.
     *
     * @param entraConnections the credential store
     * @param entraTokenProvider the caching token source
     * @param graphProbe the permission probe
     * @param readSecretExpiry the secret-expiry reader
     * @return the armed use case
     */
    @Bean
    public VerifyGraphConnection verifyGraphConnection(final EntraConnections entraConnections,
                                                       final EntraAccessTokenProvider entraTokenProvider,
                                                       final GraphProbe graphProbe,
                                                       final ReadSecretExpiry readSecretExpiry) {
        // The label path and its permission decide which Graph access the verification treats as
        // required.
        return new VerifyGraphConnection(entraConnections, entraTokenProvider, graphProbe, readSecretExpiry,
                LABEL_CATALOGUE_PATH, LABEL_CATALOGUE_PERMISSION);
    }
}
