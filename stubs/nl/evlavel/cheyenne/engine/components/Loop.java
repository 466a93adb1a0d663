/*
 * Stand-in for the dialog engine (not part of this project): walks a result set kept under an id, or
 * else the values of a multi-valued request parameter, or the nodes of the posted XML document that an
 * xp://path selects; each pass sets the row's columns (the parameter, the node's xv:CHILD values) as
 * variables.
 */
package nl.evlavel.cheyenne.engine.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class Loop
{
  private final DialogRequest request;
  private String over;
  private List<Map<String, String>> rows = Collections.emptyList();
  private int next;

  public Loop(DialogRequest request)
  {
    this.request = request;
  }

  public void setOver(String over)
  {
    this.over = over;
  }

  public void start()
  {
    next = 0;
    if (over.startsWith("xp://")) {
      rows = request.documentRows(over.substring(5));
      return;
    }
    List<Map<String, String>> set = request.getSet(over);
    if (set != null) {
      rows = new ArrayList<>(set);
      return;
    }
    rows = new ArrayList<>();
    List<String> values = request.parameterValues(over);
    if (values != null)
      for (String value : values)
        rows.add(Map.of(over, value));
  }

  public boolean isTrue()
  {
    if (next >= rows.size())
      return false;
    rows.get(next++).forEach(request::set);
    return true;
  }

  public void finish() {}
}
