/*
 * Stand-in for the dialog engine (not part of this project): the state of one request to one dialog.
 * Variables are resolved, newest first, from what the request itself set (Assign, Sql columns, OUT
 * parameters, Loop rows), the session, the request parameters (a name posted more than once gives its
 * values joined by commas), the flash of the dialog's previous screen and the host's constants. Names
 * are case-insensitive.
 */
package nl.evlavel.cheyenne.engine;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DialogRequest
{
  /** The variable under which the host hands the id of a logged exception to dialog error. */
  public static final String EXCEPTION_ID = "nl.evlavel.cheyenne.engine.servlet.CheyenneServlet.ExceptionId";
  private static final String DIALOG_PACKAGE = "nl.evlavel.chyapp.chy.";
  private static final ThreadLocal<DialogRequest> CURRENT = new ThreadLocal<>();

  /** Opens a database connection for a request. */
  public interface Database
  {
    Connection connect() throws SQLException;
  }

  private final Session session;
  private final Map<String, List<String>> parameters = new HashMap<>();
  private final Map<String, String> constants;
  private final Map<String, String> variables = new HashMap<>();
  private final Set<String> firstRows = new HashSet<>();
  private final Map<String, List<Map<String, String>>> sets = new HashMap<>();
  private Map<String, String> flashIn = new HashMap<>();
  private final Map<String, String> flashOut = new HashMap<>();
  private final StringBuilder output = new StringBuilder();
  private final Database database;
  private final File files;
  private Connection connection;
  private String redirect;
  private Document document;

  public DialogRequest(Session session, Map<String, List<String>> parameters, Map<String, String> constants,
      Database database, File files)
  {
    this.session = session;
    parameters.forEach((name, values) -> this.parameters.computeIfAbsent(key(name), k -> new ArrayList<>()).addAll(values));
    this.constants = new HashMap<>();
    constants.forEach((name, value) -> this.constants.put(key(name), value));
    this.database = database;
    this.files = files;
  }

  public static String key(String name)
  {
    return name.toLowerCase(Locale.ROOT);
  }

  static DialogRequest current()
  {
    return CURRENT.get();
  }

  /** Runs dialog cddid: initialize, then submitSection for a submit, then loadSection and dialogSection unless a redirect was made. */
  public void run(String cddid, boolean submit) throws ReflectiveOperationException
  {
    Class<?> type = Class.forName(DIALOG_PACKAGE + cddid);
    Map<String, String> stored = session.flash.remove(cddid);
    if (submit && stored != null)
      flashIn = stored;
    Dialog dialog;
    CURRENT.set(this);
    try {
      dialog = (Dialog) type.getConstructor().newInstance();
    } finally {
      CURRENT.remove();
    }
    dialog.initialize();
    if (submit)
      dialog.submitSection();
    if (redirect == null) {
      dialog.loadSection();
      if (redirect == null)
        dialog.dialogSection();
    }
    if (!flashOut.isEmpty())
      session.flash.put(cddid, flashOut);
  }

  // ---- variables

  /** The value of a variable, or null when no source holds it. */
  public String lookup(String name)
  {
    String k = key(name);
    String value = variables.get(k);
    if (value == null)
      value = session.variables.get(k);
    if (value == null) {
      List<String> values = parameters.get(k);
      if (values != null && !values.isEmpty())
        value = String.join(",", values);
    }
    if (value == null)
      value = flashIn.get(k);
    if (value == null)
      value = constants.get(k);
    return value;
  }

  private String value(String name)
  {
    String value = lookup(name);
    return value == null ? "" : value;
  }

  public void set(String name, String value)
  {
    variables.put(key(name), value == null ? "" : value);
  }

  /** A column of a result without id, which a result with id does not change afterwards. */
  public void setFirstRow(String name, String value)
  {
    firstRows.add(key(name));
    set(name, value);
  }

  public boolean isFirstRow(String name)
  {
    return firstRows.contains(key(name));
  }

  /** The value that the request itself set under a name, if any. */
  public Optional<String> local(String name)
  {
    return Optional.ofNullable(variables.get(key(name)));
  }

  public void restore(String name, Optional<String> value)
  {
    if (value.isPresent())
      variables.put(key(name), value.get());
    else
      variables.remove(key(name));
  }

  /** Assign: request scope by default, "session" or "flash"; the request sees the value at once in every scope. */
  public void assign(String scope, String name, String value)
  {
    set(name, value);
    if ("session".equalsIgnoreCase(scope))
      session.variables.put(key(name), value);
    else if ("flash".equalsIgnoreCase(scope))
      flashOut.put(key(name), value);
  }

  public List<String> parameterValues(String name)
  {
    return parameters.get(key(name));
  }

  /** Substitutes every %NAME% reference, with nested %%X%_Y% forms; values are escaped, literal text is not. */
  public String resolve(String text, Dialog.ESCAPING escaping)
  {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c != '%') {
        out.append(c);
        i++;
        continue;
      }
      int[] end = new int[1];
      String name = referenceName(text, i + 1, end);
      if (name == null) {
        out.append(text, i, text.length());
        break;
      }
      out.append(escape(value(name), escaping));
      i = end[0];
    }
    return out.toString();
  }

  /** The name of the reference whose body starts at pos; a body that starts with % is a nested reference. */
  private String referenceName(String text, int pos, int[] end)
  {
    StringBuilder name = new StringBuilder();
    if (pos < text.length() && text.charAt(pos) == '%') {
      String inner = referenceName(text, pos + 1, end);
      if (inner == null)
        return null;
      name.append(value(inner));
      pos = end[0];
    }
    int close = text.indexOf('%', pos);
    if (close < 0)
      return null;
    name.append(text, pos, close);
    end[0] = close + 1;
    return name.toString();
  }

  static String escape(String value, Dialog.ESCAPING escaping)
  {
    switch (escaping) {
      case NONE:
        return value;
      case URL:
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
      default:
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
          switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
          }
        }
        return out.toString();
    }
  }

  String role()
  {
    return session.variables.get("cuserrole");
  }

  // ---- result sets, output, redirect, files, database

  public void putSet(String id, List<Map<String, String>> rows)
  {
    sets.put(key(id), rows);
  }

  public List<Map<String, String>> getSet(String id)
  {
    return sets.get(key(id));
  }

  void print(String text)
  {
    output.append(text);
  }

  public String getOutput()
  {
    return output.toString();
  }

  public void redirect(String text)
  {
    if (redirect == null)
      redirect = text;
  }

  public String getRedirect()
  {
    return redirect;
  }

  /** The XML document posted with the request, which xp:// loops walk. */
  public void setDocument(Document document)
  {
    this.document = document;
  }

  /**
   * The nodes that an XPath relative to the posted document's root selects, each as a row of its child
   * elements' texts under the names xv:CHILD; a child that one node lacks is "" in its row.
   */
  public List<Map<String, String>> documentRows(String path)
  {
    List<Map<String, String>> rows = new ArrayList<>();
    if (document == null)
      return rows;
    NodeList nodes;
    try {
      nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document.getDocumentElement(), XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new IllegalArgumentException(path, e);
    }
    Map<String, String> empty = new HashMap<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Map<String, String> row = new HashMap<>();
      for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling())
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          row.put("xv:" + child.getNodeName(), child.getTextContent());
          empty.put("xv:" + child.getNodeName(), "");
        }
      rows.add(row);
    }
    List<Map<String, String>> filled = new ArrayList<>();
    for (Map<String, String> row : rows) {
      Map<String, String> all = new HashMap<>(empty);
      all.putAll(row);
      filled.add(all);
    }
    return filled;
  }

  public File files()
  {
    return files;
  }

  /** The request's one connection; its transaction is committed or rolled back by the host at the end of the request. */
  public Connection connection() throws SQLException
  {
    if (connection == null) {
      connection = database.connect();
      connection.setAutoCommit(false);
    }
    return connection;
  }

  public void finish(boolean success) throws SQLException
  {
    if (connection == null)
      return;
    try {
      if (success)
        connection.commit();
      else
        connection.rollback();
    } finally {
      connection.close();
      connection = null;
    }
  }
}
