package oracle;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * STAND-IN for an Oracle database, which can't be had here; used by the tests only.
 * A DataSource over an H2 in-memory database in Oracle mode (MODE=Oracle) whose connections report
 * the database product name "Oracle". H2 does all the sequence work.
 */
public final class OracleStandInDataSource implements DataSource {

    /** The H2 database in Oracle mode */
    private final JdbcDataSource h2 = new JdbcDataSource();

    /**
     * @param databaseName Name of the in-memory database, kept until the JVM exits
     */
    public OracleStandInDataSource(String databaseName) {
        h2.setURL("jdbc:h2:mem:%s;MODE=Oracle;DB_CLOSE_DELAY=-1".formatted(databaseName));
    }

    @Override
    public Connection getConnection() throws SQLException {
        return oracleView(Connection.class, h2.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return oracleView(Connection.class, h2.getConnection(username, password));
    }

    /**
     * Wraps a connection, and the metadata it hands out, so that the product name reads "Oracle"
     */
    private static <T> T oracleView(Class<T> type, T target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                if (method.getName().equals("getDatabaseProductName")) return "Oracle";
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return result instanceof DatabaseMetaData metaData
                    ? oracleView(DatabaseMetaData.class, metaData) : result;
            }));
    }

    // ==== PLAIN DELEGATION ====

    @Override
    public PrintWriter getLogWriter() {
        return h2.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        h2.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        h2.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return h2.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() {
        return h2.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return h2.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return h2.isWrapperFor(iface);
    }
}
