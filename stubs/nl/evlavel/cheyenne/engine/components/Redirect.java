/*
 * Stand-in for the dialog engine (not part of this project): sends the browser to another dialog; the
 * text is the query string after the engine's URL ("cddid=..."). The first finished redirect wins.
 */
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class Redirect
{
  private final DialogRequest request;
  private final StringBuilder text = new StringBuilder();

  public Redirect(DialogRequest request)
  {
    this.request = request;
  }

  public void start() {}

  public void append(String part)
  {
    text.append(part);
  }

  public void finish()
  {
    request.redirect(text.toString());
  }
}
