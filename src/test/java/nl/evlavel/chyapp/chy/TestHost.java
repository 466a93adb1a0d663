/*
 * Starts one shared CheyenneServlet for the whole test run and gives tests two ways to reach it:
 * direct SQL on the host's database, and Browser objects that speak HTTP to its port. Every helper
 * and every Browser request goes through host(), so whichever call comes first starts the server.
 * The database gets a new random name before start, so each run has a database of its own. Browser
 * keeps its own cookies and never follows redirects, so tests read each 302 and its Location from
 * a Response and pass it to follow to load the next screen.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import nl.evlavel.cheyenne.engine.servlet.CheyenneServlet;

/** The host, started once per test run on a free port over a fresh database that is dropped at the end. */
final class TestHost
{
  /**
   * Root under which the host's files, layouts and document store are placed; tests also build
   * document store paths from it.
   */
  static final Path FILES = Path.of("target", "test-data");
  private static CheyenneServlet host;

  private TestHost() {}

  /**
   * Synchronized so that tests running at the same time still start a single host; later calls
   * return the same instance.
   */
  static synchronized CheyenneServlet host() throws Exception
  {
    if (host == null) {
      Map<String, String> settings = CheyenneServlet.settings();
      String url = settings.get("host.db.url");
      // Keeps the URL up to and including the last slash and swaps the database name, so a URL
      // ending in /chyapp ends in /chyapp_test_ plus the 32 hex digits of a UUID without dashes.
      // With no slash, lastIndexOf gives -1, the prefix is empty and the whole URL becomes the new
      // name.
      settings.put("host.db.url", url.substring(0, url.lastIndexOf('/') + 1) + "chyapp_test_" + UUID.randomUUID().toString().replace("-", ""));
      // Port 0 lets the system pick a free port; Browser.send asks host().port() for the port
      // actually bound.
      settings.put("host.port", "0");
      settings.put("host.files", FILES.resolve("files").toString());
      settings.put("LAYOUTPATH", FILES.resolve("layout").toString());
      settings.put("DOCSTORE_BASE", FILES.resolve("docstore").toString());
      CheyenneServlet started = new CheyenneServlet(settings);
      // ensure runs before start, so the database is in place when the server begins.
      started.database().ensure();
      started.start();
      // At JVM exit the server stops first and its database is dropped after; a failed drop is
      // only printed, so the rest of shutdown goes on.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        started.stop();
        try {
          started.database().drop();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }));
      // Assigned only after a successful start, so a failure leaves host null and the next call
      // tries again.
      host = started;
    }
    return host;
  }

  /** Runs a statement on the test database with the values bound in order. */
  static void execute(String sql, Object... values) throws Exception
  {
    // Each call opens and closes its own connection; callers also pass several semicolon-separated
    // statements in one string when they bind no values.
    try (Connection connection = host().database().connect(); PreparedStatement statement = prepare(connection, sql, values)) {
      statement.execute();
    }
  }

  /** The first column of the first row, or null when there is no row. */
  static String value(String sql, Object... values) throws Exception
  {
    try (Connection connection = host().database().connect(); PreparedStatement statement = prepare(connection, sql, values);
        ResultSet result = statement.executeQuery()) {
      // Numbers come back as strings, which callers bind again with ?::numeric; a null column also
      // gives null. This works for insert ... returning too, since that yields a result set.
      return result.next() ? result.getString(1) : null;
    }
  }

  private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException
  {
    // Binds by position from 1 with setObject, so strings stay strings and the SQL casts them; the
    // caller's try-with-resources closes the statement.
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
      statement.setObject(i + 1, values[i]);
    return statement;
  }

  /** A user of the given role, in a new group as its default group; returns the user's id. */
  static String user(String name, String role) throws Exception
  {
    // insert ... select adds nothing when no role has the given code, and the final lookup then
    // returns null; 'secret' is the password the tests sign in with.
    execute("insert into gen_ug (ug_name, displayname, type, is_active, passwd, role_id)"
        + " select ?, ?, 0, 1, 'secret', role_id from gen_roles where role_code = ?", name, "User " + name, role);
    execute("insert into gen_ug (ug_name, displayname, type, is_active) values (?, ?, 1, 1)", name + "_group", "Group " + name);
    // Links the group as parent and the user as its default child, both found by name.
    execute("insert into gen_ug_childs (ug_id, child_ug_id, is_default)"
        + " select g.ug_id, u.ug_id, 1 from gen_ug g, gen_ug u where g.ug_name = ? and u.ug_name = ?", name + "_group", name);
    return value("select ug_id from gen_ug where ug_name = ?", name);
  }

  /** A new browser, signed in. */
  static Browser signIn(String user, String password) throws Exception
  {
    Browser browser = new Browser();
    assertEquals(302, browser.signIn(user, password));
    return browser;
  }

  /** The screen that a redirect answer leads to. */
  static Response follow(Browser browser, Response redirect) throws Exception
  {
    assertEquals(302, redirect.status, redirect.toString());
    // Keeps only the query after '?': cheyenne?cddid=main becomes cddid=main, which get sends as
    // /cheyenne?cddid=main. Without '?', indexOf gives -1 and the whole location is used.
    return browser.get(redirect.location.substring(redirect.location.indexOf('?') + 1));
  }

  /** A browser of its own, with its own session cookie. */
  static final class Browser
  {
    /**
     * Its own CookieManager keeps this browser's session apart from others.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();

    /** Signs in; returns the HTTP status (302 when the sign-in is taken). */
    int signIn(String user, String password) throws Exception
    {
      return send("/login", "POST", form("username", user, "password", password)).status;
    }

    Response get(String query) throws Exception
    {
      return send("/cheyenne?" + query, "GET", null);
    }

    /** Posts a form (name, value, name, value, ...) to a dialog; a name may come more than once. */
    Response post(String cddid, String... fields) throws Exception
    {
      return send("/cheyenne?cddid=" + cddid, "POST", form(fields));
    }

    Response send(String path, String method, String body) throws Exception
    {
      // Without a body the method argument is not applied and the builder's default GET is sent,
      // which get relies on.
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host().port() + path));
      if (body != null)
        request.header("Content-Type", "application/x-www-form-urlencoded")
            .method(method, HttpRequest.BodyPublishers.ofString(body));
      HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
      // A missing Location header becomes an empty string, so tests can compare it or call
      // startsWith on it.
      return new Response(response.statusCode(), response.body(), response.headers().firstValue("Location").orElse(""));
    }

    private static String form(String... fields)
    {
      StringBuilder form = new StringBuilder();
      // Fields come in name, value pairs, each URL-encoded and joined with &: form("username", "a
      // b", "password", "x") gives username=a+b&password=x. An odd count throws
      // ArrayIndexOutOfBoundsException when it reads the missing value.
      for (int i = 0; i < fields.length; i += 2)
        form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
      return form.toString();
    }
  }

  static final class Response
  {
    final int status;
    final String body;
    final String location;

    Response(int status, String body, String location)
    {
      this.status = status;
      this.body = body;
      this.location = location;
    }

    @Override
    public String toString()
    {
      // Serves as the assertion message, so a failure shows status, Location and body.
      return status + " " + location + " " + body;
    }
  }

  static String encode(String value) throws IOException
  {
    // Encodes one query value as UTF-8, for tests that build URLs by hand.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
