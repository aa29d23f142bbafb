package de.fendebex.skincreator.applier;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import org.jetbrains.annotations.Nullable;

/**
 * Lookup helpers that try several names or match members by type.
 */
final class Reflection {

    private Reflection() {
    }

    /**
     * Like {@link Class#getMethod} over a list of names, tried in order.
     */
    static Method findMethod(Class<?> owner, String... names) throws NoSuchMethodException {
        // Only public no-argument methods, inherited ones included; the first name that exists
        // wins.
        for (String name : names) {
            try {
                return owner.getMethod(name);
            } catch (NoSuchMethodException exception) {
                // try the next candidate
            }
        }
        // With an empty name list this is thrown at once.
        throw new NoSuchMethodException(owner.getName() + " has none of " + String.join(", ", names));
    }

    /**
     * {@link Class#forName} over a list of names, tried in order - the class counterpart of
     * {@link #findMethod(Class, String...)}.
     */
    @Nullable
    static Class<?> findClass(ClassLoader loader, String... names) {
        for (String name : names) {
            try {
                // Classes are loaded without running their static initialisers.
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError ignored) {
                // try the next candidate
            }
        }
        // Null when none of the names load.
        return null;
    }

    /**
     * The declared field of that exact type, searched up the class hierarchy.
     */
    @Nullable
    static Field findFieldByType(Class<?> owner, Class<?> type) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Exact type only: a field typed as a subclass or an interface does not match.
                // Subclass fields are found before superclass ones.
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The declared field whose type, or one of its superclasses, has one of the given simple
     * names. Searched up the class hierarchy.
     */
    @Nullable
    static Field findFieldByTypeName(Class<?> owner, String... typeNames) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Walks the field type's superclasses, not its interfaces; only simple names are
                // compared, so the package is not checked.
                for (Class<?> type = field.getType(); type != null; type = type.getSuperclass()) {
                    for (String typeName : typeNames) {
                        if (type.getSimpleName().equals(typeName)) {
                            return field;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The declared no-argument method whose generic return type equals the given type, searched
     * up the class hierarchy.
     */
    @Nullable
    static Method findMethodByReturnType(Class<?> owner, Type genericReturnType) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            // Declared methods include private ones; callers must make them accessible before
            // invoking.
            for (Method method : current.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) {
                    continue;
                }
                if (method.getGenericReturnType().equals(genericReturnType)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The declared field whose <em>generic</em> type equals the given type - unlike
     * {@link Field#getType()} this tells apart different type arguments. Searched up the class
     * hierarchy.
     */
    @Nullable
    static Field findFieldByGenericType(Class<?> owner, Type genericType) {
        // For example, a field of type List<String> does not match List<Integer> here, though both
        // have the type List.
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.getGenericType().equals(genericType)) {
                    return field;
                }
            }
        }
        return null;
    }
}
