/*
 * Gson-mapped error reply from the websocket: a status, optional code and message, per-field
 * errors, and an optional player id and action. The player id is kept as raw text and parsed on
 * demand by playerUuidOrNull.
 */
package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import de.fendebex.skincreator.library.shared.StringUtil;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WebSocketErrorResponse {

    /**
     * Accepts both "status_code" and "statusCode" in the JSON. If both are absent, the int stays
     * 0.
     */
    @SerializedName(value = "status_code", alternate = "statusCode")
    private int statusCode;

    @Nullable
    private String code;

    @Nullable
    private String message;

    @Nullable
    private List<FieldError> errors;

    @SerializedName("player_uuid")
    @Nullable
    private String playerUuid;

    @Nullable
    private String action;

    /**
     * Returns null for a null, blank or malformed id rather than throwing, so callers only need a
     * null check.
     */
    @Nullable
    public UUID playerUuidOrNull() {
        if (StringUtil.isBlank(playerUuid)) return null;
        try {
            // Surrounding whitespace is trimmed before parsing, so " <uuid> " still parses.
            return UUID.fromString(playerUuid.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class FieldError {
        @Nullable
        private String field;

        @Nullable
        private String code;

        @Nullable
        private String message;

        @Override
        public String toString() {
            // Null parts print as "null", e.g. field "name" with no code or message gives "name:
            // null (null)".
            return field + ": " + code + " (" + message + ")";
        }
    }
}
