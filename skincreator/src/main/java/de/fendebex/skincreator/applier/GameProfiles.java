/*
 * Keeps reflective handles to a player's GameProfile so skin textures can be read and written
 * without compile-time access to authlib. create resolves getProfile, the Property constructor and
 * the properties accessor once, and returns null if any lookup fails. applyTextures and
 * readTextures reuse those handles on every call. When the property map refuses changes,
 * applyViaHandle swaps in a new profile, using handles that buildImmutable builds on first need
 * and keeps in immutableCache. Every failure is rethrown unchanged through rethrow.
 */
package de.fendebex.skincreator.applier;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.fendebex.skincreator.entities.SkinProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the textures property of a player's authlib {@code GameProfile} through
 * reflection. Where the profile's property map is immutable, a new profile with the updated
 * textures is set on the player's handle instead.
 */
final class GameProfiles {

    /**
     * Resolved once in create and reused for every player passed to this instance.
     */
    private final Method getProfileMethod;
    private final Constructor<?> propertyConstructor;
    private final Method getPropertiesMethod;
    private final Class<?> profileClass;

    /**
     * Null until the first write hits an unmodifiable property map; after that buildImmutable
     * returns this value without looking anything up again.
     */
    @Nullable
    private Immutable immutableCache;

    private GameProfiles(Method getProfileMethod, Constructor<?> propertyConstructor,
                         Method getPropertiesMethod, Class<?> profileClass) {
        this.getProfileMethod = getProfileMethod;
        this.propertyConstructor = propertyConstructor;
        this.getPropertiesMethod = getPropertiesMethod;
        this.profileClass = profileClass;
    }

    @Nullable
    static GameProfiles create(Class<?> playerClass) {
        try {
            Method getProfileMethod = playerClass.getMethod("getProfile");
            // The profile class is taken from getProfile's return type, so whatever GameProfile
            // class the server ships is used.
            Class<?> profileClass = getProfileMethod.getReturnType();
            // Loaded through the profile class's own loader without initializing it, so this is
            // the same Property class the profile's map holds.
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property", false,
                    profileClass.getClassLoader());
            // The (name, value, signature) constructor, called in applyTextures as ("textures",
            // value, signature).
            Constructor<?> propertyConstructor = propertyClass.getConstructor(String.class, String.class, String.class);
            // Tries getProperties first, then properties.
            Method getPropertiesMethod = Reflection.findMethod(profileClass, "getProperties", "properties");
            return new GameProfiles(getProfileMethod, propertyConstructor, getPropertiesMethod, profileClass);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return null;
        }
    }

    void applyTextures(Player player, String value, String signature) throws ReflectiveOperationException {
        try {
            Object profile = getProfileMethod.invoke(player);
            Object property = propertyConstructor.newInstance("textures", value, signature);
            @SuppressWarnings("unchecked") // the authlib property multimap maps names to Property
            Multimap<String, Object> properties = (Multimap<String, Object>) getPropertiesMethod.invoke(profile);
            try {
                // removeAll comes first because a multimap would otherwise keep the old textures
                // entry next to the new one.
                properties.removeAll("textures");
                properties.put("textures", property);
            } catch (UnsupportedOperationException unused) {
                applyViaHandle(player, profile, properties, property);
            }
        } catch (Throwable throwable) {
            // Throwables of any kind, including InvocationTargetException, leave this method
            // unwrapped.
            throw rethrow(throwable);
        }
    }

    @Nullable
    SkinProperty readTextures(Player player) throws ReflectiveOperationException {
        try {
            Object profile = getProfileMethod.invoke(player);
            @SuppressWarnings("unchecked")
            Multimap<String, Object> properties = (Multimap<String, Object>) getPropertiesMethod.invoke(profile);
            // Returns the first textures property whose value and signature are both Strings. An
            // entry with a null signature is skipped, and if none qualifies the result is null.
            for (Object property : properties.get("textures")) {
                // The accessors are looked up on each property's own class, trying getValue or
                // getSignature first and then value or signature.
                Object value = Reflection.findMethod(property.getClass(), "getValue", "value").invoke(property);
                Object signature = Reflection.findMethod(property.getClass(), "getSignature", "signature").invoke(property);
                if (value instanceof String string && signature instanceof String s) {
                    return new SkinProperty("textures", string, s);
                }
            }
            return null;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Replaces the whole profile instead of its map: a new profile with a copy of the properties
     * and the new textures goes into the profile field of the player's handle.
     */
    private void applyViaHandle(Player player, Object profile, Multimap<String, Object> properties, Object texture)
            throws ReflectiveOperationException, NoSuchFieldException {
        // LinkedHashMultimap keeps the other properties in their original order; only the textures
        // entry changes.
        Multimap<String, Object> copy = LinkedHashMultimap.create(properties);
        copy.removeAll("textures");
        copy.put("textures", texture);

        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Immutable immutable = buildImmutable(handle.getClass());
        // The new profile keeps the old profile's id and name and gets a property map built from
        // the copy.
        Object newProfile = immutable.profileConstructor.newInstance(
                immutable.getIdMethod.invoke(profile),
                immutable.getNameMethod.invoke(profile),
                immutable.multimapConstructor.newInstance(copy));
        immutable.profileField.set(handle, newProfile);
    }

    private Immutable buildImmutable(Class<?> serverPlayerClass)
            throws ReflectiveOperationException, NoSuchFieldException {
        Immutable immutable = immutableCache;
        if (immutable != null) {
            return immutable;
        }
        Class<?> propertyMapClass = getPropertiesMethod.getReturnType();
        // Takes the first non-static field whose type is exactly the profile class, walking up
        // from the handle's class. Without one, the write fails with NoSuchFieldException.
        Field profileField = Reflection.findFieldByType(serverPlayerClass, profileClass);
        if (profileField == null) {
            throw new NoSuchFieldException("GameProfile field on " + serverPlayerClass.getName());
        }
        // Needed because the field comes from getDeclaredFields and may be private.
        profileField.setAccessible(true);
        // Needs a (UUID, String, property map) profile constructor and a property-map constructor
        // taking a Multimap; a missing one throws before anything is cached.
        immutable = new Immutable(
                profileClass.getConstructor(UUID.class, String.class, propertyMapClass),
                propertyMapClass.getConstructor(Multimap.class),
                Reflection.findMethod(profileClass, "getId", "id"),
                Reflection.findMethod(profileClass, "getName", "name"),
                profileField);
        immutableCache = immutable;
        return immutable;
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions are thrown
     * without being declared or wrapped. The method never returns; the return type only lets
     * callers write "throw rethrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Handles that are needed only to replace the profile, built together in buildImmutable.
     */
    private static final class Immutable {

        private final Constructor<?> profileConstructor;
        private final Constructor<?> multimapConstructor;
        private final Method getIdMethod;
        private final Method getNameMethod;
        private final Field profileField;

        private Immutable(Constructor<?> profileConstructor, Constructor<?> multimapConstructor,
                Method getIdMethod, Method getNameMethod, Field profileField) {
            this.profileConstructor = profileConstructor;
            this.multimapConstructor = multimapConstructor;
            this.getIdMethod = getIdMethod;
            this.getNameMethod = getNameMethod;
            this.profileField = profileField;
        }
    }
}
