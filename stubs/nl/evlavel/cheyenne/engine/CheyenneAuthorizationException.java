/*
 * Stand-in for the dialog engine (not part of this project): thrown by a dialog whose role check fails.
 */
package nl.evlavel.cheyenne.engine;

public class CheyenneAuthorizationException extends RuntimeException
{
  public CheyenneAuthorizationException(String message)
  {
    super(message);
  }
}
