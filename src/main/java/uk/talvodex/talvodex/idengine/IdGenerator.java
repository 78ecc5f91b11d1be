package uk.talvodex.talvodex.idengine;

import java.time.Instant;

/**
 * ID Generator » THE CORE INTERFACE
 *
 */
public sealed interface IdGenerator
    permits SnowflakeGenerator, SequenceGenerator {

    // ==== CORE GENERATION METHODS ====

    /**
     * Generate single ID
     *
     * @return unique ID
     */
    default long nextId() {
        // A single ID is requested as a batch of one.
        return nextIds(1)[0];
    }

    /**
     * Batch generate IDs
     *
     * @param count Generation count
     * @return IDs array
     */
    long[] nextIds(int count);

    /**
     * Get generation algorithm info
     *
     * @return Algorithm enum
     */
    Algorithm algorithm();

    /**
     * Get performance metrics info
     *
     * @return Performance metrics
     */
    Metrics metrics();

    /**
     * Validate ID validity
     *
     * @param id ID to validate
     * @return true if valid
     */
    default boolean validate(final long id) {
        return switch (algorithm()) {
            case SNOWFLAKE, OPTIMIZED_SNOWFLAKE -> validateSnowflake(id);
            // Non-Snowflake IDs are only checked for being positive.
            case UUID, TIMESTAMP_RANDOM, DATABASE_SEQUENCE -> id > 0;
        };
    }

    private boolean validateSnowflake(long id) {
        // An ID passes when its decoded time is positive and not in the future. An ID of 0 decodes
        // to the epoch itself and passes.
        long timestamp = extractTimestamp(id);
        return timestamp > 0 && timestamp <= Instant.now().toEpochMilli();
    }

    private long extractTimestamp(long id) {
        // The ID is shifted right by 22 bits and the fixed default epoch is added; the configured
        // epoch is not used here. For example, 5 << 22 = 20971520 decodes to 1640995200005. The
        // shift keeps the sign, so negative IDs decode to times before the epoch.
        return (id >> 22) + 1640995200000L; // Default epoch of GeneratorConfig
    }

    // ==== CONSTANTS ====

    /** Algorithm type enum */
    enum Algorithm {
        SNOWFLAKE("Snowflake Algorithm"),
        OPTIMIZED_SNOWFLAKE("Optimized Snowflake Algorithm"),
        UUID("UUID Algorithm"),
        TIMESTAMP_RANDOM("Timestamp-Random Algorithm"),
        DATABASE_SEQUENCE("Database Sequence Algorithm");

        public final String description;

        Algorithm(String description) {
            this.description = description;
        }
    }

    // ==== PERFORMANCE MONITORING RECORDS ====

    /**
     * Performance metrics record
     */
    record Metrics(
        long totalRequests,     // Total request count
        long successfulRequests, // Successful count
        long failedRequests,    // Failed count
        double averageTimeNanos, // Average time (nanoseconds)
        double throughputPerSecond, // Throughput per second
        Instant startTime       // Statistics start time
    ) {
        public double successRate() {
            // Zero requests count as 100%, so an unused generator never looks unhealthy. For
            // example, 9 successes out of 10 requests gives 90.0.
            return totalRequests == 0 ? 100.0 : (double) successfulRequests / totalRequests * 100.0;
        }

        public double failureRate() {
            // The failure rate is the complement of the success rate, not failedRequests /
            // totalRequests.
            return 100.0 - successRate();
        }

        public String summary() {
            return """
            Metrics[requests=%d, success=%.1f%%, avgTime=%.2fns, throughput=%.1freq/s]
            """.formatted(totalRequests, successRate(), averageTimeNanos, throughputPerSecond);
        }
    }

    // ==== EXCEPTION HIERARCHY SPECIFICATION ====

    /**
     * ID generation exception
     */
    class GenerationException extends RuntimeException {
        /**
         * This is a short machine-readable tag such as "DATASOURCE_NULL", kept apart from the
         * readable message.
         */
        public final String code;
        public final Algorithm algorithm;

        public GenerationException(String code, String message, Algorithm algorithm) {
            super(message);
            this.code = code;
            this.algorithm = algorithm;
        }

        public GenerationException(String code, String message, Throwable cause, Algorithm algorithm) {
            super(message, cause);
            this.code = code;
            this.algorithm = algorithm;
        }
    }

    // ==== STATUS ====

    /**
     * Status information record
     */
    record Status(
        Algorithm algorithm,
        boolean running,
        Instant startTime,
        long totalGenerated,
        String nodeId
    ) {
        public String summary() {
            return """
            Status[algorithm=%s, running=%s, generated=%d, node=%s]
            """.formatted(algorithm.name(), running, totalGenerated, nodeId);
        }
    }
}
