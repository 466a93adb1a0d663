/*
 * Stand-in for the logging helper of the dialog engine's libraries (not part of this project):
 * createLogger() gives the log4j logger of the class that calls it.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public final class Log4jUtil
{
  private Log4jUtil() {}

  public static Logger createLogger()
  {
    return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
  }
}
