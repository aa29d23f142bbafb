package de.fendebex.skincreator.services;

import com.google.common.collect.ImmutableMap;

import de.fendebex.skincreator.library.shared.StringUtil;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a backend error code onto the lifecycle
 * {@link BackendErrorClassifier.Action} Skin Creator takes.
 *
 * <p>Unknown or missing codes fall back to a status-based default.
 */
final class BackendErrorClassifier {

    enum Action {
        LOG_ONLY,
        RE_REGISTER,
        SUSPEND,
        STOP
    }

    /**
     * Pairs the chosen action with the normalised code. The code is kept even when it is unknown.
     */
    static final class Classification {
        private final Action action;
        @Nullable
        private final String errorCode;

        Classification(Action action, @Nullable String errorCode) {
            this.action = action;
            this.errorCode = errorCode;
        }

        Action getAction() {
            return action;
        }

        @Nullable
        String getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            // E.g. "SUSPEND(LICENCE_EXPIRED)", or just "LOG_ONLY" when there is no code.
            return action + (errorCode == null ? "" : "(" + errorCode + ")");
        }
    }

    /**
     * Known backend error codes mapped to their lifecycle action.
     */
    static final Map<String, Action> actionsByCode = ImmutableMap.<String, Action>builder()
            .put("UNKNOWN_LICENCE", Action.STOP)
            .put("UNKNOWN_SERVER", Action.STOP)
            .put("SERVER_SECRET_REQUIRED", Action.STOP)
            .put("LICENCE_SERVER_MISMATCH", Action.SUSPEND)
            .put("LICENCE_EXPIRED", Action.SUSPEND)
            .put("SERVER_INACTIVE", Action.SUSPEND)
            .put("PLAYER_LIMIT_REACHED", Action.SUSPEND)
            .put("SESSION_NOT_FOUND", Action.RE_REGISTER)
            .put("INVALID_SERVER_TOKEN", Action.RE_REGISTER)
            .put("INVALID_SIGNATURE", Action.RE_REGISTER)
            .put("WEBSOCKET_NOT_AUTHENTICATED", Action.RE_REGISTER)
            .build();

    private BackendErrorClassifier() {
    }

    /**
     * @param statusCode the HTTP status of the error
     * @param code       the backend error code (may be null)
     */
    static Classification classify(int statusCode, @Nullable String code) {
        // The code is trimmed and upper-cased with Locale.ROOT, so " licence_expired " maps to
        // SUSPEND regardless of the default locale. Null or empty becomes null.
        String normalized = StringUtil.isNullOrEmpty(code) ? null : code.trim().toUpperCase(Locale.ROOT);
        Action action = normalized == null ? null : actionsByCode.get(normalized);
        if (action != null) {
            return new Classification(action, normalized);
        }
        // Unknown code: fall back by status.
        if (statusCode == 401) {
            return new Classification(Action.RE_REGISTER, normalized);
        }
        return new Classification(Action.LOG_ONLY, normalized);
    }
}
