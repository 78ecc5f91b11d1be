package uk.talvodex.talvodex.idengine;

import jakarta.persistence.PrePersist;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The EntityIdGenerator JPA Event-Entity Bridge
 * Automatically assigns unique IDs to entity objects before persistence
 * Features:
 * - @PrePersist hook for automatic ID generation
 * - Reflection-based generic ID field detection
 * - Multi-type ID support (Long/Integer)
 * - Security validation (package allowlist)
 * - Thread-safe field caching
 *
 */
public final class EntityIdGenerator {

    /** ID field name priority list */
    private static final List<String> ALLOWED_ID_FIELDS = List.of(
        "id", "userId", "orderId", "operId"
    );

    /** Entity package allowlist - By default allow all */
    private static final Set<String> ALLOWED_PACKAGES = loadAllowedPackages();

    /** Field cache - improve reflection performance */
    private static final ConcurrentHashMap<Class<?>, Field> fieldCache = new ConcurrentHashMap<>();

    /**
     * @PrePersist core logic, called before database persists entity
     */
    @PrePersist
    public void assignId(Object entity) {
        // A null entity or one outside the allowed packages is left untouched, with no ID and no
        // error.
        if (entity == null || !isAllowedEntity(entity.getClass())) return;

        try {
            Field idField = findIdField(entity.getClass());
            if (idField == null) return; //No idField to be assigned

            idField.setAccessible(true);

            //Only assign an ID when none is set yet
            Object currentValue = idField.get(entity);
            // A primitive long or int field reads back as a boxed value and never as null, so for
            // such a field zero counts as unset.
            if (currentValue == null
                    || idField.getType().isPrimitive() && ((Number) currentValue).longValue() == 0) {
                // The ID comes from the factory's default generator, which is created with the
                // default config on first use.
                long newId = GeneratorFactory.getDefault().nextId();
                setIdValue(idField, entity, newId);
            }
        } catch (Exception e) {
            //Log the ID generation failure and fail the persist
            String failure = "ID Generation Failed: %s - %s".formatted(
                entity.getClass().getSimpleName(), e.getMessage());
            System.err.println(failure);
            throw new IllegalStateException(failure, e);
        }
    }

    /**
     * Load allowed package configuration
     */
    private static Set<String> loadAllowedPackages() {
        // By default allow all packages
        String customPackages = System.getProperty("idengine.allowed.packages", "*");
        // The entries are not trimmed here; isAllowedEntity trims them when matching. A repeated
        // entry such as "a,a" makes Set.of throw, and that fails class initialization.
        return Set.of(customPackages.split(","));
    }

    /**
     * Check whether the entity is in the allowed list
     */
    private boolean isAllowedEntity(Class<?> clazz) {
        if (clazz == null) return false;
        // A "*" anywhere in the list admits every package.
        if (ALLOWED_PACKAGES.contains("*")) return true;

        String packageName = clazz.getPackageName();
        // This is a plain prefix test, so "uk.talvodex" admits "uk.talvodex.idengine" and any
        // other package whose name starts with that text.
        return ALLOWED_PACKAGES.stream().anyMatch(allowed ->
            packageName.startsWith(allowed.trim())
        );
    }

    /**
     * Find the ID field - with cache optimization
     */
    private Field findIdField(Class<?> clazz) {
        // When the search returns null, computeIfAbsent stores nothing. A class without an ID
        // field is therefore searched again on every call.
        return fieldCache.computeIfAbsent(clazz, this::searchIdField);
    }

    /**
     * Search the ID field - support inheritance chain
     */
    private Field searchIdField(Class<?> clazz) {
        Class<?> currentClass = clazz;

        // The search walks from the entity class up to its superclasses, so a subclass field wins.
        // Within one class the list order decides, with "id" checked before "userId".
        while (currentClass != null && currentClass != Object.class) {
            for (String fieldName : ALLOWED_ID_FIELDS) {
                try {
                    Field field = currentClass.getDeclaredField(fieldName);
                    // A matching name with an unsupported type is skipped, and the search goes on
                    // to the next name.
                    if (isValidIdField(field)) {
                        return field;
                    }
                } catch (NoSuchFieldException ignored) {
                    //No expected field found
                }
            }
            currentClass = currentClass.getSuperclass();
        }

        return null; //No ID field found
    }

    /**
     * Validate whether the field is a valid ID field
     */
    private boolean isValidIdField(Field field) {
        if (field == null) return false;

        Class<?> fieldType = field.getType();
        return fieldType == Long.class || fieldType == long.class ||
               fieldType == Integer.class || fieldType == int.class;
    }

    /**
     * Set the ID value - support type conversion
     */
    private void setIdValue(Field field, Object entity, long idValue) throws IllegalAccessException {
        Class<?> fieldType = field.getType();

        switch (fieldType.getName()) {
            case "long", "java.lang.Long" -> field.set(entity, idValue);
            case "int", "java.lang.Integer" -> {
                // If this throws, assignId prints the failure and rethrows it, so the field stays
                // unset and the persist fails.
                if (idValue > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException(
                        "ID Value "+ idValue + " Exceeds Integer Range, Recommend Using Long Type");
                }
                field.set(entity, (int) idValue);
            }
            default -> throw new IllegalArgumentException("Unsupported ID Field Type: " + fieldType);
        }
    }

    /**
     * Get entity info » for debugging
     */
    public static String getEntityInfo(Object entity) {
        if (entity == null) return "null";

        try {
            // A throwaway instance is enough because the field cache is static and shared.
            EntityIdGenerator generator = new EntityIdGenerator();
            Field idField = generator.findIdField(entity.getClass());

            if (idField == null) {
                return "%s[No ID Field]".formatted(entity.getClass().getSimpleName());
            }

            idField.setAccessible(true);
            Object idValue = idField.get(entity);

            return "%s[id=%s, field=%s]".formatted(
                entity.getClass().getSimpleName(), idValue, idField.getName());

        } catch (Exception e) {
            return "%s[Failed to Retrieve ID: %s]".formatted(
                entity.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Clear field cache
     */
    public static void clearCache() {
        fieldCache.clear();
    }

    /**
     * Get cache stats
     */
    public static String cacheStats() {
        return "EntityIdGenerator Cache: Field Information Cached for %d Classes"
            .formatted(fieldCache.size());
    }
}
