package de.fendebex.skincreator.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.fendebex.skincreator.util.ConfigValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Exchanges a one-time setup code for the server credentials by calling
 * {@code POST /api/v1/plugin/setup} on the backend.
 */
public final class PluginSetupClient {
    private static final Gson GSON = new Gson();

    private PluginSetupClient() {
    }

    /**
     * Normalises a backend address into an absolute HTTP base URL for the
     * setup endpoint.
     *
     * <p>WebSocket schemes are mapped to their HTTP counterparts, trailing
     * slashes are removed and a trailing {@code /ws/server} is stripped.
     *
     * @throws IllegalArgumentException if the value is not an absolute http(s)/ws(s) URL
     */
    public static String normalizeUrl(String serverUrl) {
        final URI parsed;
        try {
            parsed = new URI(serverUrl.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a valid URL: " + serverUrl, e);
        }

        String scheme = parsed.getScheme();
        // E.g. "example.com" has no scheme, and "localhost:8080" parses as scheme "localhost"
        // without a host.
        if (scheme == null || parsed.getHost() == null) {
            throw new IllegalArgumentException("Not an absolute URL: " + serverUrl);
        }
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "https":
            case "wss":
                scheme = "https";
                break;
            case "http":
            case "ws":
                scheme = "http";
                break;
            default:
                throw new IllegalArgumentException("Unsupported scheme '" + scheme + "' in " + serverUrl);
        }

        String path = parsed.getRawPath() == null ? "" : parsed.getRawPath();
        path = stripTrailingSlashes(path);
        // Only one trailing /ws/server is removed; slashes left before it are stripped again.
        if (path.endsWith("/ws/server")) {
            path = path.substring(0, path.length() - "/ws/server".length());
            path = stripTrailingSlashes(path);
        }
        return scheme + "://" + parsed.getRawAuthority() + path;
    }

    private static String stripTrailingSlashes(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Redeems the setup code. This is a blocking network call.
     */
    public static Result register(String baseUrl, String setupCode) {
        HttpURLConnection connection = null;
        try {
            // baseUrl is expected in normalizeUrl form, without a trailing slash.
            connection = (HttpURLConnection) new URI(baseUrl + "/api/v1/plugin/setup").toURL().openConnection();
            connection.setRequestMethod("POST");
            // Connecting must finish within 10 seconds and reading within 15.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // A 3xx answer is not followed and ends as FAILED with its status.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            JsonObject body = new JsonObject();
            body.addProperty("setup_code", setupCode);
            // The code is sent as the JSON object {"setup_code": ...} encoded in UTF-8.
            byte[] payload = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }

            int status = connection.getResponseCode();
            // The error stream may be null. The result then depends on the status alone.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return fromResponse(status, stream == null ? null : readBody(stream));
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return Result.of(Outcome.UNREACHABLE, "Unable to reach " + baseUrl + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Stop reading once the body has reached 64 KiB.
            while ((read = in.read(chunk)) != -1 && out.size() < 64 * 1024) {
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Turns an HTTP status and raw body into a {@link Result}.
     */
    static Result fromResponse(int status, @Nullable String body) {
        // The body is parsed before the status check so error codes are available. Empty or
        // non-JSON bodies give null.
        JsonObject json = parseJson(body);
        // Any 2xx is read as credentials, whatever "code" the body holds.
        if (status >= 200 && status < 300) {
            return parseCredentials(json);
        }

        String code = json == null ? null : getJsonString(json, "code");
        // CODE_INVALID needs both status 400 and the code. RATE_LIMITED needs either status 429 or
        // the code.
        if (status == 400 && "SETUP_CODE_INVALID".equals(code)) {
            return Result.of(Outcome.CODE_INVALID, "The setup code is invalid, expired or already used.");
        }
        if (status == 429 || "TOO_MANY_REQUESTS".equals(code)) {
            return Result.of(Outcome.RATE_LIMITED, "Too many setup attempts from this IP address.");
        }
        // E.g. status 409 with code SETUP_CODE_INVALID gives "The backend answered with HTTP 409
        // (SETUP_CODE_INVALID)."
        return Result.of(Outcome.FAILED, "The backend answered with HTTP " + status + (code == null ? "" : " (" + code + ")") + ".");
    }

    private static Result parseCredentials(@Nullable JsonObject json) {
        if (json == null) {
            return Result.of(Outcome.FAILED, "The backend answered without credentials.");
        }
        String serverId = getJsonString(json, "server_id");
        String licenceId = getJsonString(json, "licence_id");
        String serverSecret = getJsonString(json, "server_secret");

        // All three values must be present and pass ConfigValidator; otherwise no partial
        // credentials are returned.
        if (!ConfigValidator.isValidId(serverId) || !ConfigValidator.isValidId(licenceId)
                || serverSecret == null || ConfigValidator.validateSecret(serverSecret) != null) {
            return Result.of(Outcome.FAILED, "The backend answered with invalid credentials.");
        }
        return new Result(Outcome.SUCCESS, new Credentials(serverId, licenceId, serverSecret.trim()), "");
    }

    @Nullable
    private static JsonObject parseJson(@Nullable String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nullable
    private static String getJsonString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Numbers and booleans come back as their text. Objects, arrays and JSON null give null.
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        // Values are trimmed, so " abc " is checked and stored as "abc".
        return element.getAsString().trim();
    }

    /**
     * Outcome of one {@link #register} call.
     */
    public enum Outcome {
        /**
         * Credentials received - see {@link Result#getCredentials()}.
         */
        SUCCESS,
        /**
         * The setup code was rejected (wrong, expired or already used).
         */
        CODE_INVALID,
        /**
         * The backend reported too many requests.
         */
        RATE_LIMITED,
        /**
         * The backend could not be reached.
         */
        UNREACHABLE,
        /**
         * Any other failure (unexpected status, malformed or invalid credentials).
         */
        FAILED
    }

    /**
     * The credentials returned by a successful setup-code exchange.
     */
    public static final class Credentials {
        private final String serverId;
        private final String licenceId;
        private final String serverSecret;

        Credentials(String serverId, String licenceId, String serverSecret) {
            this.serverId = serverId;
            this.licenceId = licenceId;
            this.serverSecret = serverSecret;
        }

        public String getServerId() {
            return serverId;
        }

        public String getLicenceId() {
            return licenceId;
        }

        /**
         * The credentials keyed by their config names.
         */
        public Map<String, String> toMap() {
            // Insertion order is kept: Server_Id, Licence_Id, Server_Secret.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("Server_Id", serverId);
            map.put("Licence_Id", licenceId);
            map.put("Server_Secret", serverSecret);
            return map;
        }

        @Override
        public String toString() {
            // Never expose the secret in logs or error messages.
            return "Credentials{serverId=" + serverId + ", licenceId=" + licenceId + '}';
        }
    }

    /**
     * The result of one {@link #register} call.
     */
    public static final class Result {
        private final Outcome outcome;
        private final @Nullable Credentials credentials;
        private final String message;

        /**
         * Credentials are set only on the SUCCESS path; of() always leaves them null.
         */
        private Result(Outcome outcome, @Nullable Credentials credentials, String message) {
            this.outcome = outcome;
            this.credentials = credentials;
            this.message = message;
        }

        static Result of(Outcome outcome, String message) {
            return new Result(outcome, null, message);
        }

        public Outcome getOutcome() {
            return outcome;
        }

        /**
         * The credentials, present only when {@link #getOutcome()} is
         * {@link Outcome#SUCCESS}.
         */
        public @Nullable Credentials getCredentials() {
            return credentials;
        }

        /**
         * A human-readable description for the admin. On success this is an empty
         * string; on every other outcome it explains what went wrong. Never
         * contains the secret.
         */
        public String getMessage() {
            return message;
        }
    }
}
