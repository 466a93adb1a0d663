/*
 * Stand-in for the host (the web container and the engine's servlet; not part of this project): an HTTP
 * server on the JDK's com.sun.net.httpserver. It serves /cheyenne?cddid=<dialog>&..., keeps a session
 * per cookie, signs in at /login and out at /jsp/logout.jsp. A redirect becomes an HTTP redirect, the
 * printed text the response. A failed role check gives 401 (no role) or 403 (wrong role); any other
 * error is logged with an id and rendered through dialog error.
 * Settings: cheyenne.properties, each key overridable by a -D system property; keys that do not start
 * with "host." are variables the dialogs read.
 */
package nl.evlavel.cheyenne.engine.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.DialogRequest;
import nl.evlavel.cheyenne.engine.Session;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public final class CheyenneServlet
{
  private static final Logger log4j = Log4jUtil.createLogger();
  private static final String COOKIE = "CHYSESSION";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<String, String> settings;
  private final Map<String, String> constants = new HashMap<>();
  private final DatabaseLoader database;
  private final java.io.File files;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private HttpServer server;

  public CheyenneServlet(Map<String, String> settings)
  {
    this.settings = settings;
    settings.forEach((name, value) -> {
      if (!name.startsWith("host."))
        constants.put(name, value);
    });
    database = new DatabaseLoader(settings.get("host.db.url"), settings.get("host.db.user"), settings.get("host.db.password"));
    files = new java.io.File(settings.get("host.files"));
  }

  /** cheyenne.properties, each key overridden by a system property of the same name. */
  public static Map<String, String> settings() throws IOException
  {
    Properties properties = new Properties();
    try (InputStream in = CheyenneServlet.class.getClassLoader().getResourceAsStream("cheyenne.properties")) {
      properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
    }
    Map<String, String> settings = new LinkedHashMap<>();
    for (String name : properties.stringPropertyNames())
      settings.put(name, System.getProperty(name, properties.getProperty(name)));
    return settings;
  }

  public static void main(String[] args) throws Exception
  {
    CheyenneServlet host = new CheyenneServlet(settings());
    host.database.ensure();
    host.start();
    log4j.warn("Listening on http://localhost:" + host.port() + "/cheyenne?cddid=home");
  }

  public DatabaseLoader database()
  {
    return database;
  }

  public void start() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.get("host.port"))), 0);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.createContext("/", this::handle);
    server.start();
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try {
      Map<String, List<String>> parameters = parameters(exchange);
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/login"))
        login(exchange, parameters);
      else if (path.equals("/jsp/logout.jsp")) {
        Session session = session(exchange);
        if (session != null)
          sessions.remove(session.getId());
        redirect(exchange, "/login", null);
      } else if (path.equals("/cheyenne") && parameters.containsKey("cddid"))
        dialog(exchange, parameters);
      else
        respond(exchange, 404, "text/plain", "Not found");
    } catch (Exception e) {
      log4j.error("Request failed", e);
      respond(exchange, 500, "text/plain", "Internal error");
    } finally {
      exchange.close();
    }
  }

  private void dialog(HttpExchange exchange, Map<String, List<String>> parameters) throws IOException, SQLException
  {
    Session session = session(exchange);
    String cookie = null;
    if (session == null) {
      session = newSession();
      cookie = session.getId();
    }
    String cddid = parameters.get("cddid").get(0);
    String target = parameters.containsKey("target") ? parameters.get("target").get(0) : "";
    DialogRequest request = request(session, parameters);
    request.setDocument(document(exchange));
    try {
      request.run(cddid, !target.isEmpty());
      request.finish(true);
    } catch (ClassNotFoundException e) {
      request.finish(false);
      respond(exchange, 404, "text/plain", "No dialog " + cddid);
      return;
    } catch (CheyenneAuthorizationException e) {
      request.finish(false);
      if (session.get("cuserrole") == null || session.get("cuserrole").isEmpty())
        respond(exchange, 401, "text/html", loginForm(e.getMessage(), exchange.getRequestURI().toString()));
      else
        respond(exchange, 403, "text/plain", e.getMessage());
      return;
    } catch (Exception e) {
      request.finish(false);
      String id = token(4);
      log4j.error("Exception " + id + " in dialog " + cddid, e);
      DialogRequest error = request(session, Map.of("cddid", List.of("error")));
      error.set(DialogRequest.EXCEPTION_ID, id);
      try {
        error.run("error", false);
        error.finish(true);
      } catch (ReflectiveOperationException | RuntimeException f) {
        error.finish(false);
        throw new IOException(f);
      }
      respond(exchange, 500, "text/xml", error.getOutput(), cookie);
      return;
    }
    if (request.getRedirect() != null)
      redirect(exchange, "cheyenne?" + encodeIllegal(request.getRedirect()), cookie);
    else
      respond(exchange, 200, "text/xml", request.getOutput(), cookie);
  }

  private DialogRequest request(Session session, Map<String, List<String>> parameters)
  {
    Map<String, String> values = new HashMap<>(constants);
    values.put("SESSIONID", session.getId());
    return new DialogRequest(session, parameters, values, database, files);
  }

  /** GET: the sign-in form; POST: checks the user name and password, then runs dialog init for the new session. */
  private void login(HttpExchange exchange, Map<String, List<String>> parameters) throws IOException, SQLException
  {
    String next = first(parameters, "next");
    if (next.isEmpty() || !next.startsWith("/"))
      next = "/cheyenne?cddid=home";
    if (!"POST".equals(exchange.getRequestMethod())) {
      respond(exchange, 200, "text/html", loginForm("", next));
      return;
    }
    String user = first(parameters, "username");
    boolean valid;
    try (Connection connection = database.connect();
        PreparedStatement statement = connection.prepareStatement(
            "select 1 from gen_ug where ug_name = ? and passwd = ? and type = 0 and is_active = 1")) {
      statement.setString(1, user);
      statement.setString(2, first(parameters, "password"));
      try (ResultSet result = statement.executeQuery()) {
        valid = result.next();
      }
    }
    if (!valid) {
      respond(exchange, 401, "text/html", loginForm("Unknown user or wrong password", next));
      return;
    }
    Session old = session(exchange);
    if (old != null)
      sessions.remove(old.getId());
    Session session = newSession();
    session.set("cusername", user);
    session.set("clanguage", settings.get("host.language"));
    DialogRequest init = request(session, new HashMap<>());
    try {
      init.run("init", false);
      init.finish(true);
    } catch (ReflectiveOperationException | RuntimeException e) {
      init.finish(false);
      throw new IOException(e);
    }
    redirect(exchange, next, session.getId());
  }

  private static String loginForm(String message, String next)
  {
    return "<!DOCTYPE html><html><body><form method=\"post\" action=\"/login\">"
        + "<p>" + escape(message) + "</p>"
        + "<input type=\"hidden\" name=\"next\" value=\"" + escape(next) + "\">"
        + "<p>User <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
        + "<p><button>Sign in</button></p></form></body></html>";
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String token(int bytes)
  {
    byte[] random = new byte[bytes];
    RANDOM.nextBytes(random);
    return HexFormat.of().formatHex(random);
  }

  private Session newSession()
  {
    Session session = new Session(token(16));
    sessions.put(session.getId(), session);
    return session;
  }

  private Session session(HttpExchange exchange)
  {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String cookie : header.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1]))
          return sessions.get(pair[1]);
      }
    return null;
  }

  /** The query string and a form-encoded body; a name may come more than once. */
  private static Map<String, List<String>> parameters(HttpExchange exchange) throws IOException
  {
    Map<String, List<String>> parameters = new LinkedHashMap<>();
    parse(exchange.getRequestURI().getRawQuery(), parameters);
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded"))
      parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
    return parameters;
  }

  private static void parse(String text, Map<String, List<String>> parameters)
  {
    if (text == null || text.isEmpty())
      return;
    for (String pair : text.split("&")) {
      int equals = pair.indexOf('=');
      String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
      String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
      parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
  }

  /** A posted XML document (Content-Type text/xml or application/xml), or null. */
  private static Document document(HttpExchange exchange) throws IOException
  {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || !type.matches("(text|application)/xml.*"))
      return null;
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException(e);
    }
  }

  private static String first(Map<String, List<String>> parameters, String name)
  {
    List<String> values = parameters.get(name);
    return values == null ? "" : values.get(0);
  }

  /** Percent-encodes what may not stand in a URL, leaving % & = and the other reserved characters as they are. */
  static String encodeIllegal(String text)
  {
    StringBuilder out = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0)
        out.append(c);
      else
        out.append('%').append(String.format("%02X", b & 0xff));
    }
    return out.toString();
  }

  private static void redirect(HttpExchange exchange, String location, String cookie) throws IOException
  {
    exchange.getResponseHeaders().set("Location", location);
    respond(exchange, 302, "text/plain", "", cookie);
  }

  private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    respond(exchange, status, type, body, null);
  }

  private static void respond(HttpExchange exchange, int status, String type, String body, String cookie) throws IOException
  {
    if (cookie != null)
      exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/; HttpOnly");
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
