/*
 * Tests VerifyGraphConnection with a mocked EntraConnections that always loads a configured
 * connection. A token lambda returns a token carrying the chosen roles, and further lambdas stand
 * in for the Graph probe and the expiry read. A refused probe is explained from the roles the
 * token reports. A passed probe activates the connection whatever the expiry read returns.
 */
package com.dravanix.integrations.microsoft.graph.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.integrations.microsoft.entra.application.EntraConnections;
import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.entra.model.AppRole;
import com.dravanix.integrations.microsoft.entra.model.AppRoles;
import com.dravanix.integrations.microsoft.entra.model.EntraConnection;
import com.dravanix.integrations.microsoft.entra.model.EntraCredentials;
import com.dravanix.integrations.microsoft.graph.model.ConnectionCheckResult;
import com.dravanix.integrations.microsoft.graph.model.ConnectionCheckResult.Outcome;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import io.vavr.control.Either;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VerifyGraphConnectionTest {

    static final AppRole REQUIRED = new AppRole("SensitivityLabels.Read.All");
    static final EntraCredentials CREDENTIALS = EntraCredentials.of("tenant", "client", "secret-id", "secret");
    static final GraphFailure FORBIDDEN = GraphFailure.of(GraphFailure.Reason.NOT_AUTHORISED, 403);

    /**
     * A single mock per test instance, so verify counts add up over every check call within one
     * test.
     */
    final EntraConnections connections = mock(EntraConnections.class);

    @BeforeEach
    void saved() {
        when(connections.load()).thenReturn(Result.success(Optional.of(EntraConnection.configured(CREDENTIALS))));
    }

    /**
     * Builds a fresh VerifyGraphConnection for each call. The token is valid for an hour, and the
     * probe path and required role are fixed.
     */
    ConnectionCheckResult check(AppRoles roles, Either<GraphFailure, Void> probed, Either<GraphFailure, String> read) {
        var token = new AccessToken("token", Instant.now().plusSeconds(3600), roles);
        return new VerifyGraphConnection(connections, credentials -> Result.success(token), (t, path) -> probed,
                new ReadSecretExpiry((t, path) -> read), new GraphPath("v1.0/labels"), REQUIRED).run();
    }

    @Test
    void aRefusedProbeNamesWhatTheTokenSaysIsMissing() {
        var refused = Result.<GraphFailure, Void>fail(FORBIDDEN);
        // The token names roles, but not the required one. The outcome names the missing role as
        // its diagnostic code.
        var missing = check(AppRoles.of(Set.of(new AppRole("Other.Read.All"))), refused, null);
        assertThat(missing.outcome()).isEqualTo(Outcome.MISSING_REQUIRED_PERMISSION);
        assertThat(missing.diagnosticCode()).isEqualTo(REQUIRED.value());

        // An empty but known role set means the app has no application permission at all.
        assertThat(check(AppRoles.of(Set.of()), refused, null).outcome()).isEqualTo(Outcome.NO_APPLICATION_PERMISSION);

        // The required role is granted yet Graph still answers 403. The result is plain
        // NOT_AUTHORISED with the status as its code, and unknown roles fall back to the same
        // outcome.
        var granted = check(AppRoles.of(Set.of(REQUIRED)), refused, null);
        assertThat(granted.outcome()).isEqualTo(Outcome.NOT_AUTHORISED);
        assertThat(granted.diagnosticCode()).isEqualTo("403");
        assertThat(check(AppRoles.unknown(), refused, null).outcome()).isEqualTo(Outcome.NOT_AUTHORISED);
        // None of the refused probes may activate the connection.
        verify(connections, never()).markActivated();
    }

    @Test
    void aPassedProbeActivatesWhetherOrNotTheExpiryMayBeRead() {
        // A 403 on the expiry read still counts as success, flagged so the missing permission can
        // be shown.
        var notPermitted = check(AppRoles.unknown(), Result.success(null), Result.fail(FORBIDDEN));
        assertThat(notPermitted.isSuccess()).isTrue();
        assertThat(notPermitted.secretExpiryNotPermitted()).isTrue();

        // An unparseable read leaves the result equal to a bare success, with no flag.
        var unreadable = check(AppRoles.unknown(), Result.success(null), Result.success("not json"));
        assertThat(unreadable).isEqualTo(ConnectionCheckResult.success());
        // Neither case records an expiry, but both activate, hence two calls in this one test.
        verify(connections, never()).recordSecretExpiry(any(), any());
        verify(connections, times(2)).markActivated();
    }
}
