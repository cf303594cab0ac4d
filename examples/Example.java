import java.sql.Types;

/**
 * A host program in short: connects with the URL, login and password given on the command line,
 * runs the query given there, and prints each column's name and type name, then each row.
 */
public class Example {
    public static void main(String[] args) throws Throwable {
        if (args.length != 4) {
            System.err.println("usage: Example URL LOGIN PASSWORD QUERY");
            System.exit(2);
        }
        JDBCConnector connector = new JDBCConnector();
        connector.connect(args[0], args[1], args[2]);
        connector.setFetchSize(1000);
        // A negative result means the statement gave no result set. The second argument caps the
        // rows that fetch_next returns.
        if (connector.query(args[3], 1000) < 0) {
            System.out.println("(no rows)");
        } else {
            int count = connector.getColumnCount();
            for (int i = 0; i < count; i++) {
                System.out.println(connector.getColumnName(i) + ": " + connector.getColumnTypeName(i));
            }
            while (connector.fetch_next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    int type = connector.getColumnType(i);
                    // TIME and TIMESTAMP columns print as epoch seconds from getTimestamp, DATE
                    // columns as epoch seconds from getDate, and all other types as strings.
                    String value = type == Types.TIMESTAMP || type == Types.TIME ? String.valueOf(connector.getTimestamp(i))
                            : type == Types.DATE ? String.valueOf(connector.getDate(i))
                            : connector.getString(i);
                    // wasNull refers to the value just read, so it must follow the getter for this
                    // column.
                    row.append(i == 0 ? "" : "\t").append(connector.wasNull() ? "NULL" : value);
                }
                System.out.println(row);
            }
        }
        connector.closeConnection();
    }
}
