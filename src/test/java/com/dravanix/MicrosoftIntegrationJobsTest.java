/*
 * Drives the Entra connection endpoints end to end as an administrator over MockMvc, against the
 * real settings store in a temporary file and a MockWebServer answering as the token and Graph
 * endpoints. Properties registered before the context starts point the store and both Microsoft
 * base URLs at these. Each test starts from a missing settings file, which the store reads as
 * empty. The tests take a connection through saving, recording a secret expiry, testing it against
 * Graph and removing it, and check the status codes for bad input and broken storage.
 */
package com.dravanix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.infrastructure.EncryptedFileConfigStore;
import com.dravanix.integrations.microsoft.MicrosoftConfigKeys;
import com.dravanix.integrations.microsoft.entra.application.ManageEntraConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each job as an administrator runs it: through the started program's wiring, its sign-in, a
 * temporary settings file, and a MockWebServer playing Entra and Graph.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MicrosoftIntegrationJobsTest {

    static final String CONFIG = "/api/2/integrations/microsoft/entra/config";
    /**
     * The value has GUID form because a save whose clientSecretId is not a GUID is refused; the
     * dispatcher also returns it as the keyId of the application's password credential.
     */
    static final String SECRET_ID = "8d6a1c3e-2f4b-4a7d-9e5c-1b2a3c4d5e6f";
    /**
     * The body of every save; the client secret in it must never come back in a response, as
     * checked after saving.
     */
    static final String CREDENTIALS = """
            {"tenantId":"tenant-1","clientId":"client-1","clientSecretId":"%s","clientSecret":"s3cret-value"}"""
            .formatted(SECRET_ID);
    /**
     * Three dot-separated parts like a JWT, whose middle part is unpadded URL-safe Base64 of a
     * payload with a roles claim; the dispatcher issues it from the token endpoint and then
     * accepts only it as the bearer token.
     */
    static final String TOKEN = "header." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            "{\"roles\":[\"SensitivityLabels.Read.All\",\"Application.Read.All\"]}".getBytes()) + ".signature";

    /**
     * One server for the whole class, started before the Spring context exists and closed after
     * the last test.
     */
    static final MockWebServer MICROSOFT = new MockWebServer();
    static Path settings;

    @Autowired
    MockMvc mvc;
    @Autowired
    ManageEntraConnection manageEntraConnection;

    /**
     * Runs before the context is built, so the server has to be started here for its URLs to be
     * known when the properties are resolved.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        settings = Files.createTempDirectory("settings").resolve("settings.properties");
        MICROSOFT.setDispatcher(new Microsoft());
        MICROSOFT.start();
        registry.add("dravanix.config.file", settings::toString);
        // The authority ends in a slash, so the tenant's token path and the admin consent URL
        // expected below are formed under it.
        registry.add("dravanix.integrations.microsoft.entra.authority", () -> MICROSOFT.url("/entra/").toString());
        registry.add("dravanix.integrations.microsoft.graph.base-url", () -> MICROSOFT.url("/graph").toString());
    }

    @AfterAll
    static void stopMicrosoft() {
        MICROSOFT.close();
    }

    /**
     * The store reads the file on every call and treats a missing one as empty, so deleting it
     * leaves each test with no saved connection; deleteIfExists also removes the empty directory
     * that the storage test leaves at this path.
     */
    @BeforeEach
    void emptySettings() throws IOException {
        Files.deleteIfExists(settings);
    }

    /**
     * Signs in with the administrator credentials the tests are configured with and sends JSON,
     * which every endpoint here takes.
     */
    static MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        return request.with(httpBasic("admin", "admin")).contentType(MediaType.APPLICATION_JSON);
    }

    void save() throws Exception {
        mvc.perform(asAdmin(post(CONFIG)).content(CREDENTIALS)).andExpect(status().isNoContent());
    }

    /**
     * No credentials and a wrong password both give 401, while an authenticated user holding only
     * the USER role gets 403, because the endpoint checks the role after sign-in.
     */
    @Test
    void onlyTheSignedInAdministratorIsLetIn() throws Exception {
        mvc.perform(get(CONFIG)).andExpect(status().isUnauthorized());
        mvc.perform(get(CONFIG).with(httpBasic("admin", "wrong"))).andExpect(status().isUnauthorized());
        mvc.perform(get(CONFIG).with(user("viewer").roles("USER"))).andExpect(status().isForbidden());
    }

    /**
     * Before a save the GET answers 204 with no body; after it, 200 shows the identifiers and
     * secretConfigured but not the secret, and a second save is refused with 409 rather than
     * overwriting the first.
     */
    @Test
    void savesCredentialsOnceAndShowsThemWithoutTheSecret() throws Exception {
        mvc.perform(asAdmin(get(CONFIG))).andExpect(status().isNoContent());
        save();
        mvc.perform(asAdmin(get(CONFIG)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.state").value("CONFIGURED"))
                .andExpect(jsonPath("$.tenantId").value("tenant-1"))
                .andExpect(jsonPath("$.clientId").value("client-1"))
                .andExpect(jsonPath("$.clientSecretId").value(SECRET_ID))
                .andExpect(jsonPath("$.secretConfigured").value(true))
                .andExpect(jsonPath("$.adminConsentUrl").value(
                        MICROSOFT.url("/entra/") + "tenant-1/adminconsent?client_id=client-1"))
                .andExpect(content().string(not(containsString("s3cret-value"))));
        mvc.perform(asAdmin(post(CONFIG)).content(CREDENTIALS)).andExpect(status().isConflict());
    }

    /**
     * A tenantId of one space counts as blank; neither bad body is stored, so the GET still finds
     * no connection.
     */
    @Test
    void refusesABlankFieldOrASecretIdThatIsNotAGuid() throws Exception {
        mvc.perform(asAdmin(post(CONFIG)).content(CREDENTIALS.replace("tenant-1", " "))).andExpect(status().isBadRequest());
        mvc.perform(asAdmin(post(CONFIG)).content(CREDENTIALS.replace(SECRET_ID, "secret-1"))).andExpect(status().isBadRequest());
        mvc.perform(asAdmin(get(CONFIG))).andExpect(status().isNoContent());
    }

    @Test
    void recordsTheSecretExpiryOfTheSavedConnection() throws Exception {
        // The same builder is sent several times, and each content call replaces the body it
        // carries.
        var expiry = asAdmin(put(CONFIG + "/secret-expiry"));
        // Recording an expiry with no saved connection is refused with 409.
        mvc.perform(expiry.content("{\"createdOn\":\"2026-01-10\",\"lifetimeDays\":30}")).andExpect(status().isConflict());
        save();
        mvc.perform(expiry.content("{\"createdOn\":\"2026-01-10\",\"lifetimeDays\":30}")).andExpect(status().isNoContent());
        // expiresOn is createdOn plus lifetimeDays: day 10 plus 30 days in a 31-day month lands on
        // day 9 of the next month.
        mvc.perform(asAdmin(get(CONFIG)))
                .andExpect(jsonPath("$.secretExpiry.createdOn").value("2026-01-10"))
                .andExpect(jsonPath("$.secretExpiry.lifetimeDays").value(30))
                .andExpect(jsonPath("$.secretExpiry.expiresOn").value("2026-02-09"));
        // A creation day two days after today in UTC is refused as lying in the future, and a
        // lifetime of 0 days is refused as well.
        var inTwoDays = LocalDate.now(ZoneOffset.UTC).plusDays(2);
        mvc.perform(expiry.content("{\"createdOn\":\"" + inTwoDays + "\",\"lifetimeDays\":30}")).andExpect(status().isBadRequest());
        mvc.perform(expiry.content("{\"createdOn\":\"2026-01-10\",\"lifetimeDays\":0}")).andExpect(status().isBadRequest());
    }

    /**
     * The bean reads the same store that the HTTP calls write, so an expiry recorded through the
     * endpoint is what secretExpiry hands to other parts.
     */
    @Test
    void givesTheRecordedSecretExpiryToOtherParts() throws Exception {
        assertThat(manageEntraConnection.secretExpiry()).isEmpty();
        save();
        mvc.perform(asAdmin(put(CONFIG + "/secret-expiry")).content("{\"createdOn\":\"2026-01-10\",\"lifetimeDays\":30}"));
        assertThat(manageEntraConnection.secretExpiry().orElseThrow().expiresOn()).contains(LocalDate.of(2026, 2, 9));
    }

    @Test
    void disconnects() throws Exception {
        save();
        mvc.perform(asAdmin(delete(CONFIG))).andExpect(status().isNoContent());
        mvc.perform(asAdmin(get(CONFIG))).andExpect(status().isNoContent());
    }

    /**
     * After a save, the client secret is written again through a second store holding another key,
     * so the program's store can no longer decrypt it and the GET answers 500.
     */
    @Test
    void answers500ForASecretThatNoLongerDecryptsAnd503ForAnUnreadableStore() throws Exception {
        save();
        new EncryptedFileConfigStore(settings, new SecretKeySpec(new byte[32], "AES"))
                .storeValue(ConfigKey.of(MicrosoftConfigKeys.ENTRA_CLIENT_SECRET), "under another key");
        mvc.perform(asAdmin(get(CONFIG))).andExpect(status().isInternalServerError());

        // A directory at the file's path makes every read fail; the GET answers that with 503 and
        // a save with 409.
        Files.delete(settings);
        Files.createDirectory(settings);
        mvc.perform(asAdmin(get(CONFIG))).andExpect(status().isServiceUnavailable());
        mvc.perform(asAdmin(post(CONFIG)).content(CREDENTIALS)).andExpect(status().isConflict());
    }

    @Test
    void testsTheConnectionAndRecordsTheSecretExpiryReadFromGraph() throws Exception {
        var test = asAdmin(post("/api/2/integrations/microsoft/graph/connection-test"));
        // With nothing saved, the test reports NOT_CONFIGURED instead of calling out.
        mvc.perform(test).andExpect(jsonPath("$.outcome").value("NOT_CONFIGURED"));
        save();
        // After a save, the token, label and application calls all succeed, and secretExpiresOn is
        // the date part of the endDateTime that the dispatcher returns for the application.
        mvc.perform(test)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.outcome").value("SUCCESS"))
                .andExpect(jsonPath("$.secretExpiresOn").value("2027-03-15"));
        // A passing test moves the state to ACTIVATED and records the expiry read from Graph:
        // createdOn from startDateTime, expiresOn from endDateTime, and no lifetimeDays because
        // none was given.
        mvc.perform(asAdmin(get(CONFIG)))
                .andExpect(jsonPath("$.state").value("ACTIVATED"))
                .andExpect(jsonPath("$.secretExpiry.createdOn").value("2026-03-15"))
                .andExpect(jsonPath("$.secretExpiry.lifetimeDays").isEmpty())
                .andExpect(jsonPath("$.secretExpiry.expiresOn").value("2027-03-15"));
    }

    /**
     * The OpenAPI document lists each of the five operations under its path and method with a
     * fixed operationId.
     */
    @Test
    void describesTheFiveOperations() throws Exception {
        mvc.perform(asAdmin(get("/v3/api-docs")))
                .andExpect(jsonPath("$.paths['" + CONFIG + "'].get.operationId").value("getEntraConfig"))
                .andExpect(jsonPath("$.paths['" + CONFIG + "'].post.operationId").value("saveEntraConfig"))
                .andExpect(jsonPath("$.paths['" + CONFIG + "'].delete.operationId").value("deleteEntraConfig"))
                .andExpect(jsonPath("$.paths['" + CONFIG + "/secret-expiry'].put.operationId").value("saveEntraSecretExpiry"))
                .andExpect(jsonPath("$.paths['/api/2/integrations/microsoft/graph/connection-test'].post.operationId")
                        .value("testGraphConnection"));
    }

    /** Entra's token endpoint for tenant-1, and the two Graph reads for the token it issues. */
    static final class Microsoft extends Dispatcher {

        /**
         * The token endpoint answers any request; every other path needs the issued token as
         * bearer or gets 401, and paths not matched below get 404.
         */
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            var url = request.getUrl();
            // expires_in is in seconds, just under one hour.
            if (url.encodedPath().equals("/entra/tenant-1/oauth2/v2.0/token"))
                return json(200, "{\"access_token\":\"" + TOKEN + "\",\"expires_in\":3599}");
            if (!("Bearer " + TOKEN).equals(request.getHeaders().get("Authorization")))
                return json(401, "{}");
            // A successful answer with an empty label list.
            if (url.encodedPath().equals("/graph/v1.0/security/dataSecurityAndGovernance/sensitivityLabels"))
                return json(200, "{\"value\":[]}");
            // The application is found only when it is filtered by the saved clientId; its one
            // password credential carries SECRET_ID as keyId, along with start and end times.
            if (url.encodedPath().equals("/graph/v1.0/applications")
                    && "appId eq 'client-1'".equals(url.queryParameter("$filter")))
                return json(200, "{\"value\":[{\"passwordCredentials\":[{\"keyId\":\"" + SECRET_ID
                        + "\",\"startDateTime\":\"2026-03-15T08:00:00Z\",\"endDateTime\":\"2027-03-15T08:00:00Z\"}]}]}");
            return json(404, "{}");
        }

        /**
         * Every answer is JSON with the given status code.
         */
        static MockResponse json(int code, String body) {
            return new MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build();
        }
    }
}
