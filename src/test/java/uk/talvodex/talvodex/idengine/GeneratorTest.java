/*
 * Exercises the in-memory generators that GeneratorFactory builds: optimized and plain snowflake,
 * UUID, and timestamp-random. The first tests check what each generator produces and decode IDs
 * through getIdInfo strings, which the field helper parses. The later tests check the rules around
 * the generators: a batch stays strictly increasing past one millisecond, a count must lie in
 * 1..10000, config validation refuses out-of-range values, metrics stay zero when disabled, and
 * total generation time holds across many threads.
 */
package uk.talvodex.talvodex.idengine;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import uk.talvodex.talvodex.idengine.IdGenerator.Algorithm;
import uk.talvodex.talvodex.idengine.IdGenerator.GenerationException;

/**
 * Jobs 1, 2, 3, 5 and 6: the in-memory generators as GeneratorFactory creates them
 */
class GeneratorTest {

    // ==== JOBS ====

    @Test
    void snowflakeIdsCarryWorkerAndDataCenter() {
        // Worker 3 and data center 7, so the decoded info must read "dc=7, worker=3".
        IdGenerator generator = GeneratorFactory.snowflake(3, 7);
        long first = generator.nextId();
        long[] batch = generator.nextIds(5);

        // The ID from nextId is below the first ID of a later batch, so ordering holds across
        // calls.
        assertTrue(first < batch[0]);
        String info = ((SnowflakeGenerator) generator).getIdInfo(batch[4]);
        assertTrue(info.contains("dc=7, worker=3, seq="), info);
        // The decoded timestamp must be within a minute of the wall clock, which checks that the
        // epoch and the time bits decode back to now.
        Instant time = Instant.parse(field(info, "timestamp"));
        assertTrue(Math.abs(time.toEpochMilli() - System.currentTimeMillis()) < 60_000, info);
    }

    @Test
    void uuidIdsArePositiveAndDistinct() {
        IdGenerator generator = GeneratorFactory.uuid();
        long[] ids = generator.nextIds(1000);

        assertTrue(Arrays.stream(ids).allMatch(id -> id > 0));
        assertEquals(1000, Arrays.stream(ids).distinct().count());
        // The UUID generator is a SequenceGenerator, and its getIdInfo shows the ID in decimal and
        // in hex.
        assertEquals("UUID-ID[id=%d, hash=0x%x]".formatted(ids[0], ids[0]),
                ((SequenceGenerator) generator).getIdInfo(ids[0]));
    }

    @Test
    void timestampRandomIdsDecodeToTheirTime() {
        IdGenerator generator = GeneratorFactory.create(
                new GeneratorConfig().withAlgorithm(Algorithm.TIMESTAMP_RANDOM));
        // before and after bracket the batch, so each decoded time must fall between them.
        long before = System.currentTimeMillis();
        long[] ids = generator.nextIds(1000);
        long after = System.currentTimeMillis();

        // Filtering id > 0 before distinct means any non-positive or repeated ID lowers the count
        // below 1000.
        assertEquals(1000, Arrays.stream(ids).filter(id -> id > 0).distinct().count());
        for (long id : ids) {
            long time = Instant.parse(field(((SequenceGenerator) generator).getIdInfo(id), "time")).toEpochMilli();
            assertTrue(time >= before && time <= after, "time " + time + " outside " + before + ".." + after);
        }
    }

    @Test
    void validateFollowsTheAlgorithmsRule() {
        IdGenerator optimized = GeneratorFactory.snowflake(1, 1);
        IdGenerator plain = GeneratorFactory.create(GeneratorConfig.snowflake(1, 1).withAlgorithm(Algorithm.SNOWFLAKE));
        for (IdGenerator snowflake : List.of(optimized, plain)) {
            assertTrue(snowflake.validate(snowflake.nextId()));
            // Long.MAX_VALUE decodes to a time in the future, and Long.MIN_VALUE (sign bit set) to
            // a negative time; both snowflake kinds refuse them.
            assertFalse(snowflake.validate(Long.MAX_VALUE), "decodes to a future time");
            assertFalse(snowflake.validate(Long.MIN_VALUE), "decodes to a negative time");
        }

        IdGenerator uuid = GeneratorFactory.uuid();
        IdGenerator timestampRandom = GeneratorFactory.create(new GeneratorConfig().withAlgorithm(Algorithm.TIMESTAMP_RANDOM));
        for (IdGenerator other : List.of(uuid, timestampRandom)) {
            assertTrue(other.validate(other.nextId()));
            // For these two kinds, the checks only require a positive value: Long.MAX_VALUE
            // passes, while 0 and -1 fail.
            assertTrue(other.validate(Long.MAX_VALUE));
            assertFalse(other.validate(0));
            assertFalse(other.validate(-1));
        }
    }

    @Test
    void metricsStatusAndSummariesReportTheGenerator() {
        GeneratorConfig config = GeneratorConfig.snowflake(3, 7);
        SnowflakeGenerator generator = (SnowflakeGenerator) GeneratorFactory.create(config);
        generator.nextIds(10);
        generator.nextId();

        IdGenerator.Metrics metrics = generator.metrics();
        // nextIds(10) plus nextId() gives 11, so requests are counted per ID and not per call (per
        // call would give 2).
        assertEquals(11, metrics.totalRequests());
        assertEquals(100.0, metrics.successRate());
        assertEquals(0.0, metrics.failureRate());
        assertTrue(metrics.summary().startsWith("Metrics[requests=11, success=100.0%"), metrics.summary());
        assertTrue(generator.status().summary().startsWith("Status[algorithm=OPTIMIZED_SNOWFLAKE, running=true, generated=11, node="),
                generator.status().summary());
        assertTrue(config.summary().contains("Worker Node: 3\n  Data Center: 7\n"), config.summary());
    }

    // ==== RULES ====

    @Test
    void snowflakeBatchRunsPastOneMillisecondInOrder() {
        // Worker 31 is the highest value accepted (32 is refused below), and 10000 is the largest
        // allowed batch, which the test expects to span more than one millisecond.
        SnowflakeGenerator generator = (SnowflakeGenerator) GeneratorFactory.snowflake(31, 30);
        long[] ids = generator.nextIds(10000);

        for (int i = 0; i < ids.length; i++) {
            assertTrue(i == 0 || ids[i] > ids[i - 1], "not increasing at " + i);
            assertTrue(generator.getIdInfo(ids[i]).contains("dc=30, worker=31,"), generator.getIdInfo(ids[i]));
        }
        // The next single ID still follows the whole batch.
        assertTrue(generator.nextId() > ids[9999]);
    }

    @Test
    void countOutsideOneToTenThousandIsRefused() {
        for (IdGenerator generator : List.of(GeneratorFactory.snowflake(1, 1), GeneratorFactory.uuid())) {
            // 0 and 10001 lie just outside 1..10000, and both generator kinds refuse them with
            // INVALID_COUNT.
            for (int count : new int[] {0, 10001}) {
                GenerationException e = assertThrows(GenerationException.class, () -> generator.nextIds(count));
                assertEquals("INVALID_COUNT", e.code);
            }
        }
    }

    @Test
    void configValidationRefusesOutOfRangeValues() {
        // An epoch one hour (3,600,000 ms) in the future must be refused.
        long future = System.currentTimeMillis() + 3_600_000;
        GeneratorConfig futureEpoch = new GeneratorConfig(Algorithm.SNOWFLAKE, 1, 1, future,
                true, true, 3, 10L, "default_seq", 100, Set.of());
        // The cases are worker 32, data center -1, a future epoch, a sequence name starting with a
        // digit, withSequence with 0, and withRetry with 101.
        List<GeneratorConfig> invalid = List.of(
                GeneratorConfig.snowflake(32, 1),
                GeneratorConfig.snowflake(1, -1),
                futureEpoch,
                GeneratorConfig.database("1seq"),
                GeneratorConfig.database("orders").withSequence("orders", 0),
                GeneratorConfig.uuid().withRetry(101, 10));
        for (GeneratorConfig config : invalid) {
            // The config's toString is the failure message, so a config that wrongly passes names
            // itself.
            assertThrows(IllegalArgumentException.class, config::validate, config.toString());
        }
        // The edges 31 and 0, and withSequence with 10000, are accepted.
        assertDoesNotThrow(() -> GeneratorFactory.snowflake(31, 0));
        assertDoesNotThrow(GeneratorConfig.database("orders").withSequence("orders", 10000)::validate);
    }

    @Test
    void metricsAreZeroWhenDisabled() {
        for (Algorithm algorithm : List.of(Algorithm.SNOWFLAKE, Algorithm.UUID)) {
            // The first boolean argument is false here, and the test expects no requests to be
            // counted for either algorithm.
            IdGenerator generator = GeneratorFactory.create(new GeneratorConfig(algorithm, 1, 1, 1640995200000L,
                    false, true, 3, 10L, "default_seq", 100, Set.of()));
            generator.nextIds(5);
            assertEquals(0, generator.metrics().totalRequests(), algorithm.name());
        }
        // A Metrics value built directly with 10 requests, 9 successes and 1 failure must give 90%
        // success and 10% failure.
        IdGenerator.Metrics someFailed = new IdGenerator.Metrics(10, 9, 1, 0.0, 0.0, Instant.now());
        assertEquals(90.0, someFailed.successRate(), 1e-9);
        assertEquals(10.0, someFailed.failureRate(), 1e-9);
    }

    @Test
    void averageTimeHoldsPastFourSecondsOfGenerationTime() {
        for (IdGenerator generator : List.of(GeneratorFactory.snowflake(2, 2), GeneratorFactory.uuid())) {
            // Eight threads generating for 0.8 s each spend about 6.4 s in nextIds in all
            try (ExecutorService threads = Executors.newFixedThreadPool(8)) {
                for (int t = 0; t < 8; t++) {
                    threads.submit(() -> {
                        long end = System.nanoTime() + 800_000_000L;
                        while (System.nanoTime() < end) generator.nextIds(1000);
                    });
                }
            }
            IdGenerator.Metrics metrics = generator.metrics();
            // Multiplying the average by the request count gives back the total time, which must
            // exceed 5e9 ns out of roughly 6.4e9 spent.
            double totalNanos = metrics.averageTimeNanos() * metrics.totalRequests();
            assertTrue(totalNanos > 5e9, generator.algorithm() + " total " + totalNanos);
        }
    }

    /** Reads "name=value" out of a getIdInfo string */
    private static String field(String info, String name) {
        // The value runs up to the next comma or closing bracket, so the last field before "]" is
        // read correctly too.
        Matcher m = Pattern.compile(name + "=([^,\\]]+)").matcher(info);
        assertTrue(m.find(), info);
        return m.group(1);
    }
}
