/*
 * Stand-in for the dialog engine (not part of this project): walks a result set kept under an id, or
 * else the values of a multi-valued request parameter, or the nodes of the posted XML document that an
 * xp://path selects; each pass sets the row's columns (the parameter, the node's xv:CHILD values) as
 * variables, and when the loop ends they have their earlier values again.
 */
package nl.evlavel.cheyenne.engine.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class Loop
{
  private final DialogRequest request;
  private String over;
  private List<Map<String, String>> rows = Collections.emptyList();
  private int next;
  /** The values that the rows' names had before the loop, given back when it ends. */
  private final Map<String, Optional<String>> saved = new HashMap<>();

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
    if (next >= rows.size()) {
      saved.forEach(request::restore);
      saved.clear();
      return false;
    }
    rows.get(next++).forEach((name, value) -> {
      saved.computeIfAbsent(name, request::local);
      request.set(name, value);
    });
    return true;
  }

  public void finish() {}
}
