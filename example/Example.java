package example;

import java.util.Arrays;

import uk.talvodex.talvodex.idengine.GeneratorConfig;
import uk.talvodex.talvodex.idengine.GeneratorFactory;
import uk.talvodex.talvodex.idengine.IdGenerator;
import uk.talvodex.talvodex.idengine.SnowflakeGenerator;

/**
 * Creates generators through GeneratorFactory, prints a few IDs from each, decodes one and prints the
 * factory status. Run after the build: java -cp target/classes example/Example.java
 */
public class Example {
    public static void main(String[] args) {
        IdGenerator snowflake = GeneratorFactory.snowflake(1, 2);
        IdGenerator uuid = GeneratorFactory.uuid();
        IdGenerator timestampRandom = GeneratorFactory.create(
                new GeneratorConfig().withAlgorithm(IdGenerator.Algorithm.TIMESTAMP_RANDOM));

        System.out.println("Snowflake:        " + Arrays.toString(snowflake.nextIds(3)));
        System.out.println("UUID:             " + Arrays.toString(uuid.nextIds(3)));
        System.out.println("Timestamp-random: " + Arrays.toString(timestampRandom.nextIds(3)));

        long id = snowflake.nextId();
        System.out.print(((SnowflakeGenerator) snowflake).getIdInfo(id));
        System.out.print(GeneratorFactory.status());
    }
}
