/*
 * Runs database-backed generators against the schema files under /schema on the classpath, with
 * one test for each database branch. PostgreSQL and MySQL connect at URLs given by system
 * properties, Oracle goes through an H2 database in Oracle mode whose connections report the
 * product name "Oracle", and other databases use plain H2. Each test applies a schema, draws 20
 * IDs through GeneratorFactory.database and checks them against sequence state read straight from
 * the database. @AfterEach resets the static factory. The last test expects DATABASE_ERROR when
 * the table is missing.
 */
package uk.talvodex.talvodex.idengine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.mysql.cj.jdbc.MysqlDataSource;

import oracle.OracleStandInDataSource;
import uk.talvodex.talvodex.idengine.IdGenerator.GenerationException;

/**
 * Job 4: database-sequence IDs from each branch of SequenceGenerator, against the shipped schema files.
 * Connection settings are system properties whose defaults point at this machine.
 */
class SequenceDatabaseTest {

    @AfterEach
    void cleanFactory() {
        GeneratorFactory.shutdown();
        GeneratorFactory.setDataSource(null);
    }

    @Test
    void postgresqlIdsAreValuesOfTheSequence() throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        // The defaults point at localhost and can be changed with -D system properties.
        dataSource.setUrl(System.getProperty("idengine.test.postgresql.url", "jdbc:postgresql://localhost:5432/test"));
        dataSource.setUser(System.getProperty("idengine.test.postgresql.user", "postgres"));
        applySchema(dataSource, "postgresql.sql");
        // This read takes one value from the sequence, so every ID the generator draws afterwards
        // must be greater.
        long before = queryLong(dataSource, "SELECT nextval('default_seq_seq')");

        long[] ids = GeneratorFactory.database("default_seq", dataSource).nextIds(20);

        long after = queryLong(dataSource, "SELECT nextval('default_seq_seq')");
        assertDistinctWithin(ids, before, after);
    }

    @Test
    void mysqlIdsAreKeysOfRowsCarryingTheSequenceName() throws Exception {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setUrl(System.getProperty("idengine.test.mysql.url", "jdbc:mysql://localhost:3306/test"));
        dataSource.setUser(System.getProperty("idengine.test.mysql.user", "root"));
        dataSource.setPassword(System.getProperty("idengine.test.mysql.password", ""));
        applySchema(dataSource, "mysql.sql");

        // For MySQL, the test checks that each ID is the key of a row in id_sequence_table whose
        // sequence_name is default_seq, and reads no sequence value.
        long[] ids = GeneratorFactory.database("default_seq", dataSource).nextIds(20);

        assertEquals(20, Arrays.stream(ids).distinct().count());
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT sequence_name FROM id_sequence_table WHERE id = ?")) {
            for (long id : ids) {
                stmt.setLong(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    assertTrue(rs.next(), "no row with key " + id);
                    assertEquals("default_seq", rs.getString(1));
                }
            }
        }
    }

    @Test
    void oracleIdsAreValuesOfTheSequence() throws Exception {
        // nanoTime gives each run a fresh database name, because DB_CLOSE_DELAY=-1 keeps a named
        // in-memory database until the JVM exits.
        DataSource dataSource = new OracleStandInDataSource("oracle_" + System.nanoTime());
        applySchema(dataSource, "oracle.sql");

        IdGenerator generator = GeneratorFactory.database("default_seq", dataSource);
        long[] ids = generator.nextIds(20);

        // The sequence starts fresh, so 0 is the lower bound and one NEXTVAL read after the batch
        // is the upper bound.
        assertDistinctWithin(ids, 0, queryLong(dataSource, "SELECT default_seq_seq.NEXTVAL FROM dual"));
        assertTrue(generator.validate(ids[0]));
    }

    @Test
    void otherDatabaseIdsAreRegisteredNextValuesInTurn() throws Exception {
        DataSource dataSource = h2("other_" + System.nanoTime());
        applySchema(dataSource, "other.sql");
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            // next_value is set to 4242 so the IDs can be told apart from the schema's starting
            // value; the lower bound 4241 still allows 4242 itself.
            stmt.executeUpdate("UPDATE sequence_registry SET next_value = 4242 WHERE name = 'default_seq'");
        }

        long[] ids = GeneratorFactory.database("default_seq", dataSource).nextIds(20);

        long after = queryLong(dataSource, "SELECT next_value FROM sequence_registry WHERE name = 'default_seq'");
        assertDistinctWithin(ids, 4241, after);
    }

    @Test
    void missingTableGivesDatabaseError() {
        // No schema is applied here, so the generator's first query finds no table.
        DataSource dataSource = h2("empty_" + System.nanoTime());
        IdGenerator generator = GeneratorFactory.database("default_seq", dataSource);
        GenerationException e = assertThrows(GenerationException.class, generator::nextId);
        assertEquals("DATABASE_ERROR", e.code);
    }

    // ==== HELPERS ====

    private static DataSource h2(String name) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the database after applySchema's connection closes; without it
        // the schema would be gone before the generator connects.
        dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        return dataSource;
    }

    /** Runs the statements of a schema file shipped with the main code */
    private static void applySchema(DataSource dataSource, String file) throws SQLException, IOException {
        String sql;
        try (InputStream in = SequenceDatabaseTest.class.getResourceAsStream("/schema/" + file)) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            // Whole-line "--" comments are removed and the text is split at each ';', so schema
            // files may use a semicolon only to end a statement.
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                // Blank pieces, such as the one after the final ';', are skipped.
                if (!statement.isBlank()) stmt.execute(statement);
            }
        }
    }

    private static long queryLong(DataSource dataSource, String sql) throws SQLException {
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // The query must return a row, so a missing row fails the assertion instead of
            // returning a value.
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }

    /** The IDs are distinct values that the sequence handed out between two reads of it */
    private static void assertDistinctWithin(long[] ids, long before, long after) {
        // Both reads of the sequence took values themselves, so a valid ID lies strictly between
        // them and never equals either bound.
        assertEquals(ids.length, Arrays.stream(ids).distinct().count());
        for (long id : ids) {
            assertTrue(id > before && id < after, id + " outside " + before + ".." + after);
        }
    }
}
