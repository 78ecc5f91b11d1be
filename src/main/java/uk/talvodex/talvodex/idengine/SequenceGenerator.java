package uk.talvodex.talvodex.idengine;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

/**
 * <p>
 * Sequence-style ID generator implementation.
 * Produces IDs from database sequence mechanisms, from hashed UUIDs, or from a timestamp
 * combined with random bits, depending on the configured algorithm.
 * </p>
 *
 * <p>
 * Core Features:
 * </p>
 * <ul>
 *   <li>Database integration: Support for various database sequence mechanisms</li>
 *   <li>Batch optimization: Local cache of sequence values refilled in the background</li>
 *   <li>Multi-database support: Adaptability to different database features</li>
 * </ul>
 *
 * <p>
 * Supported database types:
 * </p>
 * <ul>
 *   <li>MySQL: AUTO_INCREMENT implementation</li>
 *   <li>PostgreSQL: SEQUENCE objects implementation</li>
 *   <li>Oracle: SEQUENCE objects implementation</li>
 *   <li>Others: next_value taken from the sequence_registry table, which is advanced</li>
 * </ul>
 *
 * <p>
 * ID structure:
 * </p>
 * <pre>
 * Database Sequence Value (63 bits)
 * [                  sequence_value                        ]
 * 0 63bits
 * </pre>
 */
public final class SequenceGenerator implements IdGenerator {

    /** Configuration information */
    private final GeneratorConfig config;

    /** Algorithm type */
    private final Algorithm algorithmType;

    /** Start time */
    private final Instant startTime = Instant.now();

    /** Metrics: Persistent request state */
    private final AtomicLong metricsState = new AtomicLong(0);

    /** Metrics: Total time in nanoseconds, in a long of its own so that it does not wrap */
    private final AtomicLong metricsTime = new AtomicLong(0);

    /** Secure random number generator */
    private final SecureRandom secureRandom;

    /** Data source */
    private final DataSource dataSource;

    /** Local cache of sequence values (for batch retrieval) */
    private final BlockingQueue<Long> idCache;

    /** Cache lock */
    private final ReentrantLock cacheLock = new ReentrantLock();

    /** Timestamp & sequence: Combined value */
    private final AtomicLong timestampAndSequence = new AtomicLong(0);

    /**
     * Constructor
     *
     * @param config Configuration information
     */
    public SequenceGenerator(GeneratorConfig config) {
        // With no data source, only the UUID and TIMESTAMP_RANDOM algorithms can be constructed.
        this(config, null);
    }

    /**
     * Constructor
     *
     * @param config Configuration information
     * @param dataSource Data source
     */
    public SequenceGenerator(GeneratorConfig config, DataSource dataSource) {
        config.validate();
        this.config = config;
        this.algorithmType = config.algorithm();
        this.dataSource = dataSource;

        // Initialize secure random number generator
        this.secureRandom = switch (algorithmType) {
            case UUID -> new SecureRandom();
            default -> null;
        };

        // Initialize ID cache (for database sequence)
        this.idCache = switch (algorithmType) {
            // Capacity is twice cacheSize, and the fill limits are measured against it. The queue
            // constructor throws unless the capacity is positive.
            case DATABASE_SEQUENCE -> new LinkedBlockingQueue<>(config.cacheSize() * 2);
            default -> null;
        };

        // Only this algorithm needs a data source. The check in initializeCache makes construction
        // fail early when it is missing.
        if (algorithmType == Algorithm.DATABASE_SEQUENCE) {
            initializeCache();
        }
    }

    /** {@inheritDoc} */
    @Override
    public long[] nextIds(int count) {
        // Both generators accept 1 to 10000 IDs per call.
        if (count <= 0 || count > 10000) {
            throw new GenerationException("INVALID_COUNT",
                    "Count must be 1-10000: " + count, algorithmType);
        }

        long startTime = System.nanoTime();
        long[] ids = new long[count];

        switch (algorithmType) {
            case UUID -> generateUuidIds(ids, count);
            case DATABASE_SEQUENCE -> generateDatabaseIds(ids, count);
            case TIMESTAMP_RANDOM -> generateTimestampIds(ids, count);
        }

        // The timing includes any database round trips made for this call.
        if (config.enableMetrics()) {
            long duration = System.nanoTime() - startTime;
            updateMetrics(count, duration);
        }

        return ids;
    }

    /**
     * Generates UUID-based IDs
     *
     * @param ids ID array
     * @param count Count to generate
     */
    private void generateUuidIds(long[] ids, int count) {
        for (int i = 0; i < count; i++) {
            ids[i] = generateUuidId();
        }
    }

    /**
     * Generates single UUID ID
     *
     * @return UUID-based ID
     */
    private long generateUuidId() {
        UUID uuid = UUID.randomUUID();

        // Extract high and low bits of UUID
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();

        // Use XOR and rotation hash method to mix high and low bits
        long baseHash = msb ^ lsb;
        long rotatedMsb = Long.rotateLeft(msb, 31);
        long rotatedLsb = Long.rotateRight(lsb, 17);

        // Further mixing
        long combinedHash = baseHash ^ rotatedMsb ^ rotatedLsb;

        // Use FNV-1a hash algorithm for further randomization, with the 64-bit FNV prime and
        // offset basis
        long fnvPrime = 1099511628211L;
        long finalHash = 0xcbf29ce484222325L;

        // This is FNV-1a over the 8 bytes of combinedHash, lowest byte first.
        for (int i = 0; i < 8; i++) {
            finalHash ^= (combinedHash >>> (i * 8)) & 0xFF;
            finalHash *= fnvPrime;
        }

        // Ensure positive number
        return finalHash & Long.MAX_VALUE;
    }

    /**
     * Generates timestamp random IDs
     *
     * @param ids ID array
     * @param count Count to generate
     */
    private void generateTimestampIds(long[] ids, int count) {
        for (int i = 0; i < count; i++) {
            ids[i] = generateTimestampId();
        }
    }

    /**
     * Generates single timestamp random ID
     *
     * @return Timestamp random ID
     */
    private long generateTimestampId() {
        while (true) {
            long currentTime = System.currentTimeMillis();
            long currentState = timestampAndSequence.get();
            // The high 32 bits of the state count whole seconds since the epoch, so this rebuilds
            // the start of that second in milliseconds. With timeKey 5 it gives epoch + 5000. A
            // backward step therefore throws only when the clock falls before the start of the
            // recorded second. The initial state 0 maps to the epoch itself.
            long lastTimestamp = (currentState >>> 32) * 1000 + config.epoch();
            long sequence = currentState & 0xFFFFFFFFL;

            // Handle clock backward
            if (currentTime < lastTimestamp) {
                throw new GenerationException("CLOCK_BACKWARD",
                        "Clock Backward: " + (lastTimestamp - currentTime) + "ms", algorithmType);
            }

            // Calculate relative time
            long relativeTime = currentTime - config.epoch();
            long timeKey = relativeTime / 1000; // Convert to seconds

            long newSequence;
            long randomPart;

            if (timeKey == (currentState >>> 32)) {
                // Same second, increment sequence
                newSequence = sequence + 1;
                // This path only sleeps and loops. No ID is issued until timeKey moves to the next
                // second, so the wait can last up to about a second.
                if (newSequence > 65535) { // 16-bit sequence number
                    // Sequence overflow, pause briefly and retry until the second changes
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new GenerationException("INTERRUPTED", "Thread interrupted", algorithmType);
                    }
                    continue;
                }
                // 6-bit random number (0-63)
                int msRandom = ThreadLocalRandom.current().nextInt(64);
                // 16 bits of sequence plus 6 random bits fill the 22-bit low field. For example,
                // sequence 3 with random 5 gives 3 << 6 | 5 = 197.
                randomPart = (newSequence << 6) | msRandom;
            } else {
                // Time advanced, reset sequence
                newSequence = 0;
                // The first ID of a new second stores sequence 0 in the state and uses 22 fully
                // random low bits. Later IDs in that second use the sequence-plus-random layout.
                randomPart = ThreadLocalRandom.current().nextLong() & 0x3FFFFF; // 22-bit random
            }

            long newState = (timeKey << 32) | (newSequence & 0xFFFFFFFFL);

            // On a lost race the whole step is redone, including a fresh clock reading, so the
            // sequence stays unique within its second.
            if (timestampAndSequence.compareAndSet(currentState, newState)) {
                // Construct ID: time offset + random number + sequence
                // Format: [42-bit time][22-bit random number+sequence]
                long id = (relativeTime << 22) | randomPart;
                // relativeTime is in milliseconds, so the shift by 22 leaves 41 bits before the
                // sign bit is reached. The mask keeps the result non-negative.
                return id & Long.MAX_VALUE;
            }
        }
    }

    /**
     * Generates IDs from database sequence
     *
     * @param ids ID array
     * @param count Count to generate
     */
    private void generateDatabaseIds(long[] ids, int count) {
        int obtained = 0;

        // Try to get from cache first
        while (obtained < count) {
            Long cachedId = idCache.poll();
            if (cachedId == null) {
                break;
            }
            ids[obtained++] = cachedId;
        }

        // If cache is insufficient, fetch batch from database
        if (obtained < count) {
            try {
                // Fetch required IDs
                for (int i = obtained; i < count; i++) {
                    ids[i] = getNextIdFromDatabase();
                }

                // Asynchronously refill cache
                fillCacheAsync();
            } catch (Exception e) {
                throw new GenerationException("DATABASE_ERROR",
                        "Failed to Retrieve Database Sequence: " + e.getMessage(), e, algorithmType);
            }
        }
    }

    /**
     * Initializes ID cache
     */
    private void initializeCache() {
        if (dataSource == null) {
            throw new GenerationException("DATASOURCE_NULL",
                    "Database Sequence Algorithm Requires DataSource", algorithmType);
        }

        // Start filling the cache in the background
        fillCacheAsync();
    }

    /**
     * Asynchronously fills ID cache
     */
    private void fillCacheAsync() {
        // Every call starts a new virtual thread, even when the cache turns out to be full enough.
        Thread.ofVirtual().name("cache-filler").start(() -> {
            // The lock serializes fillers. A thread that waited behind another filler rechecks the
            // size and usually returns at once.
            cacheLock.lock();
            try {
                // The capacity is twice cacheSize, so a refill starts only below a quarter of the
                // capacity. With cacheSize 100 the capacity is 200, a refill is skipped at 50 or
                // more, and a batch adds at most 100.
                if (idCache.size() >= config.cacheSize() / 2) {
                    return; // Cache available, no need to fill
                }

                int batchSize = Math.min(config.cacheSize(), 1000);
                for (int i = 0; i < batchSize && idCache.size() < config.cacheSize() * 2; i++) {
                    try {
                        long id = getNextIdFromDatabase();
                        if (!idCache.offer(id)) {
                            break; // Queue full
                        }
                    } catch (Exception e) {
                        // Stop filling on database error
                        break;
                    }
                }
            } finally {
                cacheLock.unlock();
            }
        });
    }

    /**
     * Gets next ID from database
     *
     * @return Database sequence value
     * @throws Exception Database operation exception
     */
    private long getNextIdFromDatabase() throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            // The product name is matched by lowercase substring, and it is read on every call
            // because each value opens its own connection.
            String dbType = conn.getMetaData().getDatabaseProductName().toLowerCase();

            return switch (dbType) {
                case String db when db.contains("mysql") -> getMysqlNextId(conn);
                case String db when db.contains("postgresql") -> getPostgreSqlNextId(conn);
                case String db when db.contains("oracle") -> getOracleNextId(conn);
                default -> getStandardNextId(conn);
            };
        }
    }

    /**
     * Gets MySQL next sequence value
     */
    private long getMysqlNextId(Connection conn) throws Exception {
        // Each value inserts one row and returns its generated key, so the table gains one row per
        // ID.
        String sql = "INSERT INTO id_sequence_table (sequence_name, stub) VALUES (?, 'a')";
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, config.sequenceName());
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                throw new Exception("MySQL Sequence Generation Failed");
            }
        }
    }

    /**
     * Gets PostgreSQL next sequence value
     */
    private long getPostgreSqlNextId(Connection conn) throws Exception {
        // The name is bound as text and resolved through the regclass cast. A sequenceName of
        // "order" reads from "order_seq".
        String sql = "SELECT nextval(?::regclass)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, config.sequenceName() + "_seq");
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                throw new Exception("PostgreSQL Sequence Generation Failed");
            }
        }
    }

    /**
     * Gets Oracle next sequence value
     */
    private long getOracleNextId(Connection conn) throws Exception {
        String sequenceName = config.sequenceName();
        // The name is concatenated into the SQL, so only plain identifiers are accepted
        if (sequenceName == null || !sequenceName.matches("[A-Za-z0-9_$#.]+")) {
            throw new Exception("Invalid Oracle Sequence Name: " + sequenceName);
        }
        // A sequenceName of ORDERS gives SELECT ORDERS_seq.NEXTVAL FROM dual.
        String sql = "SELECT " + sequenceName + "_seq.NEXTVAL FROM dual";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getLong(1);
            }
            throw new Exception("Oracle Sequence Generation Failed");
        }
    }

    /**
     * Gets standard SQL next sequence value
     */
    private long getStandardNextId(Connection conn) throws Exception {
        // The row is advanced before it is read, in one transaction, so its lock keeps other
        // callers out until the commit. The value handed out is the one the row held before.
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        String advance = "UPDATE sequence_registry SET next_value = next_value + 1 WHERE name = ?";
        String sql = "SELECT next_value FROM sequence_registry WHERE name = ?";
        try (PreparedStatement update = conn.prepareStatement(advance);
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            update.setString(1, config.sequenceName());
            update.executeUpdate();
            stmt.setString(1, config.sequenceName());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long value = rs.getLong(1) - 1;
                    conn.commit();
                    return value;
                }
                throw new Exception("Standard Sequence Generation Failed");
            }
        } finally {
            conn.setAutoCommit(autoCommit);
        }
    }

    /**
     * Updates performance metrics
     *
     * @param count ID count
     * @param duration Generation duration (nanoseconds)
     */
    private void updateMetrics(int count, long duration) {
        // The high 32 bits count IDs, not calls. The nanoseconds accumulate in metricsTime.
        metricsState.addAndGet((long) count << 32);
        metricsTime.addAndGet(duration);
    }

    /** {@inheritDoc} */
    @Override
    public Algorithm algorithm() {
        return algorithmType;
    }

    /** {@inheritDoc} */
    @Override
    public Metrics metrics() {
        if (!config.enableMetrics()) {
            return new Metrics(0, 0, 0, 0.0, 0.0, startTime);
        }

        long state = metricsState.get();
        long totalRequests = state >>> 32;
        long totalTime = metricsTime.get();

        // The average is nanoseconds per ID, because the count is of IDs.
        double avgTime = totalRequests > 0 ? (double) totalTime / totalRequests : 0.0;
        double uptimeSeconds = (System.currentTimeMillis() - startTime.toEpochMilli()) / 1000.0;
        double throughput = uptimeSeconds > 0 ? totalRequests / uptimeSeconds : 0.0;

        return new Metrics(totalRequests, totalRequests, 0, avgTime, throughput, startTime);
    }

    /**
     * Gets status information
     *
     * @return Status information
     */
    public Status status() {
        long state = metricsState.get();
        // This stays 0 when metrics are disabled, since updateMetrics is then never called.
        long totalGenerated = state >>> 32;
        // The identity hash differs per instance and per run, so this ID does not survive a
        // restart.
        String nodeId = "seq-" + System.identityHashCode(this);
        return new Status(algorithmType, true, startTime, totalGenerated, nodeId);
    }

    /**
     * Gets ID information
     *
     * @param id ID
     * @return ID information string
     */
    public String getIdInfo(long id) {
        return switch (algorithmType) {
            case UUID -> "UUID-ID[id=%d, hash=0x%x]".formatted(id, id);
            case DATABASE_SEQUENCE -> "Database-ID[id=%d, sequence=%s]".formatted(id, config.sequenceName());
            case TIMESTAMP_RANDOM -> {
                // The bits above 22 are the millisecond offset from the epoch. The low 22 bits mix
                // the sequence with random bits.
                long timestamp = (id >>> 22) + config.epoch();
                long randomPart = id & 0x3FFFFF;
                yield "TimestampRandom-ID[id=%d, time=%s, random=0x%x]"
                        .formatted(id, Instant.ofEpochMilli(timestamp), randomPart);
            }
            default -> "Unknown-ID[id=%d]".formatted(id);
        };
    }

    /**
     * Shuts down the generator, releasing resources
     */
    public void shutdown() {
        if (idCache != null) {
            idCache.clear();
        }
    }
}
