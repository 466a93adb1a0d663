/*
 * Stand-in for the dialog engine (not part of this project): runs one SQL text on the request's
 * connection. Values bind to the ? markers in the order they were added. A text in the JDBC call
 * escape ({ ? = call ... }) runs as a call whose OUT markers set the variables they name; COMMIT and
 * ROLLBACK end the transaction; anything else runs as a statement. The first row of a result sets its
 * columns as variables (no row: each column to ""); with setId the rows are kept for a Loop and each
 * column's variable holds the values of all rows joined by commas, save one that a result without id
 * set. Store-as "assign" turns each row into the variable named by its first column, with the second
 * column as value.
 */
package nl.evlavel.cheyenne.engine.components;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class Sql
{
  public enum InOutType { IN, OUT }

  public enum SqlOutType { NUM }

  private final DialogRequest request;
  private final StringBuilder text = new StringBuilder();
  private final List<Object[]> parameters = new ArrayList<>();
  private String id;
  private String storeAs;

  public Sql(DialogRequest request)
  {
    this.request = request;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setStoreAs(String storeAs)
  {
    this.storeAs = storeAs;
  }

  public void start() {}

  public void append(String sql)
  {
    text.append(sql);
  }

  /** IN: value is the text to bind; OUT: value names the variable that receives the result. */
  public void addParameters(String value, InOutType type)
  {
    parameters.add(new Object[] {value, type, null});
  }

  public void addParameters(String value, InOutType type, SqlOutType outType)
  {
    parameters.add(new Object[] {value, type, outType});
  }

  public void finish()
  {
    String sql = text.toString().trim();
    if (sql.isEmpty())
      return;
    try {
      Connection connection = request.connection();
      String word = sql.endsWith(";") ? sql.substring(0, sql.length() - 1).trim() : sql;
      if (word.equalsIgnoreCase("COMMIT"))
        connection.commit();
      else if (word.equalsIgnoreCase("ROLLBACK"))
        connection.rollback();
      else if (sql.startsWith("{"))
        call(connection, sql);
      else
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
          for (int i = 0; i < parameters.size(); i++)
            statement.setString(i + 1, (String) parameters.get(i)[0]);
          if (statement.execute())
            try (ResultSet result = statement.getResultSet()) {
              publish(result);
            }
        }
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage() + "\nSQL: " + sql, e);
    }
  }

  private void call(Connection connection, String sql) throws SQLException
  {
    try (CallableStatement call = connection.prepareCall(sql)) {
      for (int i = 0; i < parameters.size(); i++) {
        Object[] parameter = parameters.get(i);
        if (parameter[1] == InOutType.OUT)
          call.registerOutParameter(i + 1, parameter[2] == SqlOutType.NUM ? Types.NUMERIC : Types.VARCHAR);
        else
          call.setString(i + 1, (String) parameter[0]);
      }
      if (call.execute())
        try (ResultSet result = call.getResultSet()) {
          publish(result);
        }
      for (int i = 0; i < parameters.size(); i++) {
        Object[] parameter = parameters.get(i);
        if (parameter[1] == InOutType.OUT)
          request.set((String) parameter[0], text(call.getObject(i + 1)));
      }
    }
  }

  static String text(Object value)
  {
    if (value == null)
      return "";
    if (value instanceof BigDecimal)
      return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    return value.toString();
  }

  private void publish(ResultSet result) throws SQLException
  {
    ResultSetMetaData meta = result.getMetaData();
    List<Map<String, String>> rows = new ArrayList<>();
    while (result.next()) {
      Map<String, String> row = new LinkedHashMap<>();
      for (int c = 1; c <= meta.getColumnCount(); c++) {
        String value = result.getString(c);
        row.put(meta.getColumnLabel(c), value == null ? "" : value);
      }
      rows.add(row);
    }
    for (int c = 1; c <= meta.getColumnCount(); c++) {
      String column = meta.getColumnLabel(c);
      if (id == null)
        request.setFirstRow(column, rows.isEmpty() ? "" : rows.get(0).get(column));
      else if (!request.isFirstRow(column))
        request.set(column, rows.stream().map(row -> row.get(column)).collect(Collectors.joining(",")));
    }
    if (id != null)
      request.putSet(id, rows);
    if ("assign".equalsIgnoreCase(storeAs) && meta.getColumnCount() >= 2)
      for (Map<String, String> row : rows) {
        List<String> values = new ArrayList<>(row.values());
        request.set(values.get(0), values.get(1));
      }
  }
}
