/*
 * Stand-in for the dialog engine (not part of this project): the variables of one signed-in browser
 * session, and the flash values that each dialog hands on to its next submit.
 */
package nl.evlavel.cheyenne.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Session
{
  final String id;
  final Map<String, String> variables = new ConcurrentHashMap<>();
  final Map<String, Map<String, String>> flash = new ConcurrentHashMap<>();

  public Session(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  public String get(String name)
  {
    return variables.get(DialogRequest.key(name));
  }

  public void set(String name, String value)
  {
    variables.put(DialogRequest.key(name), value);
  }
}
