package de.fendebex.skincreator.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Format rules of the credentials in config.yml and of a dashboard setup code.
 */
public final class ConfigValidator {

    private static final Pattern uuidPattern =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /** A setup code: 6 to 64 letters, digits or dashes. */
    private static final Pattern setupCodePattern = Pattern.compile("[A-Za-z0-9-]{6,64}");
    /** A secret as the backend hands it out: at least 32 characters, no whitespace. */
    private static final Pattern secretPattern = Pattern.compile("\\S{32,}");

    private ConfigValidator() {
    }

    /** What is missing or malformed among Server_Id, Licence_Id and Server_Secret; empty when all are fine. */
    public static List<String> validate(@Nullable String serverId, @Nullable String licenceId,
            @Nullable String serverSecret) {
        List<String> errors = new ArrayList<>();
        checkId(errors, "Server_Id", serverId);
        checkId(errors, "Licence_Id", licenceId);
        String secretError = validateSecret(serverSecret);
        if (secretError != null) {
            errors.add(secretError);
        }
        return errors;
    }

    private static void checkId(List<String> errors, String key, @Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            errors.add(key + " is missing.");
        } else if (!isValidId(value)) {
            errors.add(key + " is not a valid ID (expected a UUID like 123e4567-e89b-12d3-a456-426614174000).");
        }
    }

    /** Whether the value (trimmed) is a UUID in its 8-4-4-4-12 form. */
    public static boolean isValidId(@Nullable String value) {
        return value != null && uuidPattern.matcher(value.trim()).matches();
    }

    /** @return what is wrong with the secret (trimmed), or null when it is fine */
    @Nullable
    public static String validateSecret(@Nullable String secret) {
        if (secret == null || secret.trim().isEmpty()) {
            return "Server_Secret is missing.";
        }
        if (!secretPattern.matcher(secret.trim()).matches()) {
            return "Server_Secret is malformed (expected at least 32 characters without spaces).";
        }
        return null;
    }

    public static boolean isValidSetupCode(@Nullable String code) {
        return code != null && setupCodePattern.matcher(code).matches();
    }
}
