package uk.talvodex.talvodex.idengine;

import java.net.InetAddress;
import java.time.Instant;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * <p>
 * Implementation of Twitter Snowflake algorithm.
 * Generates 64-bit unique IDs with millisecond precision and clock-backward handling.
 * </p>
 *
 * <p>
 * Core Features:
 * </p>
 * <ul>
 *   <li>Ordered: Time-increasing, suitable for sorted storage</li>
 *   <li>High availability: Supports distributed deployment, 1024 nodes</li>
 *   <li>Fault tolerance: Handles clock backward, auto-recovery</li>
 * </ul>
 *
 * <p>
 * ID structure:
 * <code>
 * int64: 1 bit for sign, 41 bits for time difference, 10 bits for node ID, 12 bits for sequence
 * [ 41 bits timestamp ] [ 5 bits data center ] [ 5 bits worker ID ] [ 12 bits sequence ]
 * </code>
 * </p>
 */
public final class SnowflakeGenerator implements IdGenerator {

    /**
     * Sequence bit count
     */
    private static final int SEQUENCE_BITS = 12;

    /**
     * Worker ID bit count
     */
    private static final int WORKER_BITS = 5;

    /**
     * Data center ID bit count
     */
    private static final int DATACENTER_BITS = 5;

    /**
     * Timestamp bit shift
     */
    private static final int TIMESTAMP_SHIFT = WORKER_BITS + DATACENTER_BITS + SEQUENCE_BITS;

    /**
     * Maximum sequence
     */
    private static final long MAX_SEQUENCE = 0xFFF;

    /**
     * State mask - to extract lower 22 bits
     */
    private static final long SEQUENCE_MASK = 0x3FFFFF;

    /**
     * Configuration information
     */
    private final GeneratorConfig config;

    /**
     * Worker ID
     */
    private final long workerId;

    /**
     * Data center ID
     */
    private final long dataCenterId;

    /**
     * Epoch time
     */
    private final long epoch;

    /**
     * Node ID
     */
    private final String nodeId;

    /**
     * Timestamp & sequence: Timestamp offset above bit 22 + sequence in the low 22 bits
     */
    private final AtomicLong timestampAndSequence = new AtomicLong(0);

    /**
     * Metrics: Persistent request state (Total requests in high 32 bits)
     */
    private final AtomicLong metricsState = new AtomicLong(0);

    /**
     * Metrics: Total time in nanoseconds, in a long of its own so that it does not wrap
     */
    private final AtomicLong metricsTime = new AtomicLong(0);

    /**
     * Start time
     */
    private final Instant startTime = Instant.now();

    /**
     * Last clock backward time
     */
    private volatile long lastClockBackTime = 0;

    /**
     * Constructor
     *
     * @param config Configuration information
     */
    public SnowflakeGenerator(GeneratorConfig config) {
        config.validate();
        this.config = config;
        this.workerId = config.workerId();
        this.dataCenterId = config.dataCenterId();
        this.epoch = config.epoch();
        // nodeId is used only in status().
        this.nodeId = generateNodeId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long[] nextIds(int count) {
        if (count <= 0 || count > 10000) {
            throw new GenerationException("INVALID_COUNT", "Count must be 1-10000: " + count, algorithm());
        }

        long[] ids = new long[count];
        long startTime = System.nanoTime();

        // A single ID uses the path with a bounded retry count.
        if (count == 1) {
            ids[0] = generateSingleId();
        } else {
            generateBatchIds(ids, count);
        }

        if (config.enableMetrics()) {
            long duration = System.nanoTime() - startTime;
            updateMetrics(count, duration);
        }

        return ids;
    }

    /**
     * Generates a single ID
     *
     * @return Generated ID
     */
    private long generateSingleId() {
        int retryCount = 0;

        while (retryCount < 1000) {
            var state = getTimestampState();
            long currentTimestamp = state.currentTimestamp();
            long currentState = state.currentState();
            long lastTimestamp = state.lastTimestamp();
            long sequence = state.sequence();

            // Within the same millisecond the sequence wraps at 4096. A result of 0 marks the
            // millisecond as exhausted: 4095 + 1 gives 0, which forces a wait for the next
            // millisecond.
            long newSequence = (currentTimestamp == lastTimestamp) ?
                    (sequence + 1) & MAX_SEQUENCE : 0;
            long newTimestamp = (newSequence == 0 && currentTimestamp == lastTimestamp) ?
                    waitForNextMillis(lastTimestamp) : currentTimestamp;
            // The state stores the offset from the epoch shifted above bit 22, not the raw time.
            // getTimestampState adds the epoch back.
            long newState = ((newTimestamp - epoch) << TIMESTAMP_SHIFT) | newSequence;

            // Only the thread whose compare-and-set succeeds owns this (timestamp, sequence) pair.
            // Others reread and recompute.
            if (timestampAndSequence.compareAndSet(currentState, newState)) {
                return buildId(newTimestamp, newSequence);
            }

            retryCount++;
            if (retryCount > 100) {
                // Exponential backoff to reduce CPU consumption
                LockSupport.parkNanos(1000L * (1L << Math.min(retryCount / 100, 10)));
            }
        }

        throw new GenerationException("GENERATION_TIMEOUT",
                "ID Generation Timeout Due to High Concurrency Competition", algorithm());
    }

    /**
     * Generates IDs in batch
     *
     * @param ids   ID array
     * @param count Number of IDs to generate
     */
    private void generateBatchIds(long[] ids, int count) {
        int generated = 0;

        while (generated < count) {
            var state = getTimestampState();
            long currentTimestamp = state.currentTimestamp();
            long currentState = state.currentState();
            long lastTimestamp = state.lastTimestamp();
            long sequence = state.sequence();

            // A batch claims a contiguous range in one compare-and-set. If the last sequence was
            // 4000 in this millisecond and 200 IDs are wanted, it claims 4001..4095 (95 IDs) and
            // takes the rest in later milliseconds.
            long startSequence = (currentTimestamp == lastTimestamp) ? sequence + 1 : 0;
            long remainingInMs = MAX_SEQUENCE - startSequence + 1;
            int canGenerate = (int) Math.min(remainingInMs, count - generated);

            // startSequence is 4096 when the previous call used up the millisecond, which leaves
            // no room.
            if (canGenerate <= 0 || startSequence > MAX_SEQUENCE) {
                currentTimestamp = waitForNextMillis(lastTimestamp);
                startSequence = 0;
                canGenerate = (int) Math.min(MAX_SEQUENCE + 1, count - generated);
            }

            long newSequence = startSequence + canGenerate - 1;
            long newState = ((currentTimestamp - epoch) << TIMESTAMP_SHIFT) | newSequence;

            // A failed compare-and-set writes no IDs and retries with no attempt limit, unlike the
            // single-ID path.
            if (timestampAndSequence.compareAndSet(currentState, newState)) {
                for (int i = 0; i < canGenerate; i++) {
                    ids[generated + i] = buildId(currentTimestamp, startSequence + i);
                }
                generated += canGenerate;
            }
        }
    }

    /**
     * Gets current timestamp and state
     */
    private TimestampState getTimestampState() {
        long currentTimestamp = System.currentTimeMillis();
        long currentState = timestampAndSequence.get();
        long lastTimestamp = (currentState >>> TIMESTAMP_SHIFT) + epoch;
        long sequence = currentState & SEQUENCE_MASK;

        // Each backward step parks and then rechecks. A gap over 5000 ms throws out of the
        // recursion.
        if (currentTimestamp < lastTimestamp) {
            handleClockBackward(currentTimestamp, lastTimestamp);
            return getTimestampState(); // Recursively retry
        }

        return new TimestampState(currentTimestamp, currentState, lastTimestamp, sequence);
    }

    /**
     * Handles clock backward
     *
     * @param currentTime Current timestamp
     * @param lastTime    Last timestamp
     */
    private void handleClockBackward(long currentTime, long lastTime) {
        long offset = lastTime - currentTime;
        // This is recorded even when the gap is too large and an exception follows.
        lastClockBackTime = System.currentTimeMillis();

        // If offset is less than threshold, wait for clock adjustment
        if (offset <= 5000) {
            // An offset of 3 ms parks for 4,000,000 ns.
            LockSupport.parkNanos(offset * 1_000_000L + 1_000_000); // Extra 1ms
        } else {
            throw new GenerationException("CLOCK_BACKWARD",
                    "Clock Backward Shift Too Large: " + offset + "ms", algorithm());
        }
    }

    /**
     * Waits for next millisecond
     *
     * @param lastTimestamp Last timestamp
     * @return New timestamp
     */
    private long waitForNextMillis(long lastTimestamp) {
        long timestamp = System.currentTimeMillis();
        while (timestamp <= lastTimestamp) {
            LockSupport.parkNanos(100000); // Wait 100 microseconds
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }

    /**
     * Builds ID
     *
     * @param timestamp Timestamp
     * @param sequence  Sequence number
     * @return Generated ID
     */
    private long buildId(long timestamp, long sequence) {
        // dataCenterId and workerId must fit in 5 bits (0-31). They are not masked here, so larger
        // values would overlap the neighbouring fields.
        return ((timestamp - epoch) << TIMESTAMP_SHIFT) |
                (dataCenterId << (WORKER_BITS + SEQUENCE_BITS)) |
                (workerId << SEQUENCE_BITS) |
                sequence;
    }

    /**
     * Updates performance metrics
     *
     * @param count    Number of IDs
     * @param duration Duration in nanoseconds
     */
    private void updateMetrics(int count, long duration) {
        metricsState.addAndGet((long) count << 32);
        metricsTime.addAndGet(duration);
    }

    /**
     * Generates node ID
     *
     * @return Node ID
     */
    private String generateNodeId() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            long processId = ProcessHandle.current().pid();
            // The suffix has 4 digits, from 1000 to 9998, because the upper bound is exclusive.
            return "%s-%d-%d".formatted(hostName, processId,
                    ThreadLocalRandom.current().nextInt(1000, 9999));
        } catch (Exception e) {
            // If the host name lookup fails, the result has 6 random digits instead.
            return "node-%d".formatted(ThreadLocalRandom.current().nextInt(100000, 999999));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Algorithm algorithm() {
        return config.algorithm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Metrics metrics() {
        if (!config.enableMetrics()) {
            return new Metrics(0, 0, 0, 0.0, 0.0, startTime);
        }

        long state = metricsState.get();
        long totalRequests = state >>> 32;
        long totalTime = metricsTime.get();

        double avgTime = totalRequests > 0 ? (double) totalTime / totalRequests : 0.0;
        double uptimeSeconds = (System.currentTimeMillis() - startTime.toEpochMilli()) / 1000.0;
        double throughput = uptimeSeconds > 0 ? totalRequests / uptimeSeconds : 0.0;

        return new Metrics(totalRequests, totalRequests, 0, avgTime, throughput, startTime);
    }

    /**
     * Timestamp state record
     *
     * @param currentTimestamp Current timestamp
     * @param currentState     Current state
     * @param lastTimestamp    Last timestamp
     * @param sequence         Sequence number
     */
    private record TimestampState(long currentTimestamp, long currentState,
                                  long lastTimestamp, long sequence) {
    }

    /**
     * Gets Snowflake ID information
     *
     * @param id Snowflake ID
     * @return ID information string
     */
    public String getIdInfo(long id) {
        // IDs built here have the sign bit clear, so the arithmetic shift matches an unsigned one.
        long timestamp = (id >> TIMESTAMP_SHIFT) + epoch;
        long dataCenterId = (id >> (WORKER_BITS + SEQUENCE_BITS)) & ((1L << DATACENTER_BITS) - 1);
        long workerId = (id >> SEQUENCE_BITS) & ((1L << WORKER_BITS) - 1);
        long sequence = id & MAX_SEQUENCE;

        return "SnowflakeID[id=%d, timestamp=%s, dc=%d, worker=%d, seq=%d]\n".formatted(id,
                Instant.ofEpochMilli(timestamp), dataCenterId, workerId, sequence);
    }

    /**
     * Gets last clock backward time
     *
     * @return Last clock backward timestamp (milliseconds)
     */
    public long getLastClockBackTime() {
        return lastClockBackTime;
    }

    /**
     * Gets status information
     *
     * @return Status information
     */
    public Status status() {
        long state = metricsState.get();
        long totalGenerated = state >>> 32;
        return new Status(algorithm(), true, startTime, totalGenerated, nodeId);
    }
}
