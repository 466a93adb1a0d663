/*
 * Stand-in for the dialog engine (not part of this project): sets variables in the request, or in the
 * "session" or "flash" scope; with a default, an empty value is replaced by it.
 */
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class Assign
{
  private final DialogRequest request;
  private String scope;
  private String defaultValue;

  public Assign(DialogRequest request)
  {
    this.request = request;
  }

  public void setScope(String scope)
  {
    this.scope = scope;
  }

  public void setDefault(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public void start() {}

  public void assign(String name, String value)
  {
    request.assign(scope, name, defaultValue != null && value.isEmpty() ? defaultValue : value);
  }

  public void finish() {}
}
