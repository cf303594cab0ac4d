/*
 * Wraps one JDBC connection for a caller that reads query results cell by cell, using zero-based
 * column indexes that each method shifts to JDBC's one-based ones. The expected order is:
 * construct (per-instance log file, driver loading), connect, query, then loop fetch_next with the
 * typed getters, and finally closeConnection. All methods share the connection, the current
 * statement, the result set with its metadata, and a per-column calendar map, and each query
 * replaces them. Behaviour branches on the database product name reported by the driver. Dates and
 * times come back as epoch seconds, and SQL NULL becomes 0, 0.0 or "", with wasNull telling NULL
 * apart.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDBCConnector {
    /**
     * Random per instance; it names both the logger and the log file, so two connectors never
     * write to the same log.
     */
    UUID uuid = UUID.randomUUID();

    private Connection connection = null;
    private PreparedStatement statement = null;
    private Statement postgresStatement = null;
    private ResultSet result = null;
    private ResultSetMetaData meta;
    /**
     * Applied to the statement on each query call, so setFetchSize only affects queries started
     * after it.
     */
    private int fetchRowCount = 20480;

    private final Logger logger = Logger.getLogger("JDBCConnector logger." + uuid.toString());
    private FileHandler handler = null;
    /**
     * Keyed by one-based column index and rebuilt on every query; it only holds entries for
     * ClickHouse DateTime64 columns.
     */
    private TreeMap<Integer, Calendar> columnsCalendars;

    public JDBCConnector() {
        try {
            // If creating the file fails, the next three lines are skipped: the handler stays
            // null, and the logger keeps writing to its parent handlers.
            handler = new FileHandler("/tmp/jvm.logger." + uuid.toString());

            logger.addHandler(handler);
            logger.setUseParentHandlers(false);  // Do not use console
            handler.setFormatter(new SimpleFormatter());
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
        }

        logger.info("JDBCConnector initializing");
        logger.info("Try to load drivers...");
        // Loading stops at the first missing class and the constructor returns early, but the
        // object is still returned and usable with whatever drivers loaded before it.
        try{
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            Class.forName("com.vertica.jdbc.Driver");
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            Class.forName("oracle.jdbc.driver.OracleDriver");
            Class.forName("com.mysql.cj.jdbc.Driver");
            Class.forName("com.teradata.jdbc.TeraDriver");
            Class.forName("ru.yandex.clickhouse.ClickHouseDriver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Classes loading error: ", e);
            return;
        }
        logger.info("Ok");
        logger.info("JDBCConnector is ready to use");
    }

    public void setFetchSize(int rowCount) {
        this.fetchRowCount = rowCount;
    }

    /**
     * meta is only set by query, so before the first query this throws, and the error is logged
     * and rethrown.
     */
    public int getColumnCount() throws Throwable{
        try{
            return this.meta.getColumnCount();
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get column count: ", e);
            throw e;
        }
    }

    public int getColumnType(int id) throws Throwable {
        try {
            // Zero-based id 0 maps to JDBC column 1; the result is a java.sql.Types code.
            return meta.getColumnType(id + 1);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get column type: ", e);
            throw e;
        }
    }

    public String getColumnTypeName(int id) throws Throwable {
        try {
            return meta.getColumnTypeName(id + 1);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get column type name: ", e);
            throw e;
        }
    }

    public int getColumnPrecision(int id) throws Throwable {
        try {
            return meta.getPrecision(id + 1);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get column precision: ", e);
            throw e;
        }
    }

    /**
     * Unlike the other getters, this does not rethrow: any failure yields the placeholder text,
     * which a caller cannot tell apart from a real column of that name.
     */
    public String getColumnName(int id) {
        try {
            return meta.getColumnName(id + 1);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get column name: ", e);
        }
        return "Column is not found";
    }

    public int connect(String url, String login, String password) throws Throwable {
        try {
            logger.info("Trying to connect to the [" + url + "]");
            // Both values empty means credentials are expected in the URL; a null login throws,
            // and the error is logged and rethrown.
            if(login.isEmpty() && password.isEmpty()) {
                this.connection = DriverManager.getConnection(url);
            } else {
                this.connection = DriverManager.getConnection(url, login, password);
            }
            logger.info("Connection to " + this.getDatabaseName() + " with uuid [" + uuid.toString() + "] is opened");
            // For Hive this runs a query, so result and meta are already populated when connect
            // returns.
            post_connect();
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Connection error: ", e);
            throw e;
        }
    }

    /**
     * maxRows of 0 leaves the driver's limit untouched. Returns -1 when the statement produces an
     * update count instead of a result set; in that case result is not reassigned.
     */
    public int query(String text, int maxRows) throws Throwable {
        try {
            logger.info("Running query: [" + text + "]");
            // The previous query's statement is closed first, and its result set with it.
            if (statement != null) {
                statement.close();
            }
            if (postgresStatement != null) {
                postgresStatement.close();
            }

            // The PostgreSQL driver only streams rows in fetch-size batches when autocommit is
            // off. The connection stays in that mode for every later query.
            if (this.getDatabaseName().equals("PostgreSQL")) {
                this.connection.setAutoCommit(false);
                this.postgresStatement = this.connection.createStatement();
                this.postgresStatement.setFetchSize(this.fetchRowCount);
                if (maxRows != 0) {
                    postgresStatement.setMaxRows(maxRows);
                }
                this.result = this.postgresStatement.executeQuery(text);
            } else {
                this.statement = this.connection.prepareStatement(text, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                this.statement.setFetchSize(this.fetchRowCount);
                if (maxRows != 0) {
                    statement.setMaxRows(maxRows);
                }
                // execute returns false for statements without a result set, such as updates or
                // the Hive SET in hive_post_connect.
                if (!this.statement.execute()) {
                    logger.log(Level.SEVERE, "Query execution error, cannot execute statement");
                    return -1;
                }

                this.result = this.statement.getResultSet();
            }

            // The calendar map is rebuilt right after, so a calendar from an earlier query never
            // applies to a column at the same index in the new one.
            this.meta = this.result.getMetaData();
            this.columnsCalendars = new TreeMap<>();
            logger.info("Count of columns: [" + meta.getColumnCount() + "]");
            for (int i = 1; i <= this.meta.getColumnCount(); i++) {
                logger.info("Column " + i + ": [name: " + meta.getColumnName(i) + "; type: " + meta.getColumnType(i) + "; classname: " + meta.getColumnClassName(i) +  "]");
                updateColumnsCalendars(i, meta.getColumnTypeName(i));
            }
            logger.info("Query is passed");
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Query execution error: ", e);
            throw e;
        }
    }

    /**
     * Advances the shared cursor that every value getter reads; returns false once past the last
     * row.
     */
    public boolean fetch_next() throws Throwable {
        try {
            return this.result.next();
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Fetching next error: false result: ", e);
            throw e;
        }
    }

    public String getString(int id) throws Throwable {
        try {
            // Column id + 1 is read, so id 0 returns the first column.
            final String str = this.result.getString(id + 1);

            // NULL is returned as an empty string, so only wasNull distinguishes it from a real
            // empty value.
            if (this.result.wasNull())
                return "";

            // Embedded NUL characters are stripped, for example "a\0b" becomes "ab".
            return str.replace("\0", "");
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get string: ", e);
            throw e;
        }
    }

    public double getDouble(int id) throws Throwable {
        try {
            final double value = this.result.getDouble(id+1);
            // wasNull refers to the most recent read, so it must be checked right after getDouble
            // and before any other column is read.
            if(!this.result.wasNull()) {
                return value;
            }
            return 0.0;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get double: ", e);
            throw e;
        }
    }

    public int getInt(int id) throws Throwable {
        try {
            // A NULL and a stored 0 both return 0; callers check wasNull afterwards to tell them
            // apart.
            final int value = this.result.getInt(id+1);
            if(!this.result.wasNull()) {
                return value;
            }
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get int: ", e);
            throw e;
        }
    }

    public long getLong(int id) throws Throwable {
        try {
            final long value = this.result.getLong(id+1);
            if(!this.result.wasNull()) {
                return value;
            }
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get long: ", e);
            throw e;
        }
    }

    public boolean isSigned(int id) throws Throwable {
        try {
            return this.meta.isSigned(id+1);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get signed: ", e);
            throw e;
        }
    }

    /**
     * Each call asks the driver for the product name, and for ClickHouse also for the driver
     * identity, before picking a conversion. Hive reads without a calendar. The default branch
     * uses the column's calendar, which is the system time zone unless a ClickHouse DateTime64
     * zone was recorded.
     */
    public long getTimestamp(int id) throws Throwable{
        try {
            switch (this.getDatabaseName()) {
                case "PostgreSQL":
                    return getTimestampPostgreSQL(id);
                case "Apache Hive":
                    return getAsLegacyTimestamp(id, false);
                case "ClickHouse":
                    return isLegacyClickHouseDriver() ? getAsLegacyTimestamp(id, true) : getAsLocalDateTime(id);
                default:
                    return getAsLegacyTimestamp(id, true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get timestamp: ", e);
            throw e;
        }
    }

    public long getDate(int id) throws Throwable {
        try {
            switch (this.getDatabaseName()) {
                // PostgreSQL falls through to the ClickHouse case; because the legacy check
                // compares the driver name, a PostgreSQL connection normally ends up in
                // getAsLocalDate.
                case "PostgreSQL":
                case "ClickHouse":
                    return isLegacyClickHouseDriver() ? getAsLegacyDate(id) : getAsLocalDate(id);
                default:
                    return getAsLegacyDate(id);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while get date: ", e);
            throw e;
        }
    }

    /**
     * Reports NULL for the last value read by any getter; those getters map NULL to 0 or "", so
     * this is the only way to detect it.
     */
    public boolean wasNull() throws Throwable {
        try {
            return this.result.wasNull();
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while check null: ", e);
            throw e;
        }
    }

    public boolean closeConnection() throws Throwable {
        try {
            // Closes in dependency order: result, then statement, then connection. Fields are
            // cleared only if every close succeeds. The log file is closed last.
            if (result != null) {
                result.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (postgresStatement != null) {
                postgresStatement.close();
            }
            if (connection != null) {
                connection.close();
            }
            result = null;
            statement = null;
            postgresStatement = null;
            connection = null;
            columnsCalendars = null;

            logger.info("Connection with uuid [" + uuid.toString() +"] is closed");
            // After the handler is removed, this instance's log calls produce no output, because
            // parent handlers were turned off in the constructor.
            if (handler != null) {
                logger.removeHandler(handler);
                handler.close();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error while close connection: ", e);
            throw e;
        }
    }

    /**
     * Returns an empty string when not connected, so the name-based switches fall to their default
     * branches. Every call queries the driver's metadata again.
     */
    public String getDatabaseName() throws SQLException {
        if (this.connection == null)
            return "";
        return this.connection.getMetaData().getDatabaseProductName();
    }

    /*
    * PRIVATE SECTION
    * */

    private long getTimestampPostgreSQL(int index) throws Throwable{
        // Every branch returns whole epoch seconds, and fractional seconds are dropped.
        // getEpochSecond rounds down, so 0.5 s before 1970 gives -1. Column types other than the
        // three listed throw.
        OffsetDateTime time;
        LocalTime l_time;
        Instant instant;

        int type = this.meta.getColumnType(index +  1);
        switch (JDBCType.valueOf(type)) {
            case TIME:
                l_time = this.result.getObject(index + 1, LocalTime.class);
                if (this.result.wasNull())
                    return 0;
                if(l_time == null)
                    throw new Exception("unable to get LocalTime value for TIME column");
                // A TIME becomes seconds since midnight UTC, for example 01:02:03 gives 3723.
                instant = l_time.atDate(LocalDate.ofEpochDay(0)).toInstant(ZoneOffset.UTC);  // time values are placed on 1970-01-01
                break;
            case TIMESTAMP_WITH_TIMEZONE:
                time = this.result.getObject(index+1, OffsetDateTime.class);
                if (this.result.wasNull())
                    return 0;
                if(time == null)
                    throw new Exception("unable to get OffsetDateTime value for TIMESTAMP_WITH_TIMEZONE column");
                instant = time.toInstant();
                break;
            case TIMESTAMP:
                time = this.result.getObject(index+1, OffsetDateTime.class);
                if (this.result.wasNull())
                    return 0;
                if(time == null)
                    throw new Exception("unable to get OffsetDateTime value for TIMESTAMP_WITH_TIMEZONE column");
                instant = time.toInstant();
                break;
            default:
                throw new Exception("wrong column type");
        }
        return instant.getEpochSecond();
    }

    private void hive_post_connect() throws Throwable {
        // Runs through query(), so it replaces the current statement and result and is logged like
        // any user query. The setting stops Hive from prefixing column names with the table name.
        query("set hive.resultset.use.unique.column.names=false", 0);
    }

    private void post_connect() throws Throwable {
        if (this.getDatabaseName().equals("Apache Hive")) {
            hive_post_connect();
        }
    }

    private long getAsLegacyTimestamp(int id, boolean withCalendar) throws Throwable {
        // With a calendar, the driver interprets zone-less values in that calendar's time zone;
        // without one, it uses the JVM default.
        Timestamp timestamp = withCalendar ?
                this.result.getTimestamp(id + 1, calendarForColumn(id+1)) :
                this.result.getTimestamp(id + 1);

        if (result.wasNull())
            return 0;
        // Integer division truncates toward zero: 1500 ms gives 1, and -1500 ms gives -1.
        return timestamp.getTime() / 1000;
    }

    private long getAsLocalDateTime(int id) throws Throwable {
        LocalDateTime date_time;

        int type = this.meta.getColumnType(id +  1);
        // Columns of any other type throw; JDBCType.valueOf also throws for a type code it does
        // not know.
        if (JDBCType.valueOf(type) == JDBCType.TIMESTAMP || JDBCType.valueOf(type) == JDBCType.TIME_WITH_TIMEZONE || JDBCType.valueOf(type) == JDBCType.TIMESTAMP_WITH_TIMEZONE) {
            date_time = this.result.getObject(id + 1, LocalDateTime.class);
            if (this.result.wasNull())
                return 0;
            if(date_time == null)
                throw new Exception("unable to get LocalDateTime for DATETIME column");
        } else {
            throw new Exception("wrong column type " + type + " " + JDBCType.valueOf(type).getName());
        }

        // The local value is read as UTC, for example 1970-01-01T00:01 gives 60.
        return date_time.atOffset(ZoneOffset.UTC).toInstant().getEpochSecond();
    }

    private long getAsLocalDate(int id) throws Throwable {
        int type = this.meta.getColumnType(id +  1);

        if (JDBCType.valueOf(type) != JDBCType.DATE) {
            throw new Exception("wrong column type");
        }

        LocalDate date = this.result.getObject(id + 1, LocalDate.class);

        if (result.wasNull())
            return 0;
        if(date == null) {
            throw new Exception("unable to get LocalDate for DATE column");
        }
        // The date is taken as midnight UTC, for example 1970-01-02 gives 86400.
        return date.atStartOfDay().toInstant(ZoneOffset.UTC).getEpochSecond();
    }

    private long getAsLegacyDate(int id) throws Throwable {
        // Read without a calendar, so the driver applies the JVM default time zone before the
        // milliseconds are divided down to seconds.
        Date date = this.result.getDate(id + 1);

        if (result.wasNull())
            return 0;
        return date.getTime() / 1000;
    }

    private void updateColumnsCalendars(int column, String columnType) throws SQLException {
        // Called once per column during query; only ClickHouse type names starting with DateTime64
        // get a calendar, for example "DateTime64(3, 'UTC')".
        if (this.getDatabaseName().equals("ClickHouse")) {
            if (columnType.startsWith("DateTime64")) {
                columnsCalendars.put(column, makeCalendarForClickhouseDatetimeColumn(columnType));
            }
        }
    }

    private Calendar makeCalendarForClickhouseDatetimeColumn(String typeName) {
        // Greedy match from the first quote to the last, so "DateTime64(3, 'UTC')" captures UTC.
        Matcher m = Pattern.compile("'(.*)'").matcher(typeName);
        Calendar calendar = Calendar.getInstance();
        // The search starts at index 1. With no quoted zone, the calendar keeps the default zone;
        // an unrecognised zone ID makes TimeZone fall back to GMT.
        if (m.find(1)) {
            calendar.setTimeZone(TimeZone.getTimeZone(m.group(1)));
        }
        return calendar;
    }

    private Calendar calendarForColumn(int column) {
        // column must be one-based to match the map keys, which is why the caller passes id + 1.
        if (!this.columnsCalendars.containsKey(column)) {
            return Calendar.getInstance();  // default calendar (system timezone)
        }
        return this.columnsCalendars.get(column);
    }

    private boolean isLegacyClickHouseDriver() throws Throwable {
        if (this.connection == null) {
            return false;
        }
        DatabaseMetaData databaseMeta = this.connection.getMetaData();
        // True only for this exact driver name and version string, so any other ClickHouse driver
        // takes the LocalDateTime and LocalDate paths.
        return databaseMeta.getDriverName().equals("ru.yandex.clickhouse-jdbc") && databaseMeta.getDriverVersion().equals("0.3.1-patch");
    }
}
