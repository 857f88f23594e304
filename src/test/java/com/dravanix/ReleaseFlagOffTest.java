/*
 * Starts the program with the Purview release flag off and checks that every Microsoft integration
 * endpoint then answers 404 to a signed-in administrator.
 */
package com.dravanix;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The flag is set to false explicitly, and the settings file gets its own path under target, so
 * this context does not share a file with other tests.
 */
@SpringBootTest(properties = {
        "dravanix.releaseFlags.integrations.microsoft.purview.enabled=false",
        "dravanix.config.file=target/release-flag-off/settings.properties"})
@AutoConfigureMockMvc
class ReleaseFlagOffTest {

    @Autowired
    MockMvc mvc;

    @Test
    void everyEndpointIsAbsentWhileTheFlagIsOff() throws Exception {
        var config = "/api/2/integrations/microsoft/entra/config";
        var credentials = """
                {"tenantId":"t","clientId":"c","clientSecretId":"8d6a1c3e-2f4b-4a7d-9e5c-1b2a3c4d5e6f","clientSecret":"s"}""";
        // The bodies are ones the endpoints would accept when present, so the check does not turn
        // on validation.
        for (var request : new MockHttpServletRequestBuilder[] {
                get(config), post(config).content(credentials), delete(config),
                put(config + "/secret-expiry").content("{\"createdOn\":\"2026-01-10\",\"lifetimeDays\":30}"),
                post("/api/2/integrations/microsoft/graph/connection-test")}) {
            // Valid administrator credentials rule out 401 and 403, which leaves 404 to show that
            // the route is absent.
            mvc.perform(request.with(httpBasic("admin", "admin")).contentType(MediaType.APPLICATION_JSON))
                    .andExpect(status().isNotFound());
        }
    }
}
