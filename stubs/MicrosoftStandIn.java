/*
 * STAND-IN, not Microsoft's code: a small HTTP server that plays Microsoft Entra ID's token
 * endpoint and the two Microsoft Graph reads the service makes, so the connection test can run on
 * this machine. It knows one tenant and the app registrations of the data file beside it, and
 * computes every answer from that file and the request. Needs nothing beyond the JDK:
 *
 *   java stubs/MicrosoftStandIn.java [port, default 8099] [data file, default stubs/microsoft-stand-in.properties]
 *
 * Run it from the project root, where that default data file is found.
 *
 * POST /{tenant}/oauth2/v2.0/token            client-credentials grant; AADSTS codes on refusal
 * GET  /v1.0/security/dataSecurityAndGovernance/sensitivityLabels   needs SensitivityLabels.Read.All
 * GET  /v1.0/applications?$filter=appId eq '<id>'&$select=passwordCredentials   needs Application.Read.All
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MicrosoftStandIn {

    record Secret(String keyId, String value, Instant start, Instant end) {}

    record App(String clientId, List<String> roles, List<Secret> secrets) {}

    record Issued(List<String> roles, Instant expiresAt) {}

    static final long TOKEN_SECONDS = 3599;
    static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    /**
     * Only the single appId-equality form is accepted, and anything else gets a 400. Real Graph
     * accepts other properties and operators in $filter.
     */
    static final Pattern APP_ID_FILTER = Pattern.compile("^\\s*appId eq '((?:[^']|'')*)'\\s*$");
    static final Pattern APP_CLIENT_ID = Pattern.compile("app\\.([^.]+)\\.clientId");
    static final Pattern SECRET_KEY_ID = Pattern.compile("app\\.([^.]+)\\.secret\\.[^.]+\\.keyId");
    static final SecureRandom RANDOM = new SecureRandom();

    static String tenant;
    static List<String> labels;
    static final Map<String, App> appsByClientId = new HashMap<>();
    /**
     * Tokens are recognised only from this in-memory map, so a token from real Entra or from an
     * earlier run gets 401, unlike Graph, which validates any properly signed token.
     */
    static final Map<String, Issued> issued = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of("stubs", "microsoft-stand-in.properties");
        load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MicrosoftStandIn::handle);
        server.start();
        System.out.println("Microsoft stand-in on http://localhost:" + port + "/ for tenant " + tenant
                + " with " + appsByClientId.size() + " app registrations");
    }

    static void load(Path data) throws IOException {
        Properties file = new Properties();
        try (Reader in = Files.newBufferedReader(data)) {
            file.load(in);
        }
        tenant = file.getProperty("tenant");
        labels = split(file.getProperty("labels", ""));
        Map<String, List<Secret>> secretsByApp = new HashMap<>();
        for (String name : new TreeSet<>(file.stringPropertyNames())) {
            Matcher secret = SECRET_KEY_ID.matcher(name);
            if (!secret.matches()) continue;
            String s = name.substring(0, name.length() - "keyId".length());
            secretsByApp.computeIfAbsent(secret.group(1), app -> new ArrayList<>()).add(new Secret(file.getProperty(name),
                    file.getProperty(s + "value"), Instant.parse(file.getProperty(s + "start")), Instant.parse(file.getProperty(s + "end"))));
        }
        for (String name : file.stringPropertyNames()) {
            Matcher app = APP_CLIENT_ID.matcher(name);
            if (!app.matches()) continue;
            String clientId = file.getProperty(name);
            appsByClientId.put(clientId, new App(clientId, split(file.getProperty("app." + app.group(1) + ".roles", "")),
                    secretsByApp.getOrDefault(app.group(1), List.of())));
        }
    }

    static List<String> split(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher token = TOKEN_PATH.matcher(path);
            if (token.matches() && exchange.getRequestMethod().equals("POST")) {
                token(exchange, token.group(1));
            } else if (path.equals("/v1.0/security/dataSecurityAndGovernance/sensitivityLabels")) {
                sensitivityLabels(exchange);
            } else if (path.equals("/v1.0/applications")) {
                applications(exchange);
            } else {
                graphError(exchange, 404, "Request_ResourceNotFound", "No resource at " + path);
            }
        }
    }

    static void token(HttpExchange exchange, String requestedTenant) throws IOException {
        Map<String, String> form = formOf(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!requestedTenant.equals(tenant)) {
            entraError(exchange, 400, "invalid_request", "AADSTS90002: Tenant '" + requestedTenant + "' not found.");
            return;
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            entraError(exchange, 400, "unsupported_grant_type", "AADSTS70003: The grant type is not supported.");
            return;
        }
        App app = appsByClientId.get(form.getOrDefault("client_id", ""));
        if (app == null) {
            entraError(exchange, 400, "unauthorized_client", "AADSTS700016: Application with identifier '"
                    + form.get("client_id") + "' was not found in the directory.");
            return;
        }
        Secret secret = app.secrets().stream()
                .filter(s -> s.value().equals(form.get("client_secret"))).findFirst().orElse(null);
        Instant now = Instant.now();
        if (secret == null) {
            entraError(exchange, 401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
            return;
        }
        if (!now.isBefore(secret.end())) {
            entraError(exchange, 401, "invalid_client", "AADSTS7000222: The provided client secret keys for app '"
                    + app.clientId() + "' are expired.");
            return;
        }
        Instant expiresAt = now.plusSeconds(TOKEN_SECONDS);
        // The audience is always Graph and the scope form field is never read. Entra's v2.0 token
        // endpoint rejects a client-credentials request without a scope and takes the audience
        // from it.
        String claims = "{\"aud\":\"https://graph.microsoft.com\",\"tid\":" + quote(tenant)
                + ",\"appid\":" + quote(app.clientId()) + ",\"exp\":" + expiresAt.getEpochSecond()
                + (app.roles().isEmpty() ? "" : ",\"roles\":[" + app.roles().stream()
                        .map(MicrosoftStandIn::quote).collect(Collectors.joining(",")) + "]") + "}";
        // The signature is random bytes under an HS256 header, so no one can verify these tokens,
        // unlike Entra's signed ones.
        byte[] signature = new byte[32];
        RANDOM.nextBytes(signature);
        String accessToken = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(claims.getBytes(StandardCharsets.UTF_8)) + "." + base64Url(signature);
        issued.put(accessToken, new Issued(app.roles(), expiresAt));
        send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_SECONDS
                + ",\"access_token\":" + quote(accessToken) + "}");
    }

    static void sensitivityLabels(HttpExchange exchange) throws IOException {
        if (!authorised(exchange, "SensitivityLabels.Read.All")) return;
        // Each label id is a UUID derived from the label's name, so it stays the same across runs.
        // Real label ids are assigned by Microsoft 365, not derived from names.
        send(exchange, 200, "{\"value\":[" + labels.stream()
                .map(label -> "{\"id\":" + quote(UUID.nameUUIDFromBytes(label.getBytes(StandardCharsets.UTF_8)).toString())
                        + ",\"name\":" + quote(label) + "}")
                .collect(Collectors.joining(",")) + "]}");
    }

    static void applications(HttpExchange exchange) throws IOException {
        if (!authorised(exchange, "Application.Read.All")) return;
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> parameters = formOf(query == null ? "" : query);
        Matcher filter = APP_ID_FILTER.matcher(parameters.getOrDefault("$filter", ""));
        if (!filter.matches()) {
            graphError(exchange, 400, "Request_UnsupportedQuery", "Only $filter=appId eq '<id>' is understood.");
            return;
        }
        App app = appsByClientId.get(filter.group(1).replace("''", "'"));
        send(exchange, 200, "{\"value\":[" + (app == null ? "" : "{\"passwordCredentials\":[" + app.secrets().stream()
                .map(s -> "{\"keyId\":" + quote(s.keyId()) + ",\"startDateTime\":" + quote(s.start().toString())
                        + ",\"endDateTime\":" + quote(s.end().toString()) + "}")
                .collect(Collectors.joining(",")) + "]}") + "]}");
    }

    /** Whether the bearer token is one this stand-in issued, has not run out and holds the role; else answers 401 or 403. */
    static boolean authorised(HttpExchange exchange, String role) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Issued caller = header != null && header.startsWith("Bearer ") ? issued.get(header.substring(7)) : null;
        if (caller == null || !Instant.now().isBefore(caller.expiresAt())) {
            graphError(exchange, 401, "InvalidAuthenticationToken", "Access token is missing, unknown or has expired.");
            return false;
        }
        if (!caller.roles().contains(role)) {
            graphError(exchange, 403, "Authorization_RequestDenied", "Insufficient privileges to complete the operation.");
            return false;
        }
        return true;
    }

    static Map<String, String> formOf(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void entraError(HttpExchange exchange, int status, String error, String description) throws IOException {
        send(exchange, status, "{\"error\":" + quote(error) + ",\"error_description\":" + quote(description) + "}");
    }

    static void graphError(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "{\"error\":{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}}");
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
