/*
 * Stand-in for the dialog engine (not part of this project): the base class of every dialog. The host
 * makes a new instance per request; the members are those that the dialogs call.
 */
package nl.evlavel.cheyenne.engine;

import java.util.HashMap;
import java.util.Map;

import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.evlavel.cheyenne.engine.components.XML;

public abstract class Dialog
{
  public enum ESCAPING { XML, NONE, URL }

  /** PostgreSQL, the database this program runs on. */
  private static final int POSTGRESQL = 2;

  private final DialogRequest request;
  private final Map<String, String> annotations = new HashMap<>();

  public Dialog()
  {
    request = DialogRequest.current();
  }

  protected void initialize() {}

  protected void loadSection() {}

  protected void dialogSection() {}

  protected void submitSection() {}

  public String resolve(String text)
  {
    return request.resolve(text, ESCAPING.XML);
  }

  public String resolve(String text, ESCAPING escaping)
  {
    return request.resolve(text, escaping);
  }

  /** The raw value of a variable, for text that is spliced into SQL where a bind value cannot go. */
  public String resolveColumnName(String name)
  {
    String value = request.lookup(name);
    return value == null ? "" : value;
  }

  public void print(String text)
  {
    request.print(text);
  }

  public String getTarget()
  {
    return request.lookup("target");
  }

  public String getRole()
  {
    return request.role();
  }

  public String getAnnotation(String name)
  {
    return annotations.get(name);
  }

  public void setAnnotation(String name, String value)
  {
    annotations.put(name, value);
  }

  /** The index in languages of the current language (%clanguage%); 1, the first language, when it is not there. */
  public int getLanguageIdx(String[] languages)
  {
    String language = resolveColumnName("clanguage");
    for (int i = 1; i < languages.length; i++)
      if (language.equalsIgnoreCase(languages[i]))
        return i;
    return 1;
  }

  public void setLegacyMode(boolean legacyMode) {}

  public int getDatabaseType()
  {
    return POSTGRESQL;
  }

  public Sql newSql()
  {
    return new Sql(request);
  }

  public Assign newAssign()
  {
    return new Assign(request);
  }

  public Loop newLoop()
  {
    return new Loop(request);
  }

  public Redirect newRedirect()
  {
    return new Redirect(request);
  }

  public Textfile newTextfile()
  {
    return new Textfile(request);
  }

  public XML newXML()
  {
    return new XML(request);
  }
}
