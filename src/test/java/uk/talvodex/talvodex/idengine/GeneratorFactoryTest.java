/*
 * Checks GeneratorFactory's static registry, which creates named generators once per name, creates
 * a default on first use, lets the default be replaced, reports status and metrics, and removes or
 * shuts down generators. The registry and the data source are static, so @AfterEach shuts the
 * factory down and clears the data source before the next test. The second test expects a database
 * generator without a data source to fail with DATASOURCE_NULL, and a blank name to be refused.
 */
package uk.talvodex.talvodex.idengine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uk.talvodex.talvodex.idengine.IdGenerator.Algorithm;
import uk.talvodex.talvodex.idengine.IdGenerator.GenerationException;

/**
 * Job 7: named and default generators kept by GeneratorFactory
 */
class GeneratorFactoryTest {

    @AfterEach
    void cleanFactory() {
        GeneratorFactory.shutdown();
        GeneratorFactory.setDataSource(null);
    }

    @Test
    void namedAndDefaultGeneratorsAreManaged() {
        IdGenerator orders = GeneratorFactory.getOrCreate("orders", GeneratorConfig.snowflake(2, 3));
        IdGenerator users = GeneratorFactory.getOrCreate("users", GeneratorConfig.uuid());
        // A second getOrCreate with a different config returns the existing generator, so the
        // config is ignored once the name is taken.
        assertSame(orders, GeneratorFactory.getOrCreate("orders", GeneratorConfig.uuid()));
        assertSame(users, GeneratorFactory.get("users"));
        // One request on users makes the metrics report show requests=1 for users and requests=0
        // for orders.
        users.nextId();

        // With no default set, the default is OPTIMIZED_SNOWFLAKE, and each call returns the same
        // instance.
        assertEquals(Algorithm.OPTIMIZED_SNOWFLAKE, GeneratorFactory.getDefault().algorithm());
        assertSame(GeneratorFactory.getDefault(), GeneratorFactory.getDefault());
        assertTrue(GeneratorFactory.healthCheck());
        GeneratorFactory.setDefault(GeneratorConfig.uuid());
        assertEquals(Algorithm.UUID, GeneratorFactory.getDefault().algorithm());

        String status = GeneratorFactory.status();
        assertTrue(status.contains("Default Generator: UUID Algorithm"), status);
        // The count is 2, so the default is not counted among the named generators.
        assertTrue(status.contains("Named Generator Count: 2"), status);
        assertTrue(status.contains("orders") && status.contains("users"), status);
        String report = GeneratorFactory.metricsReport();
        assertTrue(report.contains("Default Generator:"), report);
        assertTrue(report.contains("users: Metrics[requests=1,"), report);
        assertTrue(report.contains("orders: Metrics[requests=0,"), report);

        // remove hands back the instance it took out.
        assertSame(users, GeneratorFactory.remove("users"));
        assertNull(GeneratorFactory.get("users"));
        // shutdown clears the named generators and the default together, as the "Not Set" and
        // "None" checks show.
        GeneratorFactory.shutdown();
        assertNull(GeneratorFactory.get("orders"));
        assertTrue(GeneratorFactory.status().contains("Default Generator: Not Set"), GeneratorFactory.status());
        assertTrue(GeneratorFactory.status().contains("Generator List: None"), GeneratorFactory.status());
    }

    @Test
    void databaseGeneratorNeedsADataSource() {
        // The @AfterEach reset leaves no data source set, so creating a database generator fails
        // with the DATASOURCE_NULL code.
        GenerationException e = assertThrows(GenerationException.class,
                () -> GeneratorFactory.create(GeneratorConfig.database("orders")));
        assertEquals("DATASOURCE_NULL", e.code);
        // A name of only whitespace is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GeneratorFactory.getOrCreate(" ", GeneratorConfig.uuid()));
    }
}
