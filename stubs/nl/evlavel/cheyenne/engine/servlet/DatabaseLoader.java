/*
 * Stand-in for the host's part (not part of this project): opens connections to the program's
 * PostgreSQL database, creates the database when it is missing and loads src/main/resources/db/*.sql,
 * each file whole and in file-name order, when it is empty.
 */
package nl.evlavel.cheyenne.engine.servlet;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.evlavel.cheyenne.engine.DialogRequest;

public final class DatabaseLoader implements DialogRequest.Database
{
  private final String url;
  private final String user;
  private final String password;

  public DatabaseLoader(String url, String user, String password)
  {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  @Override
  public Connection connect() throws SQLException
  {
    return connect(url);
  }

  private Connection connect(String jdbcUrl) throws SQLException
  {
    Properties properties = new Properties();
    properties.setProperty("user", user);
    properties.setProperty("password", password);
    // bind values go untyped, so the server types them as the SQL around them asks
    properties.setProperty("stringtype", "unspecified");
    return DriverManager.getConnection(jdbcUrl, properties);
  }

  /** The same server's maintenance database, to create or drop this one from. */
  private String serverUrl()
  {
    int slash = url.lastIndexOf('/');
    int query = url.indexOf('?', slash);
    return url.substring(0, slash + 1) + "postgres" + (query < 0 ? "" : url.substring(query));
  }

  private String name()
  {
    int slash = url.lastIndexOf('/');
    int query = url.indexOf('?', slash);
    return query < 0 ? url.substring(slash + 1) : url.substring(slash + 1, query);
  }

  /** Creates the database when it does not exist, and loads the schema files when it holds no tables yet. */
  public void ensure() throws SQLException, IOException
  {
    try (Connection connection = connect(serverUrl());
        PreparedStatement exists = connection.prepareStatement("select 1 from pg_database where datname = ?")) {
      exists.setString(1, name());
      try (ResultSet result = exists.executeQuery(); Statement statement = connection.createStatement()) {
        if (!result.next())
          statement.execute("create database \"" + name() + "\"");
      }
    }
    try (Connection connection = connect(); Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery("select to_regclass('public.gen_ug') is null")) {
      result.next();
      if (result.getBoolean(1))
        load(connection);
    }
  }

  public void drop() throws SQLException
  {
    try (Connection connection = connect(serverUrl()); Statement statement = connection.createStatement()) {
      statement.execute("drop database if exists \"" + name() + "\" with (force)");
    }
  }

  private static void load(Connection connection) throws SQLException, IOException
  {
    Path folder;
    try {
      folder = Path.of(DatabaseLoader.class.getClassLoader().getResource("db").toURI());
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    List<Path> files;
    try (Stream<Path> list = Files.list(folder)) {
      files = list.filter(p -> p.toString().endsWith(".sql")).sorted().collect(Collectors.toList());
    }
    for (Path file : files)
      try (Statement statement = connection.createStatement()) {
        statement.execute(Files.readString(file, StandardCharsets.UTF_8));
      } catch (SQLException e) {
        throw new SQLException(file.getFileName() + ": " + e.getMessage(), e.getSQLState(), e);
      }
  }
}
