/*
 * Checks that EntityIdGenerator, registered as a JPA entity listener, fills an unset @Id field
 * when entities are persisted into an in-memory H2 database. One EntityManagerFactory is built
 * once for the class from four entity classes and is closed after all tests, along with the static
 * state of GeneratorFactory and EntityIdGenerator. The first test persists boxed, primitive,
 * inherited and preset IDs and reads them back. The second test expects an Integer ID to make the
 * persist fail.
 */
package uk.talvodex.talvodex.idengine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PersistenceConfiguration;

/**
 * Job 8: EntityIdGenerator run by its host, Hibernate ORM, on persist into H2
 */
class EntityIdGeneratorTest {

    // ==== ENTITIES, AS A USER WOULD WRITE THEM ====

    @Entity
    @EntityListeners(EntityIdGenerator.class)
    static class Customer {
        /**
         * A boxed Long starts as null, and the test expects the listener to replace it with a
         * generated value.
         */
        @Id Long id;
        String name;
    }

    @MappedSuperclass
    abstract static class OrderBase {
        @Id Long orderId;
    }

    @Entity
    @EntityListeners(EntityIdGenerator.class)
    static class Purchase extends OrderBase {
        String item;
    }

    /**
     * A primitive long starts at 0, and the test expects that 0 to be replaced
     * (assertNotEquals(0L, invoice.id)).
     */
    @Entity
    @EntityListeners(EntityIdGenerator.class)
    static class Invoice {
        @Id long id;
    }

    /**
     * An Integer ID is expected to be too narrow for a generated value, so persisting a Ticket
     * must fail.
     */
    @Entity
    @EntityListeners(EntityIdGenerator.class)
    static class Ticket {
        @Id Integer id;
    }

    private static EntityManagerFactory factory;

    @BeforeAll
    static void startHibernate() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its connections close, so the
        // second transaction reads what the first wrote; drop-and-create builds the tables for the
        // four classes at start.
        factory = new PersistenceConfiguration("entities")
                .managedClass(Customer.class)
                .managedClass(Purchase.class)
                .managedClass(Invoice.class)
                .managedClass(Ticket.class)
                .property(PersistenceConfiguration.JDBC_URL, "jdbc:h2:mem:entities;DB_CLOSE_DELAY=-1")
                .property(PersistenceConfiguration.SCHEMAGEN_DATABASE_ACTION, "drop-and-create")
                .createEntityManagerFactory();
    }

    @AfterAll
    static void stopHibernate() {
        factory.close();
        // Both calls are static, so their state would otherwise carry over into other test classes
        // in the same JVM.
        GeneratorFactory.shutdown();
        EntityIdGenerator.clearCache();
    }

    @Test
    void persistFillsMissingIdsFromTheDefaultGenerator() {
        Customer first = new Customer();
        Customer second = new Customer();
        Customer preset = new Customer();
        preset.id = 42L;
        Purchase purchase = new Purchase();
        Invoice invoice = new Invoice();
        factory.runInTransaction(em -> {
            em.persist(invoice);
            em.persist(first);
            em.persist(second);
            em.persist(preset);
            em.persist(purchase);
        });

        // Two entities persisted back to back must get different IDs.
        assertNotEquals(first.id, second.id);
        assertNotEquals(0L, invoice.id);
        // Each generated ID must pass the default generator's validate, which ties these IDs to
        // GeneratorFactory.getDefault().
        for (long id : new long[] {first.id, second.id, purchase.orderId, invoice.id}) {
            assertTrue(GeneratorFactory.getDefault().validate(id), "invalid id " + id);
        }
        // A preset ID is kept and not overwritten.
        assertEquals(42L, preset.id);
        // A separate transaction finds each row by its ID, which proves the rows were stored under
        // the generated IDs.
        factory.runInTransaction(em -> {
            assertNotNull(em.find(Customer.class, first.id));
            assertNotNull(em.find(Customer.class, second.id));
            assertNotNull(em.find(Customer.class, 42L));
            assertNotNull(em.find(Purchase.class, purchase.orderId));
            assertNotNull(em.find(Invoice.class, invoice.id));
        });
        assertEquals("Customer[id=42, field=id]", EntityIdGenerator.getEntityInfo(preset));
        assertEquals("Purchase[id=%d, field=orderId]".formatted(purchase.orderId), EntityIdGenerator.getEntityInfo(purchase));
        // An object with no @Id field gets the "No ID Field" form instead of an exception.
        assertEquals("Object[No ID Field]", EntityIdGenerator.getEntityInfo(new Object()));
    }

    @Test
    void integerIdThatCannotHoldTheIdFailsThePersist() {
        Ticket ticket = new Ticket();
        // The failure comes out of runInTransaction as IllegalStateException, and its message is
        // checked for the range text.
        Exception e = assertThrows(IllegalStateException.class, () -> factory.runInTransaction(em -> em.persist(ticket)));
        // The field stays null, so a failed check assigns nothing.
        assertNull(ticket.id);
        assertTrue(e.getMessage().contains("Exceeds Integer Range"), e.getMessage());
    }
}
