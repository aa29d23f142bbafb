/*
 * Gson-mapped message describing a change to a cached skin: an event type string, optional player
 * and skin ids, and optionally the full skin payload. Lombok generates accessors, equals/hashCode
 * and the no-arg constructor Gson uses.
 */
package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
public class SkinCacheUpdateEvent {
    /**
     * Named event-type strings; eventType is a plain String, so values other than these three
     * still deserialize unchanged.
     */
    public static final String CREATED = "CREATED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";

    @SerializedName("event_type")
    private String eventType;

    @SerializedName("player_uuid")
    @Nullable
    private UUID playerUuid;

    @SerializedName("skin_id")
    @Nullable
    private UUID skinId;

    @Nullable
    private SkinResponse skin;
}
