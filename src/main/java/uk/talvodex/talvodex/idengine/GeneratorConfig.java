/*
 * Holds every setting an ID generator needs in one immutable record: algorithm, worker and
 * data-center numbers, epoch, metrics and validation flags, retry limits, sequence name with cache
 * size, and allowed packages. The no-argument constructor supplies a full default. The static
 * shortcuts start from that default and apply the with-methods, each of which returns a new record
 * with one group of fields replaced and leaves the receiver unchanged. validate checks only the
 * fields that matter for the chosen algorithm and throws IllegalArgumentException on the first bad
 * value, and summary renders that same per-algorithm subset as text.
 */
package uk.talvodex.talvodex.idengine;

import java.time.Instant;
import java.util.Set;

/**
 * ID generator configuration
 */
public record GeneratorConfig(

    IdGenerator.Algorithm algorithm,     // Algorithm type
    int workerId,                       // Worker node ID (snowflake algorithm)
    int dataCenterId,                   // Data center ID (snowflake algorithm)
    long epoch,                        // Start timestamp (snowflake algorithm)

    // Monitoring configuration
    boolean enableMetrics,              // Whether to enable performance metrics
    boolean enableValidation,           // Whether to enable ID validation

    // Fault tolerance configuration
    int maxRetryCount,                 // Maximum retry count
    long retryDelayMs,                 // Retry delay (milliseconds)

    // Database configuration
    String sequenceName,               // Database sequence name
    int cacheSize,                     // Cache size

    // Security configuration
    Set<String> allowedPackages        // Allowed package list
) {

    /**
     * Default configuration
     */
    public GeneratorConfig() {
        // Every config built through the static shortcuts starts here, so it inherits these
        // metrics, validation, retry, sequence and package settings unless a with-method replaces
        // them.
        this(
            IdGenerator.Algorithm.OPTIMIZED_SNOWFLAKE,
            1, 1,                                    // Default worker and data center
            1640995200000L,                          // 2022-01-01 start date
            true,                                    // Enable metrics
            true,                                    // Enable validation
            3, 10L,                                  // Retry 3 times with a 10ms delay each
            "default_seq", 100,                      // Default sequence configuration
            Set.of("uk.talvodex")                    // Default allowed packages
        );
    }

    // ==== CHAINABLE CONFIGURATION BUILDERS ====
    public static GeneratorConfig snowflake(int workerId, int dataCenterId) {
        // The two calls touch separate fields, so their order does not change the result; epoch,
        // retries and sequence settings stay at their defaults.
        return new GeneratorConfig()
            .withWorker(workerId, dataCenterId)
            .withAlgorithm(IdGenerator.Algorithm.OPTIMIZED_SNOWFLAKE);
    }

    public static GeneratorConfig database(String sequenceName) {
        // The cache size is fixed at 100 here; to pick another size, call withSequence on the
        // result, and validate will then hold it to 1 through 10,000.
        return new GeneratorConfig()
            .withAlgorithm(IdGenerator.Algorithm.DATABASE_SEQUENCE)
            .withSequence(sequenceName, 100);
    }

    public static GeneratorConfig uuid() {
        return new GeneratorConfig()
            .withAlgorithm(IdGenerator.Algorithm.UUID);
    }

    public GeneratorConfig withAlgorithm(IdGenerator.Algorithm algorithm) {
        // Each parameter shadows the record component of the same name, so every with-method takes
        // only its own arguments from the call and copies all other fields from this record.
        return new GeneratorConfig(
            algorithm, workerId, dataCenterId, epoch,
            enableMetrics, enableValidation, maxRetryCount, retryDelayMs,
            sequenceName, cacheSize, allowedPackages
        );
    }

    public GeneratorConfig withWorker(int workerId, int dataCenterId) {
        return new GeneratorConfig(
            algorithm, workerId, dataCenterId, epoch,
            enableMetrics, enableValidation, maxRetryCount, retryDelayMs,
            sequenceName, cacheSize, allowedPackages
        );
    }

    public GeneratorConfig withSequence(String sequenceName, int cacheSize) {
        return new GeneratorConfig(
            algorithm, workerId, dataCenterId, epoch,
            enableMetrics, enableValidation, maxRetryCount, retryDelayMs,
            sequenceName, cacheSize, allowedPackages
        );
    }

    public GeneratorConfig withRetry(int maxRetryCount, long retryDelayMs) {
        return new GeneratorConfig(
            algorithm, workerId, dataCenterId, epoch,
            enableMetrics, enableValidation, maxRetryCount, retryDelayMs,
            sequenceName, cacheSize, allowedPackages
        );
    }

    public GeneratorConfig withSecurity(Set<String> allowedPackages) {
        return new GeneratorConfig(
            algorithm, workerId, dataCenterId, epoch,
            enableMetrics, enableValidation, maxRetryCount, retryDelayMs,
            sequenceName, cacheSize, Set.copyOf(allowedPackages)
        );
    }

    // ==== CONFIGURATION VALIDATION LOGIC ====
    public void validate() {
        // Each algorithm checks a different group of fields; for example, a Snowflake config is
        // not checked for its retry settings, and a UUID config is not checked for its worker
        // numbers.
        switch (algorithm) {
            case SNOWFLAKE, OPTIMIZED_SNOWFLAKE -> validateSnowflake();
            case DATABASE_SEQUENCE -> validateDatabase();
            case UUID, TIMESTAMP_RANDOM -> validateBasic();
        }
    }

    private void validateSnowflake() {
        // Both IDs must lie in 0 to 31 inclusive; for example, workerId 31 passes and 32 throws.
        if (workerId < 0 || workerId >= 32) {
            throw new IllegalArgumentException("workerId must be between 0 and 31: " + workerId);
        }
        if (dataCenterId < 0 || dataCenterId >= 32) {
            throw new IllegalArgumentException("dataCenterId must be between 0 and 31: " + dataCenterId);
        }
        // An epoch later than the current clock is rejected, while an epoch equal to the current
        // millisecond passes.
        if (epoch > Instant.now().toEpochMilli()) {
            throw new IllegalArgumentException("Epoch cannot be a future time");
        }
    }

    private void validateDatabase() {
        if (sequenceName == null || sequenceName.isBlank()) {
            throw new IllegalArgumentException("Database sequence name cannot be empty");
        }
        // The pattern needs a leading letter followed by at most 63 letters, digits or
        // underscores, so a name is 1 to 64 characters long: "default_seq" passes, while "1seq" or
        // "my-seq" throws.
        if (!sequenceName.matches("^[a-zA-Z][a-zA-Z0-9_]{0,63}$")) {
            throw new IllegalArgumentException("Invalid sequence name format: " + sequenceName);
        }
        // Both bounds are inclusive: 1 and 10,000 pass, while 0 or 10,001 throws.
        if (cacheSize < 1 || cacheSize > 10000) {
            throw new IllegalArgumentException("Cache size must be between 1 and 10,000: " + cacheSize);
        }
    }

    private void validateBasic() {
        // Both limits are inclusive: 100 retries and a 10,000 ms delay pass, while 101 retries or
        // a delay of -1 throws.
        if (maxRetryCount < 0 || maxRetryCount > 100) {
            throw new IllegalArgumentException("Retry count must be between 0 and 100: " + maxRetryCount);
        }
        if (retryDelayMs < 0 || retryDelayMs > 10000) {
            throw new IllegalArgumentException("Retry delay must be between 0 and 10,000 ms: " + retryDelayMs);
        }
    }

    // ==== CONFIGURATION INFORMATION DISPLAY METHOD ====
    public String summary() {
        // The switch expression has to cover every algorithm, and each branch prints the fields
        // validate checks for it; the text blocks strip indentation up to their closing quotes,
        // leaving two-space indented detail lines and a trailing newline.
        return switch (algorithm) {
            case SNOWFLAKE, OPTIMIZED_SNOWFLAKE -> """
            Snowflake Algorithm Configuration:
              Algorithm: %s
              Worker Node: %d
              Data Center: %d
              Start Time: %s
              Metrics: %s
            """.formatted(algorithm.description, workerId, dataCenterId,
                    Instant.ofEpochMilli(epoch), enableMetrics ? "Enabled" : "Disabled");

            case DATABASE_SEQUENCE -> """
            Database Sequence Configuration:
              Sequence Name: %s
              Cache Size: %d
              Metrics: %s
            """.formatted(sequenceName, cacheSize, enableMetrics ? "Enabled" : "Disabled");

            case UUID, TIMESTAMP_RANDOM -> """
            %s Configuration:
              Retry Count: %d
              Retry Delay: %dms
              Metrics: %s
            """.formatted(algorithm.description, maxRetryCount, retryDelayMs, enableMetrics ? "Enabled" : "Disabled");
        };
    }
}
