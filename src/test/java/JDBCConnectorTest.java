/*
 * Checks the JDBCConnector wrapper against live PostgreSQL, MariaDB and ClickHouse servers. Each
 * test opens a connector through connect, runs SQL with query and steps through rows with
 * fetch_next. It then reads columns by zero-based index and checks metadata, null handling through
 * wasNull, timestamp and date conversion to epoch seconds, and the per-connector log file.
 * Connectors are closed at the end of each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import org.junit.jupiter.api.Test;

/** Runs against the servers that scripts/start-databases.sh starts, in a JVM set to UTC. */
class JDBCConnectorTest {
    static final String POSTGRES = "jdbc:postgresql://localhost:5432/test";
    static final String MARIADB = "jdbc:mysql://localhost:3306/test";
    static final String CLICKHOUSE = "jdbc:clickhouse://localhost:8123/default?compress=false";

    static JDBCConnector connect(String url) throws Throwable {
        JDBCConnector connector = new JDBCConnector();
        if (url.equals(POSTGRES)) {
            connector.connect(url, "postgres", "");
        } else if (url.equals(MARIADB)) {
            // For MariaDB the user name travels in the URL query string, so the login and password
            // arguments stay empty.
            connector.connect(url + "?user=root", "", "");
        } else {
            connector.connect(url, "", "");
        }
        return connector;
    }

    /** Connects, runs the query and moves to its first row. */
    static JDBCConnector firstRow(String url, String sql) throws Throwable {
        JDBCConnector connector = connect(url);
        // A limit of 0 does not cap the rows, since readsRowValues reads two rows after passing 0.
        connector.query(sql, 0);
        // Fails the test when the query yields no row, so callers may read columns straight away.
        assertTrue(connector.fetch_next());
        return connector;
    }

    static int countRows(JDBCConnector connector) throws Throwable {
        int rows = 0;
        while (connector.fetch_next()) {
            rows++;
        }
        return rows;
    }

    @Test
    void createLoadsAllDrivers() throws Exception {
        JDBCConnector connector = new JDBCConnector();
        // The constructor alone writes /tmp/jvm.logger.<uuid>, which must report success and no
        // class-loading error.
        String log = Files.readString(Path.of("/tmp/jvm.logger." + connector.uuid));
        assertTrue(log.contains("INFO: Ok"), log);
        assertFalse(log.contains("Classes loading error"), log);
    }

    @Test
    void connectNamesTheDatabase() throws Throwable {
        JDBCConnector postgres = new JDBCConnector();
        // getDatabaseName is empty before connect and again after closeConnection.
        assertEquals("", postgres.getDatabaseName());
        assertEquals(0, postgres.connect(POSTGRES, "postgres", ""));
        assertEquals("PostgreSQL", postgres.getDatabaseName());
        postgres.closeConnection();
        assertEquals("", postgres.getDatabaseName());

        JDBCConnector mariadb = connect(MARIADB);
        assertEquals("MySQL", mariadb.getDatabaseName());
        mariadb.closeConnection();
        JDBCConnector clickhouse = connect(CLICKHOUSE);
        assertEquals("ClickHouse", clickhouse.getDatabaseName());
        clickhouse.closeConnection();

        // An unknown JDBC subprotocol makes connect throw rather than return a status.
        assertThrows(Exception.class, () -> new JDBCConnector().connect("jdbc:nosuchdb://localhost/test", "", ""));
    }

    @Test
    void queryKeepsTheRowLimit() throws Throwable {
        JDBCConnector postgres = connect(POSTGRES);
        postgres.setFetchSize(2);
        // query returns 0 when a result set exists; a limit of 3 over ten rows with fetch size 2
        // still yields exactly 3, so the limit holds across fetch batches.
        assertEquals(0, postgres.query("select generate_series(1, 10)", 3));
        assertEquals(3, countRows(postgres));
        assertThrows(Exception.class, () -> postgres.query("select from nowhere_at_all", 0));
        postgres.closeConnection();

        JDBCConnector mariadb = connect(MARIADB);
        mariadb.setFetchSize(2);
        assertEquals(0, mariadb.query("select seq from seq_1_to_10", 3));
        assertEquals(3, countRows(mariadb));
        // A statement without a result set returns -1 instead of throwing.
        assertEquals(-1, mariadb.query("set @unused = 1", 0));
        assertThrows(Exception.class, () -> mariadb.query("selekt 1", 0));
        mariadb.closeConnection();
    }

    @Test
    void describesColumns() throws Throwable {
        JDBCConnector mariadb = connect(MARIADB);
        // Columns are indexed from 0, so "u" is index 1 and the decimal is index 2 with precision
        // 6.
        mariadb.query("select cast(-1 as signed) as s, cast(2 as unsigned) as u, cast(1.5 as decimal(6,2)) as d", 0);
        assertEquals(3, mariadb.getColumnCount());
        assertEquals("u", mariadb.getColumnName(1));
        assertEquals(Types.DECIMAL, mariadb.getColumnType(2));
        assertEquals("DECIMAL", mariadb.getColumnTypeName(2));
        assertEquals(6, mariadb.getColumnPrecision(2));
        assertTrue(mariadb.isSigned(0));
        assertFalse(mariadb.isSigned(1));
        // An index past the last column returns this text instead of throwing.
        assertEquals("Column is not found", mariadb.getColumnName(3));
        mariadb.closeConnection();
    }

    @Test
    void readsRowValues() throws Throwable {
        JDBCConnector postgres = connect(POSTGRES);
        // i * 10000000000 exceeds the int range and needs getLong; i / 4.0 gives 0.25 and then
        // 0.5.
        postgres.query("select i, i * 10000000000 as big, i / 4.0 as half, 'row ' || i as name, null::int as nothing"
                + " from generate_series(1, 2) as i", 0);
        for (int i = 1; postgres.fetch_next(); i++) {
            assertEquals(i, postgres.getInt(0));
            assertEquals(i * 10000000000L, postgres.getLong(1));
            assertEquals(i / 4.0, postgres.getDouble(2));
            assertEquals("row " + i, postgres.getString(3));
            // wasNull reflects the last getter, here the non-null column 3.
            assertFalse(postgres.wasNull());
            // A SQL null reads as "" from getString and as 0 or 0.0 from the numeric getters, each
            // setting wasNull.
            assertEquals("", postgres.getString(4));
            assertTrue(postgres.wasNull());
            assertEquals(0, postgres.getInt(4));
            assertEquals(0, postgres.getLong(4));
            assertEquals(0.0, postgres.getDouble(4));
            assertTrue(postgres.wasNull());
        }
        postgres.closeConnection();

        JDBCConnector mariadb = firstRow(MARIADB, "select concat('a', char(0), 'b')");
        // The zero character between 'a' and 'b' is dropped by getString.
        assertEquals("ab", mariadb.getString(0));
        mariadb.closeConnection();
    }

    @Test
    void readsTimestampsByDatabase() throws Throwable {
        JDBCConnector postgres = firstRow(POSTGRES, "select timestamptz '2020-01-02 03:04:05+01', timestamp '2020-01-02 03:04:05',"
                + " time '01:00:00', null::timestamp, 1");
        // 03:04:05 at +01 is 02:04:05 UTC, 1577930645; the zoneless timestamp is read as UTC, 3600
        // more, and the time alone is 3600 seconds past midnight.
        assertEquals(1577930645, postgres.getTimestamp(0));
        assertEquals(1577934245, postgres.getTimestamp(1));
        assertEquals(3600, postgres.getTimestamp(2));
        assertEquals(0, postgres.getTimestamp(3));
        assertTrue(postgres.wasNull());
        // Column 4 is an integer, and getTimestamp throws on it.
        assertThrows(Exception.class, () -> postgres.getTimestamp(4));
        postgres.closeConnection();

        JDBCConnector mariadb = firstRow(MARIADB, "select cast('2020-01-02 03:04:05' as datetime)");
        assertEquals(1577934245, mariadb.getTimestamp(0));
        mariadb.closeConnection();

        JDBCConnector clickhouse = firstRow(CLICKHOUSE, "select toDateTime('2020-01-02 03:04:05', 'Asia/Tokyo')");
        // Tokyo is UTC+9, so 1577934245 - 32400 = 1577901845.
        assertEquals(1577901845, clickhouse.getTimestamp(0));
        clickhouse.closeConnection();
    }

    @Test
    void readsDatesByDatabase() throws Throwable {
        JDBCConnector postgres = firstRow(POSTGRES, "select date '1970-01-02', 'x'");
        // One day after the epoch is 86400 seconds; a text column makes getDate throw.
        assertEquals(86400, postgres.getDate(0));
        assertThrows(Exception.class, () -> postgres.getDate(1));
        postgres.closeConnection();

        JDBCConnector mariadb = firstRow(MARIADB, "select date '1970-01-02'");
        assertEquals(86400, mariadb.getDate(0));
        mariadb.closeConnection();

        JDBCConnector clickhouse = firstRow(CLICKHOUSE, "select toDate('1970-01-02')");
        assertEquals(86400, clickhouse.getDate(0));
        clickhouse.closeConnection();
    }

    @Test
    void closesTheConnection() throws Throwable {
        JDBCConnector postgres = firstRow(POSTGRES, "select 1");
        assertTrue(postgres.closeConnection());
        // After closeConnection returns true, fetch_next throws.
        assertThrows(Exception.class, postgres::fetch_next);
        String log = "/tmp/jvm.logger." + postgres.uuid;
        assertTrue(Files.readString(Path.of(log)).contains("is closed"));
        // A leftover .lck file beside the log would mean the log file is still held open.
        assertFalse(Files.exists(Path.of(log + ".lck")), "the log file is still open");
    }
}
