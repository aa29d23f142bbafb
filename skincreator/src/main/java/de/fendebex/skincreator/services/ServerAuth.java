/*
 * Computes HMAC-SHA256 signatures over pipe-joined fields for connect, registration and v2 token
 * messages, keyed by a server secret, and reads the subject of a dot-separated token. UUID fields
 * go through normalizeUuid before joining, so differently cased or padded ids sign identically.
 * hmacSha256 supplies the raw bytes, which are then hex or Base64 encoded.
 */
package de.fendebex.skincreator.services;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ServerAuth {
	private static final SecureRandom random = new SecureRandom();

	private ServerAuth() {
	}

	/**
	 * Example: uuid " 123E4567-E89B-12D3-A456-426614174000 " and timestamp 1000 sign
	 * "connect|123e4567-e89b-12d3-a456-426614174000|1000", giving 64 lowercase hex characters.
	 */
	public static String signConnect(String serverSecret, String uuid, long timestamp) {
		return toHex(hmacSha256(serverSecret, "connect|" + normalizeUuid(uuid) + "|" + timestamp));
	}

	/**
	 * The HMAC of register, heartbeat and deactivate: the fields joined with "|" like
	 * {@link #signConnect}, the ids normalized first. Throws IllegalArgumentException for an id that
	 * is no UUID.
	 */
	public static String registrationHmac(String serverSecret, String serverId, String licenceId, long timestamp,
			int onlinePlayers) {
		return toHex(hmacSha256(serverSecret, normalizeUuid(serverId) + "|" + normalizeUuid(licenceId)
				+ "|" + timestamp + "|" + onlinePlayers));
	}

	/**
	 * serverId is joined as given, while serverUuid and playerUuid are normalized; the 32 MAC
	 * bytes become 44 standard Base64 characters with padding, not hex.
	 */
	public static String createSignedV2Token(String serverSecret, String serverId, String serverUuid, String playerUuid,
			long unixExpires, int permissionLevel, String nonce) {
		String signingString = "v2|" + serverId
				+ "|" + normalizeUuid(serverUuid)
				+ "|" + normalizeUuid(playerUuid)
				+ "|" + unixExpires
				+ "|" + permissionLevel
				+ "|" + nonce;

		return Base64.getEncoder().encodeToString(hmacSha256(serverSecret, signingString));
	}

	/**
	 * 16 random bytes encode to 22 URL-safe characters without padding.
	 */
	public static String generateNonce() {
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
	}

	/**
	 * Returns true only when the middle segment decodes to a JSON object whose "sub" differs from
	 * the local UUID after both are normalized; a null token, wrong segment count, bad Base64 or
	 * JSON, or a missing or non-primitive "sub" all give false.
	 */
	public static boolean isTokenForOtherUser(String token, String localPlayerUuid) {
		if (token == null) {
			return false;
		}

		// The -1 limit keeps trailing empty segments, so "a.b." counts as three parts.
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3) {
			return false;
		}

		try {
			String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
			JsonObject json = new Gson().fromJson(payload, JsonObject.class);
			JsonElement tokenUserElement = json == null ? null : json.get("sub");
			if (tokenUserElement == null || !tokenUserElement.isJsonPrimitive()) {
				return false;
			}

			return !normalizeUuidOrTrim(tokenUserElement.getAsString())
					.equals(normalizeUuidOrTrim(localPlayerUuid));
		}
		catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * UUID.fromString accepts upper-case hex and toString emits lower case, so the result is the
	 * canonical lower-case form; null throws NullPointerException.
	 */
	public static String normalizeUuid(String uuid) {
		return UUID.fromString(uuid.trim()).toString();
	}

	/**
	 * Falls back to the trimmed text for ids that are not UUIDs, so such values can still be
	 * compared.
	 */
	public static String normalizeUuidOrTrim(String uuid) {
		try {
			return normalizeUuid(uuid);
		}
		catch (IllegalArgumentException ignored) {
			return uuid.trim();
		}
	}

	static byte[] hmacSha256(String secret, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException e) {
			// Turns the checked exception into an unchecked one so callers need no throws clause.
			throw new IllegalStateException("HmacSHA256 is not available", e);
		}
	}

	static String toHex(byte[] bytes) {
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}
}
