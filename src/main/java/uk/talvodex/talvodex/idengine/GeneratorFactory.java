/*
 * Builds IdGenerator instances from a GeneratorConfig and keeps three pieces of shared static
 * state: a map of named generators, a lazily built default generator, and a data source that is
 * read only when a database-sequence generator is created. create chooses the implementation from
 * the configured algorithm, and getOrCreate and getDefault cache its result. setDefault, remove
 * and shutdown take generators out and stop any SequenceGenerator on its own virtual thread
 * without waiting. A data source must be registered through setDataSource or database before any
 * DATABASE_SEQUENCE generator is created.
 */
package uk.talvodex.talvodex.idengine;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

/**
 * The ID Generator » THE UNIFIED GENERATOR FACTORIES
 * Creates and manages generators for the Snowflake, UUID,
 * Timestamp-Random and Database Sequence algorithms
 * Features:
 * - Unified ID generation interface
 * - Generator instance lifecycle management
 * - Performance monitoring and statistics
 * - Support for multiple generator configurations
 *
 */
public final class GeneratorFactory {

    /** Generator instance cache - Support named generators */
    private static final ConcurrentHashMap<String, IdGenerator> generators = new ConcurrentHashMap<>();

    /** Default generator - Lazy loading */
    private static final AtomicReference<IdGenerator> defaultGenerator = new AtomicReference<>();

    /** Default data source */
    private static final AtomicReference<DataSource> defaultDataSource = new AtomicReference<>();

    /**
     * All members are static, so the private constructor blocks instances.
     */
    private GeneratorFactory() {}

    /**
     * Create generator instance
     */
    public static IdGenerator create(GeneratorConfig config) {
        // UUID and TIMESTAMP_RANDOM both go to the config-only SequenceGenerator constructor; only
        // DATABASE_SEQUENCE goes through the data-source check.
        return switch (config.algorithm()) {
            case SNOWFLAKE, OPTIMIZED_SNOWFLAKE -> new SnowflakeGenerator(config);

            case UUID, TIMESTAMP_RANDOM -> new SequenceGenerator(config);

            case DATABASE_SEQUENCE -> createDatabaseGenerator(config);
        };
    }

    /**
     * Create database sequence generator
     */
    private static IdGenerator createDatabaseGenerator(GeneratorConfig config) {
        // The data source is read at creation time, so a later setDataSource call does not change
        // generators that already exist.
        DataSource dataSource = defaultDataSource.get();
        if (dataSource == null) {
            throw new IdGenerator.GenerationException(
                "DATASOURCE_NULL",
                "Database sequence algorithm requires configuring DataSource",
                config.algorithm());
        }
        return new SequenceGenerator(config, dataSource);
    }

    /**
     * Get or create named generator
     */
    public static IdGenerator getOrCreate(String name, GeneratorConfig config) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Generator name cannot be empty");
        }

        // computeIfAbsent runs create at most once per name, so config is ignored whenever the
        // name already exists; if create throws, no entry is stored and the next call tries again.
        return generators.computeIfAbsent(name, k -> create(config));
    }

    /**
     * Get default generator
     */
    public static IdGenerator getDefault() {
        // The unlocked read serves the common case, and the second read under the class lock keeps
        // two first callers from each building and storing a default.
        IdGenerator generator = defaultGenerator.get();
        if (generator == null) {
            synchronized (GeneratorFactory.class) {
                generator = defaultGenerator.get();
                if (generator == null) {
                    // The default is OPTIMIZED_SNOWFLAKE with worker 1 and data center 1; nothing
                    // in this class calls validate on a config before create.
                    GeneratorConfig config = new GeneratorConfig(); // Default optimized Snowflake algorithm
                    generator = create(config);
                    defaultGenerator.set(generator);
                }
            }
        }
        return generator;
    }

    /**
     * Set default generator
     */
    public static void setDefault(GeneratorConfig config) {
        // Taking the same lock as getDefault and shutdown stops a concurrent first getDefault from
        // overwriting the newly set generator.
        synchronized (GeneratorFactory.class) {
            IdGenerator newGenerator = create(config);
            IdGenerator oldGenerator = defaultGenerator.getAndSet(newGenerator);

            // Clean up old generator
            if (oldGenerator instanceof SequenceGenerator seq) {
                // The virtual thread is not joined, so this returns before the old generator has
                // stopped; an old generator of any other type is simply dropped.
                Thread.ofVirtual().name("shutdown-old-generator").start(seq::shutdown);
            }
        }
    }

    /**
     * Set data source
     */
    public static void setDataSource(DataSource dataSource) {
        defaultDataSource.set(dataSource);
    }

    /**
     * Get generator
     */
    public static IdGenerator get(String name) {
        // Returns null for an unknown name and never creates a generator.
        return generators.get(name);
    }

    /**
     * Remove generator
     */
    public static IdGenerator remove(String name) {
        IdGenerator generator = generators.remove(name);
        if (generator instanceof SequenceGenerator seq) {
            // As in setDefault, shutdown runs in the background, and the removed generator is
            // returned even while it is still stopping.
            Thread.ofVirtual().name("shutdown-" + name).start(seq::shutdown);
        }
        return generator;
    }

    /**
     * Shutdown all generators
     */
    public static void shutdown() {
        synchronized (GeneratorFactory.class) {
            ArrayList<IdGenerator> allGenerators = new ArrayList<>();

            // Collect all generators
            IdGenerator def = defaultGenerator.getAndSet(null);
            if (def != null) allGenerators.add(def);

            // The values are copied before the map is cleared, so the generators taken out can
            // still be reached for shutdown below.
            allGenerators.addAll(generators.values());
            generators.clear();

            // Concurrent shutdown (virtual thread)
            allGenerators.stream()
                .filter(SequenceGenerator.class::isInstance)
                .map(SequenceGenerator.class::cast)
                .forEach(seq ->
                    Thread.ofVirtual().name("shutdown-" + seq.hashCode()).start(seq::shutdown)
                );
        }
    }

    /**
     * Get global status info
     */
    public static String status() {
        IdGenerator def = defaultGenerator.get();
        int namedCount = generators.size();

        return """
        GeneratorFactory Status:
          Default Generator: %s
          Named Generator Count: %d
          Generator List: %s
        """.formatted(
            def != null ? def.algorithm().description : "Not Set",
            namedCount,
            namedCount > 0 ? generators.keySet().toString() : "None"
        );
    }

    // ==== CONVENIENCE FACTORY METHODS ====
    /**
     * Create Snowflake Algorithm generator
     */
    public static IdGenerator snowflake(int workerId, int dataCenterId) {
        return create(GeneratorConfig.snowflake(workerId, dataCenterId));
    }

    /**
     * Create UUID generator
     */
    public static IdGenerator uuid() {
        return create(GeneratorConfig.uuid());
    }

    /**
     * Create database sequence generator
     */
    public static IdGenerator database(String sequenceName, DataSource dataSource) {
        // Registering the data source is a global side effect, so later DATABASE_SEQUENCE
        // generators made through create or getOrCreate also use it.
        setDataSource(dataSource);
        return create(GeneratorConfig.database(sequenceName));
    }

    // ==== HEALTH CHECK AND DIAGNOSTICS ====
    /**
     * Health check
     */
    public static boolean healthCheck() {
        try {
            IdGenerator generator = getDefault();
            IdGenerator.Metrics metrics = generator.metrics();

            // Check if metrics are normal
            if (metrics.totalRequests() > 0 && metrics.successRate() < 90.0) {
                return false; // Success rate too low
            }

            // Test ID generation
            long testId = generator.nextId();
            return generator.validate(testId);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Generate performance report
     */
    public static String metricsReport() {
        StringBuilder report = new StringBuilder("=== ID Generator Metrics Report ===\n");

        IdGenerator def = defaultGenerator.get();
        if (def != null) {
            report.append("Default Generator:\n");
            report.append("  ").append(def.metrics().summary()).append("\n");
        }

        if (!generators.isEmpty()) {
            report.append("Named Generator:\n");
            // Named generators are listed in the map's iteration order, each prefixed by its name.
            generators.forEach((name, gen) -> {
                        report.append("  ").append(name).append(": ");
                        report.append(gen.metrics().summary()).append("\n");
                    });
        }

        return report.toString();
    }
}
