/*
 * Reaches into another mod's player-variable classes by reflection alone: its classes appear only
 * as name strings, and none of its types is referenced directly. Callers first fetch the
 * player-variables object from an entity's capability. They then read or write its public fields
 * by name and push changes with syncPlayerVariables, and the ability description procedure is
 * invoked the same way. Reflective failures are swallowed and give an empty string, zero, false or
 * a no-op, while successful lookups are cached so later calls skip the reflection search.
 */
package org.test.innatebalance.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public final class CursedFateBridge {
    private static final String MOD_VARS_CLASS = "cursedfate.network.CursedfateModVariables";
    private static final String PLAYER_VARS_CLASS = MOD_VARS_CLASS + "$PlayerVariables";
    private static final String ABILITY_DESC_CLASS = "cursedfate.procedures.AbilityReturnDescrisionProcedure";

    /**
     * Cached once the capability holder field is found; the capability value itself is re-read
     * from it on every call.
     */
    private static Field playerVarsCapabilityField;
    /**
     * Cached static execute(Entity, double) method of the description procedure; it stays null
     * until a lookup succeeds, so failed lookups are retried on each call.
     */
    private static Method abilityDescMethod;
    /**
     * Keyed by the full owner class name plus '#' plus the field name, e.g.
     * 'cursedfate.network.CursedfateModVariables$PlayerVariables#Technique'; only found fields are
     * stored, so a missing field is searched for again on each call.
     */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-class cache of the public syncPlayerVariables(Entity) method; misses are not cached.
     */
    private static final Map<Class<?>, Method> SYNC_METHOD_CACHE = new ConcurrentHashMap<>();

    private CursedFateBridge() {
    }

    public static boolean isLoaded() {
        try {
            // Passing false for initialize only checks that the class is present, without running
            // its static initializers.
            Class.forName(MOD_VARS_CLASS, false, CursedFateBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static Optional<Object> getPlayerVariables(Entity entity) {
        Capability<?> capability = getPlayerVariablesCapability();
        if (capability == null || entity == null) {
            return Optional.empty();
        }

        // The capability is requested with a null side; resolve() yields empty when the entity
        // does not carry it.
        LazyOptional<?> lazy = entity.getCapability(capability, null);
        return lazy.resolve().map(Object.class::cast);
    }

    public static String getStringField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return "";
        }
        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return "";
            }
            Object value = field.get(playerVars);
            // A null or non-String field value yields the empty string rather than failing.
            return value instanceof String string ? string : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    public static double getDoubleField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return 0.0d;
        }
        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return 0.0d;
            }
            // getDouble also accepts narrower primitive fields, such as an int, widened to double.
            return field.getDouble(playerVars);
        } catch (ReflectiveOperationException ignored) {
            return 0.0d;
        }
    }

    public static boolean getBooleanField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return false;
        }
        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return false;
            }
            return field.getBoolean(playerVars);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static void setStringField(Object playerVars, String fieldName, String value) {
        if (playerVars == null || fieldName == null) {
            return;
        }
        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return;
            }
            // Failures here, including a missing field, are silently ignored, so callers cannot
            // tell whether the write happened.
            field.set(playerVars, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void setDoubleField(Object playerVars, String fieldName, double value) {
        if (playerVars == null || fieldName == null) {
            return;
        }
        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return;
            }
            field.setDouble(playerVars, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void syncPlayerVariables(Object playerVars, Entity entity) {
        if (playerVars == null || entity == null) {
            return;
        }
        try {
            Method method = getSyncMethod(playerVars.getClass());
            if (method == null) {
                return;
            }
            // Invoked as an instance method on the variables object, passing the entity to sync
            // with.
            method.invoke(playerVars, entity);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static String getAbilityDescriptionLine(Entity entity, double line) {
        try {
            Method method = getAbilityDescMethod();
            if (method == null) {
                return "";
            }
            // Called statically with a null receiver. An exception thrown inside the procedure
            // arrives wrapped in a ReflectiveOperationException and also produces an empty string.
            Object result = method.invoke(null, entity, line);
            return result instanceof String string ? string : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    private static Capability<?> getPlayerVariablesCapability() {
        if (playerVarsCapabilityField != null) {
            try {
                return (Capability<?>) playerVarsCapabilityField.get(null);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        try {
            // The one-argument forName initializes the class, unlike the presence check in
            // isLoaded.
            Class<?> modVars = Class.forName(MOD_VARS_CLASS);
            playerVarsCapabilityField = modVars.getField("PLAYER_VARIABLES_CAPABILITY");
            return (Capability<?>) playerVarsCapabilityField.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method getAbilityDescMethod() {
        if (abilityDescMethod != null) {
            return abilityDescMethod;
        }
        try {
            Class<?> clazz = Class.forName(ABILITY_DESC_CLASS);
            abilityDescMethod = clazz.getMethod("execute", Entity.class, double.class);
            return abilityDescMethod;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field getCachedField(Class<?> ownerClass, String fieldName) {
        String key = ownerClass.getName() + "#" + fieldName;
        Field cached = FIELD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            // getField finds public fields only, inherited ones included, so a non-public field
            // counts as missing.
            Field field = ownerClass.getField(fieldName);
            FIELD_CACHE.put(key, field);
            return field;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private static Method getSyncMethod(Class<?> ownerClass) {
        Method cached = SYNC_METHOD_CACHE.get(ownerClass);
        if (cached != null) {
            return cached;
        }
        try {
            // Like getField, getMethod resolves public methods only.
            Method method = ownerClass.getMethod("syncPlayerVariables", Entity.class);
            SYNC_METHOD_CACHE.put(ownerClass, method);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
